package ai.belnenix.core.store

import ai.belnenix.app.await
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.hardware.biometrics.BiometricManager
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The paired jobs through HomeStore, against the daemon and relay stand-in. */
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

    @Test fun pairingShowsOneFingerprintOnBothSidesAndADenialLeavesUnpaired() {
        val store = HomeStore(context).also(stores::add)
        store.pairWithUrl(daemon.pairLink())
        await("the pending fingerprint") { store.pendingPairFingerprint != null && daemon.pendingFingerprints.isNotEmpty() }
        assertEquals(listOf(store.pendingPairFingerprint), daemon.pendingFingerprints)
        daemon.approve()
        await("the live link") { store.peerOnline }
        assertEquals(daemon.homeId, store.currentPersistedPeerState()?.homeId)
        assertTrue(store.identity.deviceId in daemon.phones)

        // A second run: a new link, and the computer turns the phone away.
        store.exitToPairScreen()
        store.pairWithUrl(daemon.pairLink())
        await("the second request") { daemon.pendingFingerprints.isNotEmpty() }
        daemon.deny()
        await("the denial") { store.bootMode == HomeStore.BootMode.UNPAIRED }
        assertNotNull(store.pairStatusBanner)
    }

    @Test fun theSnapshotComesFromTheDaemonAndCardAnswersReachIt() {
        val session = daemon.change { addSession("Tidy the build", "/home/owner/app", state = "running") }
        val slug = daemon.change { addMatter("Release", "/home/owner/app", "Ship it").slug }
        val listed = daemon.change { raiseCard(session, "Bash", "ls") }
        val store = pairedStore()
        await("the snapshot") { store.rows.any { it.title == "Tidy the build" } && store.cards.size == 1 }
        store.refreshStats(null)
        store.watchMatter(slug)
        await("stats and the matter") { store.statsReport.sessions == 1 && store.matters.any { it.title == "Release" } }

        // A high-risk card pushed by the computer; its allow is signed behind the biometric prompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val risky = daemon.change { raiseCard(session, "Bash", "rm -rf build", risk = "high") }
        await("the pushed card") { store.cards.size == 2 }
        val deny = store.cards.first { it.id == listed["id"]!!.jsonPrimitive.content }
        store.answerCard(deny, deny.buttons.first { it.action == "deny" })
        val allow = store.cards.first { it.id == risky["id"]!!.jsonPrimitive.content }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        store.answerCard(allow, allow.buttons.first { it.action == "allow_once" }, activity = activity)
        await("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("both answers") { store.cards.isEmpty() }
        assertEquals(listOf("deny", "allow_once"), daemon.change { answers.map { it["action"]!!.jsonPrimitive.content } })
    }

    @Test fun sendQueueOpsAndStopReachTheDaemon() {
        val session = daemon.change { addSession("Build", "/w", state = "running") }
        val store = pairedStore()
        store.openAndWatchSession(session.id)
        store.sendSay(session.id, "first")
        store.sendSay(session.id, "second")
        await("the queue") { store.streams[session.id]?.queue?.size == 2 }
        val (first, second) = store.streams.getValue(session.id).queue
        var recalled: String? = null
        store.queueOp(session.id, "promote", second.id)
        store.queueOp(session.id, "recall", first.id, onOk = { recalled = it })
        await("the recall") { recalled != null }
        assertEquals("first", recalled)
        assertEquals(listOf("second"), daemon.change { session.queue.map { it["text"]!!.jsonPrimitive.content } })

        // Stop: the session goes idle and the queued message is answered by a reply turn.
        store.interruptSession(session.id)
        await("the reply turn") {
            store.streams.getValue(session.id).mergedItems().any { (it as? StreamItem.AssistantProse)?.markdown == "Received: second" } &&
                store.rows.first { it.id == session.id }.status.state == "idle"
        }
    }

    @Test fun aWakeRefreshesTheLeaseComesAndGoesAndAStoppedDaemonShowsOffline() {
        val store = pairedStore()
        daemon.change { addSession("Later", "/w") }
        daemon.wake()
        await("the refreshed snapshot") { store.rows.any { it.title == "Later" } }

        daemon.change { grantLease("claude", listOf("Maps")) }
        await("the lease") { store.activePhoneLease != null }
        assertEquals(HomeStore.PhoneLease("claude", listOf("Maps")), store.activePhoneLease)
        store.revokeActivePhoneLease()
        await("the revoke") { daemon.change { writes.any { it.first == "lease_revoke" } && lease == null } }

        daemon.stop()
        await("offline") { !store.peerOnline }
    }
}
