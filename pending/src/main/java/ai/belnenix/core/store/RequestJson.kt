package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** A JSON request, returning `(status, parsedBody)`. */
internal suspend fun AccountManager.requestJson(
  url: String,
  token: String?,
  method: String,
  body: JsonObject?,
): Pair<Int, JsonObject> = withContext(Dispatchers.IO) {
  val builder = Request.Builder()
    .url(url)
    .header("x-belnenix-lang", localizedText("en", "zh-CN"))
  // A null or blank token sends no Authorization header at all.
  if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
  val jsonMedia = "application/json; charset=utf-8".toMediaType()
  when (method) {
    "GET" -> builder.get()
    "DELETE" -> if (body != null) builder.delete(body.toString().toRequestBody(jsonMedia)) else builder.delete()
    else -> builder.method(method, (body?.toString() ?: "{}").toRequestBody(jsonMedia))
  }
  http.newCall(builder.build()).execute().use { response ->
    val text = response.body?.string()
    // A missing, empty or non-object body becomes an empty object, so callers branch on the status
    // code, not on parse failures.
    response.code to (runCatching { json.parseToJsonElement(text ?: "").jsonObject }.getOrNull()
      ?: JsonObject(emptyMap()))
  }
}
