package ai.belnenix.app

import ai.belnenix.stubs.daemon.DaemonStandIn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A card the computer raises shows on Now through MainActivity, and its answer reaches the computer; so does the computer's manual away. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LiveCardJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() {
        closeLiveApp(rule)
        daemon.stop()
    }

    @Test fun aPushedCardShowsOnNowAndItsDenyReachesTheComputer() {
        launchMain()
        pairLive(daemon)

        daemon.change { raiseCard(addSession("Tidy the build", "/home/owner/app", state = "running"), "Bash", "rm -rf build") }
        await("the pushed card") { appStore.cards.size == 1 }
        rule.waitForIdle()
        // The command text can appear in more than one node, so only the first match is checked.
        rule.onAllNodesWithText("rm -rf build", substring = true).onFirst().assertExists()
        rule.onNodeWithText("Deny").performClick()
        await("the answer") { daemon.change { answers.isNotEmpty() } }
        assertEquals(listOf("deny"), daemon.change { answers.map { it["action"]!!.jsonPrimitive.content } })
    }

    /**
     * This case overrides the class's screen size with its own.
     */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun theComputersManualAwayShowsOnNowAndItsChipEndsIt() {
        // Set before launch, so away is already part of the first snapshot the app receives.
        daemon.change { away = true }
        launchMain()
        pairLive(daemon)

        await("the away snapshot") { appStore.manualAway }
        rule.waitForIdle()
        rule.onNodeWithText("Away from computer").performClick()
        await("the computer back") { !daemon.change { away } }
        rule.waitForIdle()
        rule.onNodeWithText("Away from computer").assertDoesNotExist()
    }
}
