package ai.belnenix.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app going to the background with a card waiting posts the card's capsule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class BackgroundCapsuleJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aWaitingCardPostsACapsuleInTheBackground() {
        val scenario = launchMain("demo" to "1")
        val notifications = shadowOf(ApplicationProvider.getApplicationContext<BelnenixApplication>().getSystemService(NotificationManager::class.java))
        scenario.moveToState(Lifecycle.State.CREATED)
        // ProcessLifecycleOwner reports the stop a moment after the last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val capsule = notifications.allNotifications.single()
        assertEquals("❯ ${appStore.cards.first().subject}", capsule.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The demo's first card is high-risk: every action but Deny needs the phone unlocked, and the watch gets Deny alone.
        assertEquals(listOf("Deny"), capsule.actions.filterNot { it.isAuthenticationRequired }.map { it.title.toString() })
        assertEquals(listOf("Deny"), NotificationCompat.WearableExtender(capsule).actions.map { it.title.toString() })
    }
}
