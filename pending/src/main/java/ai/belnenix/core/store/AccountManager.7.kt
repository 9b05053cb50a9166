package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.NativeIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AccountManager(
    private val pdsBaseUrl: String,
    private val identityProvider: () -> NativeIdentity,
    private val homeIdProvider: () -> String?,
    private val homeLabelProvider: () -> String?,
    private val scope: CoroutineScope,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient()

    private var cooldownJob: Job? = null

    private fun startCooldown(secs: Int) {
        // Cancelling first keeps two countdown loops from decrementing together.
        cooldownJob?.cancel()
        cooldownSecs = secs
        cooldownJob = scope.launch {
            while (cooldownSecs > 0) {
                kotlinx.coroutines.delay(1000)
                cooldownSecs = (cooldownSecs - 1).coerceAtLeast(0)
            }
        }
    }

    private suspend fun requestJson(method: String, url: String, token: String? = null, body: JsonObject? = null): Pair<Int, JsonObject> = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
        if (token != null) builder.header("Authorization", "Bearer $token")
        // OkHttp rejects a body on GET and requires one on POST, so callers must match method and
        // body.
        builder.method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-JSON or non-object body becomes an empty object, so callers still get the
            // status code.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
            resp.code to obj
        }
    }

    private suspend fun fetchPdsUsage(): PdsUsageState? = withContext(Dispatchers.IO) {
        // Only a 32-character home id is queried; anything else returns null before any signing or
        // request.
        val homeId = homeIdProvider()?.takeIf { it.length == 32 } ?: return@withContext null
        val id = identityProvider()
        val path = "/homes/$homeId/usage"
        val ts = System.currentTimeMillis()
        // The signature covers the method, the path without the base URL, an empty body and the
        // millisecond timestamp; if signing fails no request is sent.
        val auth = Companion.signPdsHeader(id, "GET", path, ByteArray(0), ts) ?: return@withContext null
        val req = Request.Builder()
            .url(pdsBaseUrl.trimEnd('/') + path)
            .header("Authorization", auth)
            .get()
            .build()
        // Network errors, non-2xx replies and bodies that fail to decode all collapse to null.
        runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                resp.body?.string()?.let { json.decodeFromString<PdsUsageState>(it) }
            }
        }.getOrNull()
    }

    private fun buildBindPayload(userId: String, homeId: String): JsonObject? {
        val id = identityProvider()
        val ts = System.currentTimeMillis()
        // The payload carries homeId and ts so the verifier can rebuild this newline-joined
        // message.
        val msg = "belnenix-account-bind-v1\n$userId\n$homeId\n$ts".toByteArray(Charsets.UTF_8)
        val sig = Companion.signEd25519B64Url(id.edSeedB64, msg) ?: return null
        return buildJsonObject {
            put("home_id", homeId)
            put("device_id", id.deviceId)
            put("device_ed_pub", id.edPubHex)
            put("label", homeLabelProvider())
            put("ts", ts)
            put("sig", sig)
        }
    }

    /**
     * quota defaults to 256 shl 20 = 268,435,456 bytes, and mediaQuota to 134,217,728.
     */
    @Serializable
    data class AccountSnapshot(
        val email: String? = null,
        val displayName: String = "",
        val avatarUrl: String? = null,
        val userId: String = "",
        val plan: String = "free",
        val planName: String = "Free",
        val quota: Long = 256L shl 20,
        val mediaQuota: Long = 128L shl 20,
        val aiCreditsUsed: Int = 0,
        val aiCreditsLimit: Int = 100,
        val aiUsedPct: Int = 0,
        val aiResetAt: Long? = null,
        val exp: Long? = null,
        val lifetime: Boolean = false,
        val boundHomeIds: List<String> = emptyList(),
        val authProviders: List<String> = emptyList(),
    )
}
