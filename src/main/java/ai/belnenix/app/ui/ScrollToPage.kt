/*
 * Animates the pager to page idx, suspending until the scroll animation ends.
 */
package ai.belnenix.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, idx: Int) {
    pagerState.animateScrollToPage(idx)
}
