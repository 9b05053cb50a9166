/*
 * Builds a list key from an index and its item.
 */
package ai.belnenix.app.ui

private class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(i: Int) = key(i, items[i])
}
