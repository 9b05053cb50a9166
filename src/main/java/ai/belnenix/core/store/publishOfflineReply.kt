package ai.belnenix.core.store

import kotlinx.serialization.json.JsonObject

internal fun HomeStore.publishOfflineReply(sessionId: String, reply: Result<JsonObject>, turnId: String) {
    // The offline turn's reply block joins the session's stream; a failed turn marks the user's turn failed.
    reply.onSuccess { block -> publishPeerBlock(sessionId, block) }
        .onFailure { settleLocalUserTurn(sessionId, turnId, "failed") }
}
