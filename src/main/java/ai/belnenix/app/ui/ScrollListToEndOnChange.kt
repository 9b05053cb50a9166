package ai.belnenix.app.ui

import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.lazy.LazyListState

/** Smoothly scroll to the latest item, if there is one. */
private suspend fun scrollListToEndOnChange(
    items: List<StreamItem>,
    listState: LazyListState,
) {
    // Skipped when empty, since lastIndex would be -1 there.
    if (items.isNotEmpty()) listState.animateScrollToItem(items.lastIndex)
}
