package ai.belnenix.app.ui

import ai.belnenix.core.store.StreamItem

/** Every item shares the same (`null`) content type. */
internal class SessionItemContentType(
    private val items: List<StreamItem>,
) {
    /**
     * `items[index]` is still read, so an out-of-range index throws. The result is always `null`.
     */
    operator fun invoke(index: Int): Any? = items[index].let { null }
}
