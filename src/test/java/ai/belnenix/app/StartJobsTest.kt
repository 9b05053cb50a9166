package ai.belnenix.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs a user reaches from the start, through MainActivity as Android launches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class StartJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun firstStartShowsPairingAndTheDemoButtonOpensNowWithItsCards() {
        launchMain()
        rule.onNodeWithText("Connect your computer").assertExists()
        rule.onNodeWithText("Try the demo").performClick()
        rule.waitForIdle()
        rule.onAllNodesWithText("git push origin main", substring = true).onFirst().assertExists()
    }

    @Test fun eachTabShowsItsOwnPage() {
        launchMain("demo" to "1")
        // What each tab draws from the demo seed, and no other tab does.
        val pages = listOf(
            "Spaces" to "Release Belnenix and Belnenix Hand for Android",
            "Memory" to "Android 16 KB page alignment",
            "Me" to "Custom API Keys",
            "Now" to "git push origin main",
        )
        for ((tab, shows) in pages) {
            rule.onNodeWithText(tab).performClick()
            rule.onAllNodesWithText(shows, substring = true).onFirst().assertExists()
        }
    }

    @Test fun resetPairReturnsToPairing() {
        launchMain("demo" to "1").close()
        val scenario = launchMain("reset_pair" to "1")
        rule.onNodeWithText("Connect your computer").assertExists()
        assertEquals(ai.belnenix.core.store.HomeStore.BootMode.UNPAIRED, appStore.bootMode)
        // The demo tried, then the phone turned: the recreated activity does not reset again.
        rule.onNodeWithText("Try the demo").performClick()
        scenario.recreate()
        rule.onAllNodesWithText("git push origin main", substring = true).onFirst().assertExists()
    }
}
