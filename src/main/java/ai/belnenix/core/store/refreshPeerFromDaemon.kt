/*
 * Delegates a refresh for one peer to refreshNowFromDaemon.
 */
package ai.belnenix.core.store

internal suspend fun HomeStore.refreshPeerFromDaemon(peerId: String) {
    refreshNowFromDaemon(peerId)
}
