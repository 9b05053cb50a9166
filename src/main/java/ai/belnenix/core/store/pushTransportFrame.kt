/*
 * Passes the peer, verb and body unchanged to handlePushFrame.
 */
package ai.belnenix.core.store

import kotlinx.serialization.json.JsonObject

internal suspend fun HomeStore.pushTransportFrame(peerId: String, verb: String, body: JsonObject) {
    handlePushFrame(peerId, verb, body)
}
