package ai.belnenix.app

import ai.belnenix.stubs.services.ServiceStandIns
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signing out, then signing back in and deleting the account, from the Me tab; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SignOutAndDeleteJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun signOutEndsTheSessionAndDeleteRemovesTheAccount() {
        launchMain("demo" to "1")
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Sign in").performClick()
        rule.signInByMail(services.account, "ann@example.com")
        rule.onNodeWithText("Sign out").performClick()
        rule.shows("Send code")
        await("the account service to end the session") { services.account.accounts() == mapOf("ann@example.com" to 0) }

        rule.signInByMail(services.account, "ann@example.com")
        rule.onNodeWithText("Delete account").performClick()
        rule.onNodeWithText("Delete").performClick()
        await("the account service to delete the account") { services.account.accounts().isEmpty() }
        rule.shows("Sign in")
    }

    companion object {
        // AccountManager reads the service addresses when the application's store is built, before the test runs.
        private lateinit var services: ServiceStandIns

        @JvmStatic @BeforeClass fun startServices() { services = ServiceStandIns.start() }

        @JvmStatic @AfterClass fun stopServices() = services.stop()
    }
}
