// Stand-in for the owner's model endpoint, the base URL entered with a custom API key: Anthropic
// messages at /v1/messages and OpenAI-style chat completions at /v1/chat/completions. It refuses any
// key but its own and answers the last user message from that message's own words.
package ai.belnenix.stubs.services

import ai.belnenix.stubs.nativelib.MobileCrypto
import ai.belnenix.stubs.nativelib.str
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ModelEndpoint(val apiKey: String = "sk-standin-" + newSecret()) : StandInServer() {
    override fun answer(call: Call): Reply {
        val anthropic = call.path == "/v1/messages"
        if (call.method != "POST" || !anthropic && call.path != "/v1/chat/completions") return fail(404, "No such call")
        val key = if (anthropic) call.header("x-api-key") else call.header("Authorization")?.removePrefix("Bearer ")
        if (key != apiKey) return fail(401, "Invalid API key")
        val body = call.json
        val prompt = body["messages"]?.jsonArray?.map { it.jsonObject }?.lastOrNull { it.str("role") == "user" }?.str("content")
            ?: return fail(400, "No user message")
        val text = replyTo(prompt)
        val id = MobileCrypto.hex(MobileCrypto.random(6))
        return if (anthropic) ok {
            put("id", "msg_$id"); put("type", "message"); put("role", "assistant"); put("model", body.str("model"))
            putJsonArray("content") { addJsonObject { put("type", "text"); put("text", text) } }
            put("stop_reason", "end_turn")
        } else ok {
            put("id", "chatcmpl-$id"); put("object", "chat.completion"); put("model", body.str("model"))
            putJsonArray("choices") {
                addJsonObject { put("index", 0); putJsonObject("message") { put("role", "assistant"); put("content", text) }; put("finish_reason", "stop") }
            }
        }
    }

    /** The prompt's word count and its words in reverse order. */
    private fun replyTo(prompt: String): String {
        val words = prompt.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return "You wrote ${words.size} words. Backwards: ${words.reversed().joinToString(" ")}"
    }
}
