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
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Signing in with Google from the Me tab through the browser and the redirect back; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class GoogleSignInJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun theGoogleRedirectSignsIn() {
        val scenario = launchMain("demo" to "1")
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("Continue with Google").performClick()
        // The browser opens Google's consent; the owner agrees and Google redirects to the app's scheme.
        val browser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(services.google.consent(browser.data.toString(), "bo@example.com", "Bo")))
        // MainActivity is singleTask, so Android hands the redirect to the running activity.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, redirect) }
        rule.shows("Signed in with Google")
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Bo").assertExists()
        rule.onNodeWithText("Free").assertExists()
    }

    companion object {
        // AccountManager reads the service addresses when the application's store is built, before the test runs.
        private lateinit var services: ServiceStandIns

        @JvmStatic @BeforeClass fun startServices() { services = ServiceStandIns.start() }

        @JvmStatic @AfterClass fun stopServices() = services.stop()
    }
}
