/*
 * Sends the wrist allow broadcast for a demo card that is not high risk, and checks that the card
 * then leaves the app-wide store's card list.
 */
package ai.belnenix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import ai.belnenix.core.pushcapsule.LiveCapsuleManager
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A job reached through MainActivity as Android launches it; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class WristJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun theWristAllowAnswersANormalCard() {
        launchMain("demo" to "1")
        val card = appStore.cards.first { !it.isHighRisk }
        val context = ApplicationProvider.getApplicationContext<BelnenixApplication>()
        // setPackage limits delivery to receivers in this app's package; the extras name the card
        // and its session.
        context.sendBroadcast(Intent(LiveCapsuleManager.ACTION_WRIST_ALLOW_NORMAL).setPackage(context.packageName)
            .putExtra(LiveCapsuleManager.EXTRA_CARD_ID, card.id).putExtra(LiveCapsuleManager.EXTRA_SESSION_ID, card.sessionId))
        // Robolectric queues the broadcast on the main looper, so idling it runs the receiver
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(appStore.cards.none { it.id == card.id })
    }
}
