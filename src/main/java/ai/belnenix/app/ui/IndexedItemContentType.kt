package ai.belnenix.app.ui

/** Content type for indexed items; none is set, the item is only looked up. */
private class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        // The lookup still throws for an out-of-range index, although null is returned.
        items[i]
        return null
    }
}
