/*
 * Opens the share activity with a plain-text send intent carrying a link, taps its follow-up and
 * save buttons, and checks that the link lands as a user turn in the app-wide store's
 * "rv-soul-primary" stream.
 */
package ai.belnenix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import ai.belnenix.core.store.StreamItem
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A job reached through MainActivity as Android launches it; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ShareJobTest {
    /**
     * An empty rule starts no activity; it finds the Compose content of whatever activity
     * ActivityScenario launches below.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aSharedTextHandedToTheSoulReachesItsChat() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/post")
            .setClass(ApplicationProvider.getApplicationContext(), ai.belnenix.app.organs.BelnenixShareActivity::class.java)
        ActivityScenario.launch<ai.belnenix.app.organs.BelnenixShareActivity>(share)
        rule.onNodeWithText("Ask @Belnenix to follow up").performClick()
        rule.onNodeWithText("Save and sync").performClick()
        rule.waitForIdle()
        // The double bang fails the test if saving created no stream under that id.
        val turns = appStore.streams["rv-soul-primary"]!!.mergedItems()
        assertTrue(turns.any { (it as? StreamItem.UserTurn)?.text?.contains("https://example.com/post") == true })
    }
}
