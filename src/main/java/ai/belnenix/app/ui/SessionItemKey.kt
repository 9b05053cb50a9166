package ai.belnenix.app.ui

import ai.belnenix.core.store.StreamItem

/** Item key for an indexed list: hands the index and the item at it to `key`. */
internal class SessionItemKey(
    private val key: (Int, StreamItem) -> Any,
    private val items: List<StreamItem>,
) {
    /**
     * `items[index]` throws when the index is outside `items`.
     */
    operator fun invoke(index: Int): Any = key(index, items[index])
}
