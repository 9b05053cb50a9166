package ai.belnenix.app.ui

import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.lazy.LazyListState

/** Scroll to a specific item index, clamped to the list. */
private suspend fun scrollToItemClamped(
    listState: LazyListState,
    idx: Int,
    items: List<StreamItem>,
) {
    // Example: idx 9 with 5 items gives 4; an empty list gives 0.
    val target = idx.coerceAtMost((items.size - 1).coerceAtLeast(0))
    listState.animateScrollToItem(target)
}
