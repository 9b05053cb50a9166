package ai.belnenix.app

import ai.belnenix.stubs.services.ServiceStandIns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Redeeming a plan code from the Me tab's account sheet; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class RedeemJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aRedeemedCodeShowsItsPlan() {
        launchMain("demo" to "1")
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Sign in").performClick()
        rule.signInByMail(services.account, "ann@example.com")
        rule.onNode(hasSetTextAction()).performTextInput(services.account.issueCode("pro", days = 30))
        rule.onNodeWithText("Redeem").performClick()
        rule.shows("Code redeemed · Pro is active")
        rule.onNodeWithText("AI credits").assertExists()
        // Nothing has been used yet out of the plan's 1500 credits.
        rule.onNodeWithText("0 / 1500 · Resets monthly").assertExists()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Pro").assertExists()
    }

    companion object {
        // AccountManager reads the service addresses when the application's store is built, before the test runs.
        private lateinit var services: ServiceStandIns

        @JvmStatic @BeforeClass fun startServices() { services = ServiceStandIns.start() }

        /**
         * Stopped once, after every test in the class has run.
         */
        @JvmStatic @AfterClass fun stopServices() = services.stop()
    }
}
