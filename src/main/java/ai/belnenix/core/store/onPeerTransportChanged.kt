/*
 * Mirrors a peer's online and LAN state when it is the active machine, or when none is chosen;
 * when the peer comes online, it also starts refresh, announce and face-key jobs.
 */
package ai.belnenix.core.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun HomeStore.onPeerTransportChanged(
    scope: CoroutineScope,
    peerId: String,
    online: Boolean,
    viaLan: Boolean
) {
    if (peerId == activeMachineId || activeMachineId == null) {
        setPeerOnline(online)
        setPeerViaLan(viaLan)
    }
    if (online) {
        // Each job runs independently in the scope, so none waits on another.
        scope.launch { refreshPeerFromDaemon(peerId) }
        scope.launch { announceCapabilitiesToPeer(peerId) }
        scope.launch { registerFaceKeyForPeer(peerId) }
    }
}
