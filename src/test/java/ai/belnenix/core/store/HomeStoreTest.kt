/*
 * Checks that HomeStore starts unpaired on empty storage, that a second store over the same
 * storage keeps the first one's identity and demo mode, and that an expired pairing link leaves
 * the store unpaired with an explanatory banner.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.stubs.nativelib.BelnenixMobile
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun firstStartIsUnpairedAndSecondStoreKeepsIdentityAndMode() {
        // Each Robolectric test gets fresh app storage, so this store starts with nothing saved.
        val first = HomeStore(context)
        assertEquals(HomeStore.BootMode.UNPAIRED, first.bootMode)
        first.enterDemoMode()
        // The second store loads its identity and boot mode from what the first one saved.
        val second = HomeStore(context)
        assertEquals(first.identity, second.identity)
        assertEquals(HomeStore.BootMode.DEMO, second.bootMode)
    }

    @Test fun expiredPairLinkLeavesUnpairedWithAReason() {
        val daemon = BelnenixCryptoBridge.generateIdentity().getOrThrow()
        // expiresAt = 1 is one second after the epoch, long past, so the link has already expired
        // when it is used.
        val link = BelnenixMobile.pairUrl("ws://127.0.0.1:1", daemon.deviceId, daemon.edPubB64, daemon.xPubB64, "c0de", expiresAt = 1, name = "Desk")
        val store = HomeStore(context)
        store.pairWithUrl(link)
        assertEquals(HomeStore.BootMode.UNPAIRED, store.bootMode)
        // The failure is reported through pairStatusBanner, not an exception, and the boot mode
        // stays unpaired.
        assertEquals("This pairing link has expired. Make a new one on your computer.", store.pairStatusBanner)
    }
}
