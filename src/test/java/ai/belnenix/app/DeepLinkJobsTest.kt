package ai.belnenix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A job reached through MainActivity as Android launches it; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DeepLinkJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun tabAndSessionExtrasAndTheOpenLinkLandWhereTheySay() {
        launchMain("demo" to "1", "tab" to "me")
        rule.onNodeWithText("Custom API Keys").assertExists()
        launchMain("session" to "s-relay-push").close()
        val open = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("belnenix://open?session=s-android-flagship"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(open)
        rule.waitForIdle()
        assertTrue(appStore.streams.containsKey("s-android-flagship"))
    }
}
