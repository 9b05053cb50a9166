/*
 * Checks that animateToSecondPage, launched once from a LaunchedEffect, settles a three-page
 * HorizontalPager on index 1, the page drawn as "Page 2".
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.withComponentActivity
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnimateToSecondPageTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)

    @Test fun thePagerLandsOnItsSecondPage() {
        // Assigned inside composition so the test can read the state afterwards; reading it before
        // setContent would throw.
        lateinit var pager: PagerState
        rule.setContent {
            pager = rememberPagerState(pageCount = { 3 })
            HorizontalPager(pager) { BasicText("Page ${it + 1}") }
            LaunchedEffect(Unit) { animateToSecondPage(pager) }
        }
        // Waiting for idle lets the page animation finish under the test clock before currentPage
        // is read.
        rule.waitForIdle()
        assertEquals(1, pager.currentPage)
    }
}
