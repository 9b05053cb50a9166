package ai.belnenix.app

import ai.belnenix.core.store.HomeStore
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pairing through MainActivity with a pasted link, against the daemon stand-in, and its QR scanner sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PairJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    @Test fun aPastedLinkPairsOnceTheComputerApprovesTheSameFingerprint() {
        launchMain()
        rule.onNodeWithText("Paste a pairing link").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(daemon.pairLink())
        rule.onNodeWithText("Connect").performClick()
        await("the pending fingerprint") { appStore.pendingPairFingerprint != null && daemon.pendingFingerprints.isNotEmpty() }
        // Comparing as a list of one means the daemon must hold exactly the fingerprint the app
        // shows, and no other.
        assertEquals(listOf(appStore.pendingPairFingerprint), daemon.pendingFingerprints)
        daemon.approve()
        // Only the boot mode is awaited here; unlike pairLive, this does not wait for the peer to
        // be online.
        await("the live link") { appStore.bootMode == HomeStore.BootMode.PAIRED_LIVE }
        rule.waitForIdle()
        // The Spaces tab is the sign on screen that the app is now paired.
        rule.onNodeWithText("Spaces").assertExists()
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun scanQrCodeWithTheCameraAllowedOpensTheScannerSheet() {
        // The owner's "Allow" on the camera prompt.
        shadowOf(ApplicationProvider.getApplicationContext<BelnenixApplication>()).grantPermissions(Manifest.permission.CAMERA)
        // Granted before launch, so the scan tap finds the camera already allowed.
        launchMain()
        rule.onNodeWithText("Scan QR code").performClick()
        rule.onNodeWithText("Scan the pairing code on your computer").assertExists()
        rule.onNodeWithText("Close camera").performClick()
        rule.onNodeWithText("Scan the pairing code on your computer").assertDoesNotExist()
    }
}
