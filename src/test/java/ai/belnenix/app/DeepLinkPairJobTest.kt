package ai.belnenix.app

import ai.belnenix.core.store.HomeStore
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pairing through the belnenix://pair deep link and its confirm step; the computer admits once, then turns a second run away. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DeepLinkPairJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    /** Opens the link as a scanned QR code would, confirms it, and compares the fingerprint both sides show. */
    private fun openAndConfirm(link: String): ActivityScenario<MainActivity> {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        val scenario = ActivityScenario.launch<MainActivity>(view)
        rule.onNodeWithText("Pair with this link?").assertExists()
        rule.onNodeWithText("Pair").performClick()
        // Both the phone and the daemon must have a fingerprint before the two can be compared.
        await("the pending fingerprint") { appStore.pendingPairFingerprint != null && daemon.pendingFingerprints.isNotEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText(daemon.pendingFingerprints.single()).assertExists()
        // The daemon holds exactly one pending fingerprint, and it equals the phone's.
        assertEquals(listOf(appStore.pendingPairFingerprint), daemon.pendingFingerprints)
        return scenario
    }

    @Test fun theDeepLinkPairsOnApprovalAndShowsADenial() {
        val first = openAndConfirm(daemon.pairLink())
        daemon.approve()
        await("the live link") { appStore.bootMode == HomeStore.BootMode.PAIRED_LIVE }
        first.close()

        launchMain("reset_pair" to "1").close()
        openAndConfirm(daemon.pairLink())
        daemon.deny()
        // A denial drops the boot mode to UNPAIRED, and the screen then shows a message naming the
        // denial.
        await("the denial") { appStore.bootMode == HomeStore.BootMode.UNPAIRED }
        rule.waitForIdle()
        rule.onNodeWithText("Your computer declined this phone (denied).").assertExists()
    }
}
