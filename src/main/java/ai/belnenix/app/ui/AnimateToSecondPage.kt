package ai.belnenix.app.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the pager's scroll animation finishes; call from a coroutine.
 */
internal suspend fun animateToSecondPage(pagerState: PagerState) {
    // Pages count from zero, so the second page is index 1.
    pagerState.animateScrollToPage(1)
}
