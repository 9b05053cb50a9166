/*
 * Animates the pager to page next, suspending until the scroll animation ends.
 */
package ai.belnenix.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState, next: Int) {
    pagerState.animateScrollToPage(next)
}
