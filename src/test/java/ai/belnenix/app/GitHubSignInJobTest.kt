package ai.belnenix.app

import ai.belnenix.stubs.services.ServiceStandIns
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Signing in with GitHub from the Me tab through the `belnenix://auth` redirect; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class GitHubSignInJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun theTicketRedirectSignsIn() {
        val scenario = launchMain("demo" to "1")
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Sign in").performClick()
        // The button shows once the account service's flags say GitHub is on.
        rule.shows("Continue with GitHub")
        rule.onNodeWithText("Continue with GitHub").performClick()
        // The browser opens the account service's GitHub start, which redirects back with a ticket.
        val browser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        val start = URL(browser.data.toString()).openConnection() as HttpURLConnection
        start.instanceFollowRedirects = false
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(start.getHeaderField("Location")))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, redirect) }
        rule.shows("Signed in with GitHub")
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("octocat").assertExists()
    }

    companion object {
        // AccountManager reads the service addresses when the application's store is built, before the test runs.
        private lateinit var services: ServiceStandIns

        @JvmStatic @BeforeClass fun startServices() { services = ServiceStandIns.start() }

        @JvmStatic @AfterClass fun stopServices() = services.stop()
    }
}
