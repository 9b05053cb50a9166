/*
 * Checks that acceptScannedPairCode ignores a plain web link, leaving the store unpaired without
 * closing, and that a pair link built from a freshly generated identity closes once and moves the
 * store to PAIRING_PENDING.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.store.HomeStore
import ai.belnenix.stubs.nativelib.BelnenixMobile
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PairScreenTest {
    private val store = HomeStore(ApplicationProvider.getApplicationContext())
    private val daemon = BelnenixCryptoBridge.generateIdentity().getOrThrow()

    /**
     * expiresAt is in epoch seconds, matching the division by 1000 at the call.
     */
    private fun link(expiresAt: Long) =
        BelnenixMobile.pairUrl("ws://127.0.0.1:9", daemon.deviceId, daemon.edPubB64, daemon.xPubB64, "c0de", expiresAt, "Desk")

    @Test fun scannedPairLinkPairsAndOtherCodesAreIgnored() {
        var closed = 0
        acceptScannedPairCode("https://example.com/menu", store) { closed++ }
        assertEquals(HomeStore.BootMode.UNPAIRED, store.bootMode)
        // The link expires ten minutes from now, so it is not yet stale.
        acceptScannedPairCode(link(expiresAt = System.currentTimeMillis() / 1000 + 600), store) { closed++ }
        assertEquals(1, closed)
        assertEquals(HomeStore.BootMode.PAIRING_PENDING, store.bootMode)
        store.exitToPairScreen()
    }
}
