/*
 * Pairs live, adds a session on the daemon without telling the phone, then sends the app a
 * UnifiedPush message broadcast with a small activity payload. It waits until the store's rows,
 * and then Now, show that session.
 */
package ai.belnenix.app

import ai.belnenix.core.pushcapsule.ZeroPlaintextPushReceiver
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A push reaching ZeroPlaintextPushReceiver wakes the app, which fetches the computer's snapshot again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PushWakeJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    @Test fun aPushRefreshesTheSnapshotOnNow() {
        launchMain()
        pairLive(daemon)

        // A session the phone has not heard of: only the push tells it to look again.
        daemon.change { addSession("Write the release notes", "/home/owner/docs") }
        val context = ApplicationProvider.getApplicationContext<BelnenixApplication>()
        // setPackage aims the broadcast at this app. The payload names no session, so the new
        // title can only come from a fresh snapshot.
        context.sendBroadcast(Intent(ZeroPlaintextPushReceiver.ACTION_UNIFIED_PUSH_MESSAGE).setPackage(context.packageName)
            .putExtra("message", """{"kind":"activity","event":"end"}"""))
        // Waits on the store before checking the screen, because the refresh arrives from another
        // thread.
        await("the refreshed snapshot") { appStore.rows.any { it.title == "Write the release notes" } }
        rule.waitForIdle()
        rule.onNodeWithText("Write the release notes").assertExists()
    }
}
