package ai.belnenix.app

import ai.belnenix.stubs.services.ServiceStandIns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signing in by e-mail code from the Me tab, against the account stand-in; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class EmailSignInJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aWrongCodeIsRefusedAndTheMailedCodeSignsIn() {
        launchMain("demo" to "1")
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Sign in").performClick()
        // The first editable field on the sheet takes the e-mail address.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("ann@example.com")
        rule.onNodeWithText("Send code").performClick()
        rule.shows("6-digit code")
        rule.onNode(hasSetTextAction()).performTextInput("000000")
        rule.onNodeWithText("Verify").performClick()
        // After the refusal the code field is still there, so the next step replaces its text
        // rather than appending to it.
        rule.shows("That code is not right or has expired")
        rule.onNode(hasSetTextAction()).performTextReplacement(services.account.mailedCode("ann@example.com")!!)
        rule.onNodeWithText("Verify").performClick()
        // Sign out appears only after sign-in, so it marks success.
        rule.shows("Sign out")
        rule.onNodeWithText("AI credits").assertExists()
    }

    companion object {
        // AccountManager reads the service addresses when the application's store is built, before the test runs.
        private lateinit var services: ServiceStandIns

        @JvmStatic @BeforeClass fun startServices() { services = ServiceStandIns.start() }

        @JvmStatic @AfterClass fun stopServices() = services.stop()
    }
}
