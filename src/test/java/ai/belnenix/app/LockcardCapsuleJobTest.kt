/*
 * Moves the paired app to the background, waits for the daemon to hold a lockcard key for a phone,
 * and closes the app's link. A card raised after that can reach the phone only by push. The test
 * takes the single push the daemon queued and delivers it to the app's receiver as a UnifiedPush
 * message broadcast. It then waits for a posted notification whose big text contains the card's
 * command.
 */
package ai.belnenix.app

import ai.belnenix.core.pushcapsule.ZeroPlaintextPushReceiver
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** In the background the computer seals its card with the phone's lockcard key; the push posts it as a capsule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LockcardCapsuleJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    @Test fun aSealedLockcardPushPostsTheCardCapsule() {
        val main = launchMain()
        pairLive(daemon)
        // The session is made now, so the card below can be raised into it after the link is
        // closed.
        val session = daemon.change { addSession("Tidy the build", "/home/owner/app", state = "running") }

        // The app leaves the screen: it hands the computer its lockcard key, then its socket goes.
        main.moveToState(Lifecycle.State.CREATED)
        // Runs a second of main-looper time, so work scheduled on leaving the screen gets to run
        // before the key is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await("the lockcard key") { daemon.change { phones.values.any { it["lockcard"]?.get("key_b64") != null } } }
        // With the link closed, the card cannot arrive over the socket; only the push below can
        // post it.
        appStore.transport.close()

        daemon.change { raiseCard(session, "Bash", "rm -rf build") }
        val context = ApplicationProvider.getApplicationContext<BelnenixApplication>()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // setPackage limits the broadcast to this app. The extra carries the second part of the
        // only queued push, and single fails unless exactly one push is queued.
        context.sendBroadcast(Intent(ZeroPlaintextPushReceiver.ACTION_UNIFIED_PUSH_MESSAGE).setPackage(context.packageName)
            .putExtra("message", daemon.change { pushes.single().second.toString() }))
        await("the capsule") {
            notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.contains("rm -rf build") == true }
        }
    }
}
