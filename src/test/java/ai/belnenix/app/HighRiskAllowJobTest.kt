package ai.belnenix.app

import ai.belnenix.stubs.daemon.DaemonStandIn
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** A high-risk Allow on Now goes through the biometric prompt; the computer takes it only signed with the face key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class HighRiskAllowJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    @Test fun aHighRiskAllowIsSignedBehindTheBiometricPrompt() {
        val context = ApplicationProvider.getApplicationContext<BelnenixApplication>()
        // This is set before launchMain, so the app finds strong biometrics and a device
        // credential available from the start.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        launchMain()
        pairLive(daemon)
        // Waits until some phone entry on the daemon carries a face_key, so the card below is
        // raised only after the phone has registered it.
        await("the face key") { daemon.change { phones.values.any { it["face_key"] != null } } }

        daemon.change { raiseCard(addSession("Tidy the build", "/home/owner/app", state = "running"), "Bash", "rm -rf build", risk = "high") }
        await("the pushed card") { appStore.cards.size == 1 }
        rule.waitForIdle()
        rule.onNodeWithText("Confirm to allow").performClick()
        // The tap only starts the prompt, so the test waits for the prompt to appear before
        // simulating its success.
        await("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("the answer") { daemon.change { answers.isNotEmpty() } }
        // There must be exactly one answer and its action must be allow_once; a second or
        // different answer fails the equality.
        assertEquals(listOf("allow_once"), daemon.change { answers.map { it["action"]!!.jsonPrimitive.content } })
        await("the card leaves") { appStore.cards.isEmpty() }
    }
}
