package ai.belnenix.app.ui

/**
 * Maps an index to its item's key, which must be non-null. An index outside items throws.
 */
private fun <T> ItemKeyLookup(
    key: (
    T,
) -> kotlin.Any,
    items: kotlin.collections.List<T>,
): ((kotlin.Int) -> kotlin.Any) = {
    key(
        items.get(
            it,
        ),
    )
}
