/*
 * Registers the face key once per peer; a failed attempt leaves the marker unset, so a later call
 * retries.
 */
package ai.belnenix.core.store

internal suspend fun HomeStore.registerFaceKeyForPeer(peerId: String) {
    if (faceKeyRegisteredForPeer == peerId) return
    if (registerFaceKeyOnChainIfAvailable()) {
        faceKeyRegisteredForPeer = peerId
    }
}
