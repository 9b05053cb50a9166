package ai.belnenix.app

import ai.belnenix.core.store.HandCompanionClient
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An agent's lease on the phone shows as a banner through MainActivity, reaches the Hand companion, and revoking it reaches the computer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LeaseJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    /** The Hand companion, another app signed by the same key: it keeps each lease it is sent and answers. */
    private fun installHandCompanion(): List<Bundle> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val packages = shadowOf(app.packageManager)
        val signed = arrayOf(Signature("0a0b0c"))
        // Both packages get the same signature array, which is how this test makes them signed by
        // the same key.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = signed
        packages.installPackage(PackageInfo().apply { packageName = HandCompanionClient.HAND_PACKAGE; signatures = signed })
        // Collects a copy of each lease sync in order of arrival, and is returned so the test can
        // read them.
        val synced = mutableListOf<Bundle>()
        val hand = Messenger(Handler(Looper.getMainLooper()) { msg ->
            if (msg.what == HandCompanionClient.MSG_SYNC_LEASE) synced.add(Bundle(msg.data))
            // Every message gets a MSG_REPLY with arg1 echoed back, whether or not it was a lease
            // sync.
            msg.replyTo.send(Message.obtain(null, HandCompanionClient.MSG_REPLY, msg.arg1, 0))
            true
        })
        // Routes the app's bindService for the Hand service component to this Messenger's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(HandCompanionClient.HAND_PACKAGE, HandCompanionClient.HAND_SERVICE_CLASS), hand.binder)
        return synced
    }

    @Test fun theLeaseBannerShowsReachesTheCompanionAndRevokeReachesTheComputer() {
        val synced = installHandCompanion()
        launchMain()
        pairLive(daemon)

        daemon.change { grantLease("Claude", listOf("Maps", "Camera")) }
        // The client waits for its binding on the main looper's clock.
        await("the lease at the companion") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); synced.isNotEmpty() }
        // single() fails if the grant has produced more than one sync by now.
        assertEquals(listOf("Maps", "Camera"), synced.single().getStringArrayList("allowed_apps"))
        rule.waitForIdle()
        rule.onNodeWithText("Claude has temporary access to Maps, Camera").assertExists()
        rule.onNodeWithText("Revoke access").performClick()
        // Both the cleared lease and a lease_revoke write are required, so a lease that ended some
        // other way does not pass.
        await("the revoke") { daemon.change { lease == null && writes.any { it.first == "lease_revoke" } } }
        rule.waitForIdle()
        rule.onNodeWithText("Revoke access").assertDoesNotExist()
        // The last sync must be empty, not the first, because the earlier grant sync stays in the
        // list.
        await("the empty lease at the companion") { synced.last().getStringArrayList("allowed_apps")!!.isEmpty() }
    }
}
