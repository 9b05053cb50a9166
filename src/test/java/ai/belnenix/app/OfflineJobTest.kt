package ai.belnenix.app

import ai.belnenix.stubs.daemon.DaemonStandIn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Now tab through MainActivity tells when the paired computer leaves the relay, and when it is back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class OfflineJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    @Test fun theComputerGoingOfflineShowsOnNow() {
        launchMain()
        pairLive(daemon)
        rule.waitForIdle()
        // Checked first, so the later assertion shows the notice came from going offline and was
        // not there from the start.
        rule.onNodeWithText("Computer is offline").assertDoesNotExist()

        daemon.setDaemonOnline(false)
        await("offline") { !appStore.peerOnline }
        // The store changes before Compose recomposes, so each screen check waits for idle first.
        rule.waitForIdle()
        rule.onNodeWithText("Computer is offline").assertExists()

        daemon.setDaemonOnline(true)
        await("back online") { appStore.peerOnline }
        rule.waitForIdle()
        rule.onNodeWithText("Computer is offline").assertDoesNotExist()
    }
}
