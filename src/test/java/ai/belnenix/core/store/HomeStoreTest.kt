package ai.belnenix.core.store

import ai.belnenix.stubs.nativelib.BelnenixMobile
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun firstStartIsUnpairedAndSecondStoreKeepsIdentityAndMode() {
        val first = HomeStore(context)
        assertEquals(HomeStore.BootMode.UNPAIRED, first.bootMode)
        first.enterDemoMode()
        val second = HomeStore(context)
        assertEquals(first.identity, second.identity)
        assertEquals(HomeStore.BootMode.DEMO, second.bootMode)
    }

    @Test fun demoFillsRowsAndCardsAndAnsweringACardRemovesIt() {
        val store = HomeStore(context).apply { enterDemoMode() }
        assertTrue(store.rows.isNotEmpty())
        val card = store.cards.first()
        store.answerCard(card, card.buttons.first())
        assertTrue(store.cards.none { it.id == card.id })
    }

    @Test fun expiredPairLinkLeavesUnpairedWithAReason() {
        val daemon = ai.belnenix.core.nativebridge.BelnenixCryptoBridge.generateIdentity().getOrThrow()
        val link = BelnenixMobile.pairUrl("ws://127.0.0.1:1", daemon.deviceId, daemon.edPubB64, daemon.xPubB64, "c0de", expiresAt = 1, name = "Desk")
        val store = HomeStore(context)
        store.pairWithUrl(link)
        assertEquals(HomeStore.BootMode.UNPAIRED, store.bootMode)
        assertNotNull(store.pairStatusBanner)
    }

    @Test fun exitToPairScreenForgetsThePeer() {
        val store = HomeStore(context)
        store.adoptCompanionPeerState(HomeStore.PersistedPeerState("d1", "Desk", "ed", "x", "ws://127.0.0.1:1", "h1"))
        assertEquals(HomeStore.BootMode.PAIRED_LIVE, store.bootMode)
        store.exitToPairScreen()
        assertEquals(HomeStore.BootMode.UNPAIRED, store.bootMode)
        assertNull(HomeStore(context).currentPersistedPeerState())
        assertFalse(store.peerOnline)
    }
}
