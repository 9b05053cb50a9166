package ai.belnenix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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

    /** While a matter is open, the open link, then the computer's pointer banner, each show the session they name. */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun overAnOpenMatterTheLinkAndThePointerBannerShowTheirSession() {
        val scenario = launchMain("demo" to "1")
        val matter = "Release Belnenix and Belnenix Hand for Android"
        val firstTurn = "Refine the Android app with secure approvals, live progress and embedded apps."
        rule.onNodeWithText("Spaces").performClick()
        rule.onNodeWithText(matter).performClick()
        val open = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("belnenix://open?session=s-android-flagship"))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        rule.onNodeWithText(firstTurn).assertExists()

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText(matter).performClick()
        appStore.handlePushFrame(appStore.machines.first().id, "pointer", buildJsonObject {
            put("session", "s-android-flagship")
            put("text", "Antigravity asks for you")
        })
        rule.onNodeWithText("Antigravity asks for you").performClick()
        rule.onNodeWithText(firstTurn).assertExists()
    }
}
