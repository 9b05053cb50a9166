/*
 * Animates the pager to page prev, suspending until the scroll animation ends.
 */
package ai.belnenix.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState, prev: Int) {
    pagerState.animateScrollToPage(prev)
}
