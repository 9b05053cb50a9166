package ai.belnenix.core.store

import kotlinx.serialization.json.JsonObject

internal fun HomeStore.publishOfflineReply(sessionId: String, reply: Result<JsonObject>) {
    // The offline turn's reply block joins the session's stream; a failed turn adds nothing.
    reply.onSuccess { block -> publishPeerBlock(sessionId, block) }
}
