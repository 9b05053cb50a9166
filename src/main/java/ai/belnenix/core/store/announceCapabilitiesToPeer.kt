/*
 * Delegates straight to announcePhoneCapabilities for the given peer.
 */
package ai.belnenix.core.store

internal suspend fun HomeStore.announceCapabilitiesToPeer(peerId: String) {
    announcePhoneCapabilities(peerId)
}
