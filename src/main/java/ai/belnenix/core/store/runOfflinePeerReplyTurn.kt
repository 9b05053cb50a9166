/*
 * Builds the source config and system prompt, sends one turn through the native bridge linked to
 * the session's latest block, and publishes the outcome later.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs the offline turn synchronously, then hands the reply to the main thread.
 */
internal fun HomeStore.runOfflinePeerReplyTurn(
    scope: CoroutineScope,
    prompt: String,
    sessionId: String,
    config: ComputeSourceConfig,
    apiKey: String,
    turnId: String,
) {
    // The API key travels inside this JSON with protocol, base URL and model.
    val configJson = buildJsonObject {
        put("protocol", config.protocol)
        put("base_url", config.baseUrl)
        put("api_key", apiKey)
        put("model", config.defaultModel)
    }.toString()
    val systemPrompt = localizedText(
        "You are Belnenix. Help the user make decisions with clear and accurate responses.",
        "你是 Belnenix 随身参谋，简洁、准确地协助用户决策。"
    )
    // The parent is the last block in the session's stream; a missing or empty stream gives null.
    val previousId = streams[sessionId]?.blockOrder?.lastOrNull()

    // History is sent empty, so the only context is the prompt and the parent id.
    val reply = BelnenixCryptoBridge.runOfflineTurn(
        sourceJson = configJson,
        systemPrompt = systemPrompt,
        historyJson = "[]",
        userPrompt = prompt,
        parentTurnId = previousId,
        nodeId = identity.deviceId
    )
    scope.launch(Dispatchers.Main) { publishOfflineReply(sessionId, reply, turnId) }
}
