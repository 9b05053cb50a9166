package ai.belnenix.app

import ai.belnenix.stubs.daemon.DaemonStandIn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An agent's lease on the phone shows as a banner through MainActivity, and revoking it reaches the computer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LeaseJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    @Test fun theLeaseBannerShowsAndRevokeReachesTheComputer() {
        launchMain()
        pairLive(daemon)

        daemon.change { grantLease("Claude", listOf("Maps", "Camera")) }
        await("the lease") { appStore.activePhoneLease != null }
        rule.waitForIdle()
        rule.onNodeWithText("Claude has temporary access to Maps, Camera").assertExists()
        rule.onNodeWithText("Revoke access").performClick()
        await("the revoke") { daemon.change { lease == null && writes.any { it.first == "lease_revoke" } } }
        rule.waitForIdle()
        rule.onNodeWithText("Revoke access").assertDoesNotExist()
    }
}
