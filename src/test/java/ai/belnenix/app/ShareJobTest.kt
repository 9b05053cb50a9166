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
class ShareJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return ActivityScenario.launch(intent)
    }

    private val store get() = ApplicationProvider.getApplicationContext<BelnenixApplication>().store

    @Test fun aSharedTextHandedToTheSoulReachesItsChat() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/post")
            .setClass(ApplicationProvider.getApplicationContext(), ai.belnenix.app.organs.BelnenixShareActivity::class.java)
        ActivityScenario.launch<ai.belnenix.app.organs.BelnenixShareActivity>(share)
        rule.onNodeWithText("Ask @Belnenix to follow up").performClick()
        rule.onNodeWithText("Save and sync").performClick()
        rule.waitForIdle()
        val turns = store.streams["rv-soul-primary"]!!.mergedItems()
        assertTrue(turns.any { (it as? StreamItem.UserTurn)?.text?.contains("https://example.com/post") == true })
    }
}
