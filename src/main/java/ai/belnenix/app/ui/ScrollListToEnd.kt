package ai.belnenix.app.ui

import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.lazy.LazyListState

/** Smoothly scroll to the latest item, if there is one. */
private suspend fun scrollListToEnd(
    items: List<StreamItem>,
    listState: LazyListState,
) {
    // The guard is needed because lastIndex is -1 for an empty list.
    if (items.isNotEmpty()) listState.animateScrollToItem(items.lastIndex)
}
