package ai.belnenix.core.store

import ai.belnenix.app.await
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** What the paired jobs rest on and their tests do not reach, through HomeStore against the daemon and relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PairedLinkTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val daemon = DaemonStandIn().start()
    private val stores = mutableListOf<HomeStore>()

    @After fun stop() {
        stores.forEach { it.transport.close() }
        daemon.stop()
    }

    private fun pairedStore(): HomeStore {
        val store = HomeStore(context).also(stores::add)
        store.pairWithUrl(daemon.pairLink())
        await("the pair request") { daemon.pendingFingerprints.isNotEmpty() }
        daemon.approve()
        await("the live link") { store.peerOnline && store.machines.any { it.name == daemon.name } }
        return store
    }

    /** Paired, the stats are asked of the computer; a job test sees only the demo seed's. */
    @Test fun theStatsComeFromTheComputer() {
        daemon.change { addSession("Tidy the build", "/home/owner/app") }
        val store = pairedStore()
        store.refreshStats(null)
        await("the computer's stats") { store.statsReport.sessions == 1 }
    }

    /** Linking again while live closes the old socket: one link stays. */
    @Test fun reconnectingWhileLiveLeavesOneLink() {
        val store = pairedStore()
        val welcomed = daemon.welcomed
        store.transport.reconnectNow()
        await("the new link") { daemon.welcomed > welcomed }
        await("the old link closed", 3_000) { daemon.openLinks == 1 }
    }

    /** Unpaired, the closed transport stays down when the phone's network comes back. */
    @Test fun aClosedTransportDoesNotReconnectOnANetworkChange() {
        val store = pairedStore()
        store.exitToPairScreen()
        val welcomed = daemon.welcomed
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        Thread.sleep(2_000)
        assertEquals(welcomed, daemon.welcomed)
        assertEquals(WireTransport.LinkState.DISCONNECTED, store.transport.linkState.value)
    }

    /** The relay going away, not only the computer's presence, leaves the phone offline. */
    @Test fun aLostRelayShowsTheComputerOffline() {
        val store = pairedStore()
        daemon.stop()
        await("offline") { !store.peerOnline }
    }
}
