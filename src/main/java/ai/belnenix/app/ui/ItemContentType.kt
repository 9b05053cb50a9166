package ai.belnenix.app.ui

/**
 * Turns a per-item content type into a lookup by index. An index outside items throws.
 */
private fun <T> ItemContentType(
    contentType: (T) -> kotlin.Any?,
    items: kotlin.collections.List<T>,
): ((kotlin.Int) -> kotlin.Any?) = {
    contentType(
        items.get(
            it,
        ),
    )
}
