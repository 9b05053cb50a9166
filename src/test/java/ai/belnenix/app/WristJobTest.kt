package ai.belnenix.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import ai.belnenix.core.pushcapsule.LiveCapsuleManager
import ai.belnenix.core.store.StreamItem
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

    private fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return ActivityScenario.launch(intent)
    }

    private val store get() = ApplicationProvider.getApplicationContext<BelnenixApplication>().store

    @Test fun theWristAllowAnswersANormalCard() {
        launch("demo" to "1")
        val card = store.cards.first { !it.isHighRisk }
        val context = ApplicationProvider.getApplicationContext<BelnenixApplication>()
        context.sendBroadcast(Intent(LiveCapsuleManager.ACTION_WRIST_ALLOW_NORMAL).setPackage(context.packageName)
            .putExtra(LiveCapsuleManager.EXTRA_CARD_ID, card.id).putExtra(LiveCapsuleManager.EXTRA_SESSION_ID, card.sessionId))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(store.cards.none { it.id == card.id })
    }
}
