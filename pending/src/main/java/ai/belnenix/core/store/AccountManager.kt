package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.NativeIdentity
import ai.belnenix.core.nativebridge.localizedText
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Account session + usage bar + binding check + bind-ticket redeem.
 */
class AccountManager(
    private val vault: SecretVault,
    private val identityProvider: () -> NativeIdentity,
    private val homeIdProvider: () -> String?,
    private val homeLabelProvider: () -> String?,
    private val scope: CoroutineScope,
    private val accountBaseUrl: String = "https://accounts.example/account",
    private val pdsBaseUrl: String = "https://pds.example",
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Starts from the vault cache so the last known account shows before any network call.
     */
    var snapshot by mutableStateOf<AccountSnapshot?>(loadCachedSnapshot()); private set
    var pdsUsage by mutableStateOf(PdsUsageState()); private set
    var oauthGoogleAvailable by mutableStateOf(true); private set
    var googleIosClientId by mutableStateOf<String?>(DEFAULT_GOOGLE_IOS_CLIENT_ID); private set
    var oauthGitHubAvailable by mutableStateOf(false); private set
    var androidRedeemEnabled by mutableStateOf(true); private set
    var busy by mutableStateOf(false); private set
    var cooldownSecs by mutableIntStateOf(0); private set
    var lastError by mutableStateOf<String?>(null)
    var statusBanner by mutableStateOf<String?>(null)

    private var cooldownJob: Job? = null
    private var pendingGooglePkce: PendingGooglePkce? = null
    private var pendingTicketRedeemCode: String? = null

    /**
     * Both a snapshot and a non-blank token are required. Either one alone counts as logged out.
     */
    val isLoggedIn: Boolean get() = snapshot != null && !vault.get(KEY_TOKEN).isNullOrBlank()

    /** Account plan if it is paid, else the PDS-reported plan, else "free". */
    val effectivePlan: String
        get() {
            val snap = snapshot
            // Any non-free account plan is normalized, so unknown plan names count as "pro".
            if (snap != null && snap.plan != "free") return normalizePlan(snap.plan)
            if (pdsUsage.plan.isNotBlank() && pdsUsage.plan != "free") return normalizePlan(pdsUsage.plan)
            return "free"
        }

    fun isCurrentHomeBound(): Boolean {
        val home = homeIdProvider() ?: return false
        return snapshot?.boundHomeIds?.contains(home) == true
    }

    val summarySubtitle: String
        get() {
            val used = formatBytes(pdsUsage.bytes)
            val quota = formatBytes(pdsUsage.quota)
            val snap = snapshot
            // The credits line is shown only when signed in and the limit is positive.
            if (isLoggedIn && snap != null && snap.aiCreditsLimit > 0) {
                return localizedText(
                    "AI credits: ${snap.aiUsedPct}% used (${snap.aiCreditsUsed} / ${snap.aiCreditsLimit}) \u00b7 Sync $used / $quota",
                    "AI \u5df2\u7528 ${snap.aiUsedPct}%\uff08${snap.aiCreditsUsed} / ${snap.aiCreditsLimit}\uff09\u00b7 \u540c\u6b65 $used / $quota",
                )
            }
            if (pdsUsage.plan != "free") {
                return localizedText(
                    "Sync $used / $quota \u00b7 ${formatExpiry(pdsUsage.planExp, false)}",
                    "\u540c\u6b65\u5df2\u7528 $used / $quota \u00b7 ${formatExpiry(pdsUsage.planExp, false)}",
                )
            }
            return localizedText(
                "Sign in for Belnenix Cloud credits \u00b7 Sync $used / $quota",
                "\u767b\u5f55\u5f00\u542f\u5185\u7f6e AI \u989d\u5ea6 \u00b7 \u540c\u6b65 $used / $quota",
            )
        }

    private fun loadCachedSnapshot(): AccountSnapshot? {
        val raw = vault.get(KEY_SNAPSHOT) ?: return null
        // A cached value that fails to decode is treated as no snapshot.
        return runCatching { json.decodeFromString(AccountSnapshot.serializer(), raw) }.getOrNull()
    }

    private fun saveSnapshot(next: AccountSnapshot?) {
        snapshot = next
        if (next != null) {
            vault.put(KEY_SNAPSHOT, json.encodeToString(AccountSnapshot.serializer(), next))
        } else {
            vault.remove(KEY_SNAPSHOT)
        }
    }

    /**
     * Fire-and-forget on the injected scope. Callers that need completion use refreshSuspend.
     */
    fun refresh() { scope.launch { refreshSuspend() } }

    suspend fun refreshSuspend() {
        lastError = null
        // Clears PDS figures on logout so a previous account's usage is not shown.
        if (!isLoggedIn) {
            pdsUsage = PdsUsageState()
            return
        }
        try {
            val resp = withContext(Dispatchers.IO) { get("$accountBaseUrl/api/snapshot") }
            if (resp.status == 200) {
                val snap = json.decodeFromString(AccountSnapshot.serializer(), resp.body)
                saveSnapshot(snap)
                startCooldown(resp.headers["Retry-After"])
                // A snapshot that reports 0 bytes or 0 quota keeps the previous PDS figures
                // instead of clearing them.
                pdsUsage = pdsUsage.copy(
                    bytes = snap.pdsBytes.takeIf { it > 0 } ?: pdsUsage.bytes,
                    quota = snap.pdsQuota.takeIf { it > 0 } ?: pdsUsage.quota,
                    plan = snap.plan,
                )
                return
            }
        } catch (_: Throwable) { /* fall through to PDS usage */ }
        refreshPdsUsage()
        lastError = "Account service unreachable"
    }

    private suspend fun refreshPdsUsage() {
        val token = vault.get(KEY_TOKEN) ?: return
        val resp = withContext(Dispatchers.IO) {
            get("$pdsBaseUrl/xrpc/ai.belnenix.pds.account.usage", bearer = token)
        }
        if (resp.status == 200) {
            val obj = json.parseToJsonElement(resp.body).jsonObject
            val plan = obj["plan"]?.jsonPrimitive?.contentOrNull ?: "free"
            pdsUsage = PdsUsageState(
                bytes = obj["bytes"]?.jsonPrimitive?.long ?: 0,
                quota = obj["quota"]?.jsonPrimitive?.long ?: 0,
                plan = plan,
                planExp = obj["planExp"]?.jsonPrimitive?.contentOrNull,
            )
            // Assigned directly rather than through saveSnapshot, so the cached copy in the vault
            // keeps its old plan.
            snapshot = snapshot?.copy(plan = plan)
            startCooldown(resp.headers["Retry-After"])
        }
    }

    private fun get(url: String, bearer: String? = null): HttpResponse {
        val req = Request.Builder().url(url).apply {
            if (bearer != null) addHeader("Authorization", "Bearer $bearer")
        }.build()
        // The body is read inside use, before the response is closed.
        http.newCall(req).execute().use { resp ->
            return HttpResponse(resp.code, resp.body?.string().orEmpty(), resp.headers)
        }
    }

    private fun startCooldown(retryAfterRaw: String?) {
        // Cancel first so two loops never decrement cooldownSecs at the same time.
        cooldownJob?.cancel()
        // Only the integer-seconds form of Retry-After starts a countdown, and 0 or negative
        // values become 1. A missing or non-numeric value, such as an HTTP-date, starts none.
        val secs = retryAfterRaw?.toIntOrNull()?.coerceAtLeast(1) ?: return
        cooldownSecs = secs
        cooldownJob = scope.launch {
            while (cooldownSecs > 0) { delay(1_000); cooldownSecs -= 1 }
        }
    }

    data class HttpResponse(val status: Int, val body: String, val headers: okhttp3.Headers)

    @Serializable
    data class AccountSnapshot(
        val uid: String? = null,
        val email: String? = null,
        val handle: String? = null,
        val plan: String = "free",
        val pdsBytes: Long = 0,
        val pdsQuota: Long = 0,
        val aiCreditsUsed: Int = 0,
        val aiCreditsLimit: Int = 0,
        val boundHomeIds: List<String> = emptyList(),
    )

    companion object {
        const val DEFAULT_GOOGLE_IOS_CLIENT_ID = "YOUR_GOOGLE_IOS_CLIENT_ID.apps.googleusercontent.com"
        private const val KEY_SNAPSHOT = "account_snapshot_v1"
        private const val KEY_TOKEN = "account_token_v1"

        /** DER header of a PKCS#8-wrapped 32-byte Ed25519 private key. */
        private val ED25519_PKCS8_PREFIX = byteArrayOf(48, 46, 2, 1, 0, 48, 5, 6, 3, 43, 101, 112, 4, 34, 4, 32)

        /** Finds an `RVX`-prefixed redeem code embedded in free text. */
        private val CODE_EMBED_RE =
            Regex("(?i)\\bRVX[\\s\\-]{0,3}[A-Z0-9]{3,8}(?:[\\s\\-]{1,3}[A-Z0-9]{3,8}){1,4}\\b")

        /**
         * The match ignores case. For example, "Free" gives "free", and any other value such as
         * "team" gives "pro".
         */
        fun normalizePlan(plan: String): String = when (plan.lowercase()) {
            "free", "pro" -> plan.lowercase()
            else -> "pro"
        }

        /**
         * Hashes the ASCII bytes of the input. The 32-byte digest encodes to 43 base64url
         * characters without padding, which is the form used for a PKCE S256 challenge.
         */
        internal fun sha256Base64Url(input: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            return base64UrlNoPad(md.digest(input.toByteArray(Charsets.US_ASCII)))
        }

        internal fun base64UrlNoPad(raw: ByteArray): String =
            Base64.encodeToString(raw, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        /**
         * Clipboard text wins over typed input whenever it is non-empty. The first embedded match
         * whose body is 7 to 20 characters wins, and its separators are dropped. For example,
         * "code: rvx-ab12 cd34" gives "RVX-AB12CD34".
         */
        internal fun extractCode(rawClipboard: String?, rawInput: String): String {
            val source = rawClipboard?.takeIf { it.isNotEmpty() } ?: rawInput
            if (source.isEmpty()) return ""
            CODE_EMBED_RE.findAll(source).forEach { match ->
                val raw = match.value
                var body = raw.replace(Regex("(?i)^RVX"), "").trim { it == ' ' || it == '-' }
                body = body.replace(Regex("[\\s\\-]+"), "").uppercase()
                if (body.length in 7..20) return "RVX-$body"
            }
            // Fallback for a whole-string code where the RVX prefix is optional, so "ab12-cd34"
            // also gives "RVX-AB12CD34".
            val trimmed = source.trim()
            val noPrefixRe = Regex("(?i)^(?:RVX[\\s\\-]?)?([A-Z0-9]{3,8}(?:[\\s\\-]{1,3}[A-Z0-9]{3,8}){1,4})$")
            val m = noPrefixRe.find(trimmed)
            if (m != null) {
                val body = m.groupValues[1].replace(Regex("[\\s\\-]+"), "").uppercase()
                if (body.length in 7..20) return "RVX-$body"
            }
            // Last resort returns the text with any leading RVX stripped, uppercased, and without
            // the "RVX-" prefix added back.
            return if (source.isNotEmpty()) {
                source.replace(Regex("(?i)^RVX\\s*[-]?\\s*"), "").trim().uppercase()
            } else ""
        }

        fun formatBytes(bytes: Long): String {
            // Zero and negative counts both display as "0 B".
            if (bytes <= 0) return formatBytesOneDecimal(0L)
            if (bytes < 1024) return "$bytes B"
            val kb = bytes / 1024.0
            if (kb < 1024) return "${kb.formatTenths()} KB"
            val mb = kb / 1024.0
            if (mb < 1024) return "${mb.formatTenths()} MB"
            val gb = mb / 1024.0
            if (gb < 1024) return "${gb.formatTenths()} GB"
            val tb = gb / 1024.0
            return "${tb.formatTenths()} TB"
        }

        internal fun formatBytesOneDecimal(n: Long): String {
            if (n < 1024) return "$n B"
            val kb = n / 1024.0
            if (kb < 1024) return "${kb.formatTenths()} KB"
            val mb = kb / 1024.0
            if (mb < 1024) return "${mb.formatTenths()} MB"
            val gb = mb / 1024.0
            if (gb < 1024) return "${gb.formatTenths()} GB"
            val tb = gb / 1024.0
            return "${tb.formatTenths()} TB"
        }

        /**
         * Rounds to one decimal and drops a trailing ".0". For example, 1536 bytes gives 1.5 ("1.5
         * KB"), and 2048 bytes gives 2 ("2 KB").
         */
        private fun Double.formatTenths(): String {
            val scaled = kotlin.math.round(this * 10.0) / 10.0
            val whole = scaled.toLong()
            val frac = kotlin.math.round(abs(scaled - whole) * 10).toLong() % 10
            return if (frac != 0L) "$whole.$frac" else "$whole"
        }

        internal fun clipboard(ctx: Context): ClipboardManager =
            ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    data class AccountUsage(
        val aiUsedPct: Int,
        val aiCreditsUsed: Int,
        val aiCreditsRemaining: Int,
    )

    data class PdsUsageState(
        val bytes: Long = 0,
        val quota: Long = 0,
        val plan: String = "",
        val planExp: String? = null,
    )
}
