package ai.belnenix.app.ui

/**
 * Returns the content type of the item at the given index. An index outside items throws.
 */
private fun <T> ItemContentTypeCopy(
    contentType: (
    T,
) -> kotlin.Any?,
    items: kotlin.collections.List<T>,
): ((kotlin.Int) -> kotlin.Any?) = {
    contentType(
        items.get(
            it,
        ),
    )
}
