package ai.belnenix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tab and session extras and the open link, through MainActivity in demo mode: each lands on the page or chat it names. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DeepLinkJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun tabAndSessionExtrasAndTheOpenLinkLandWhereTheySay() {
        val me = launchMain("demo" to "1", "tab" to "me")
        rule.onNodeWithText("Custom API Keys").assertExists()
        me.close()

        // The session extra opens that chat, with the card waiting in it (Now shows only the first card).
        val chat = launchMain("session" to "s-cursor-ui")
        rule.onNodeWithText("./gradlew testDebugUnitTest").assertExists()
        chat.close()

        // The open link, as a tapped notification sends it, opens that chat with its first turn.
        val open = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("belnenix://open?session=s-android-flagship"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(open)
        rule.onNodeWithText("Refine the Android app with secure approvals, live progress and embedded apps.").assertExists()
    }
}
