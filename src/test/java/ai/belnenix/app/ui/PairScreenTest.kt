package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixOverlayHost
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.withComponentActivity
import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.store.HomeStore
import ai.belnenix.stubs.nativelib.BelnenixMobile
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PairScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)

    private val store = HomeStore(ApplicationProvider.getApplicationContext())
    private val daemon = BelnenixCryptoBridge.generateIdentity().getOrThrow()

    private fun link(expiresAt: Long) =
        BelnenixMobile.pairUrl("ws://127.0.0.1:9", daemon.deviceId, daemon.edPubB64, daemon.xPubB64, "c0de", expiresAt, "Desk")

    @Test fun typedLinkReachesPairingAndARefusedOneShowsWhy() {
        val overlay = OverlayController()
        rule.setContent { BelnenixTheme { BelnenixOverlayHost(overlay) { PairScreen(store, overlay) } } }
        rule.onNodeWithText("Paste a pairing link").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(link(expiresAt = 1))
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("This pairing link has expired. Make a new one on your computer.").assertExists()
        assertEquals(HomeStore.BootMode.UNPAIRED, store.bootMode)
    }

    @Test fun scannedPairLinkPairsAndOtherCodesAreIgnored() {
        var closed = 0
        acceptScannedPairCode("https://example.com/menu", store) { closed++ }
        assertEquals(HomeStore.BootMode.UNPAIRED, store.bootMode)
        acceptScannedPairCode(link(expiresAt = System.currentTimeMillis() / 1000 + 600), store) { closed++ }
        assertEquals(1, closed)
        assertEquals(HomeStore.BootMode.PAIRING_PENDING, store.bootMode)
        store.exitToPairScreen()
    }
}
