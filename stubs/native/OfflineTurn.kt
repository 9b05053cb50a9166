// Stand-in for the native library belnenix_mobile: its offline turn, one HTTP call to the model
// endpoint named in the source config (Anthropic messages, else OpenAI-style chat completions).
package ai.belnenix.stubs.nativelib

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Makes one blocking HTTP model call per turn: it builds an Anthropic messages or chat-completions
 * request from the source config, history and prompt, throws IllegalStateException on a non-2xx
 * reply, extracts the reply text, and returns it as a turn object with a random turn id.
 */
object OfflineTurn {
    private val client = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()

    private fun message(role: String, content: String) = buildJsonObject { put("role", role); put("content", content) }

    fun run(source: JsonObject, systemPrompt: String, history: JsonArray, userPrompt: String, parentTurnId: String, nodeId: String): JsonObject {
        val base = source.need("base_url").trimEnd('/')
        val model = source.need("model")
        val anthropic = source.str("protocol") == "anthropic"
        val messages = history + message("user", userPrompt)
        val request = if (anthropic) {
            val body = buildJsonObject { put("model", model); put("max_tokens", 1024); put("system", systemPrompt); put("messages", JsonArray(messages)) }
            Request.Builder().url("$base/v1/messages").header("x-api-key", source.str("api_key")).header("anthropic-version", "2023-06-01")
                .post(body.toString().toRequestBody(JSON))
        } else {
            val body = buildJsonObject { put("model", model); put("messages", JsonArray(listOf(message("system", systemPrompt)) + messages)) }
            Request.Builder().url("$base/v1/chat/completions").header("Authorization", "Bearer ${source.str("api_key")}")
                .post(body.toString().toRequestBody(JSON))
        }.build()
        val reply = client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "model endpoint answered ${response.code}: ${text.take(200)}" }
            MobileCrypto.json.parseToJsonElement(text).jsonObject
        }
        val text = if (anthropic) {
            reply["content"]?.jsonArray.orEmpty().map { it.jsonObject }.filter { it.str("type") == "text" }.joinToString("") { it.str("text") }
        } else {
            reply["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.get("message")?.jsonObject?.str("content").orEmpty()
        }
        return buildJsonObject {
            put("turn_id", "t-" + MobileCrypto.hex(MobileCrypto.random(8)))
            if (parentTurnId.isNotEmpty()) put("parent_turn_id", parentTurnId)
            put("node_id", nodeId); put("model", model); put("text", text)
        }
    }

    private val JSON = "application/json".toMediaType()
}
