/*
 * Builds a per-index key function by applying key to the item at that index.
 */
package ai.belnenix.app.ui

private fun <T> itemKeyLookup(
    key: (T) -> Any,
    items: List<T>,
): (Int) -> Any = {
    key(items[it])
}
