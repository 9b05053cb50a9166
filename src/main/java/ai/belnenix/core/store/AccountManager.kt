/*
 * Keeps the app's signed-in account state and talks over OkHttp to the account service, the home's
 * data server and Google's token endpoint. Most public entry points launch a coroutine on the
 * injected scope, and every network call runs on the IO dispatcher. A successful account response
 * goes through parseAndApplyProfile into an AccountSnapshot, which is cached in the vault next to
 * the bearer token, while the Compose state fields are what the UI observes. Browser sign-in comes
 * in two halves: startGoogleSignIn or startGitHubSignIn stores pending state that
 * handleOAuthRedirect later consumes, so a start call must come first. Home binding and usage
 * requests are signed with the device's Ed25519 identity from identityProvider.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.NativeIdentity
import ai.belnenix.core.nativebridge.localizedText
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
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
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.round

/**
 * Account session + usage bar + binding check + bind-ticket redeem.
 *
 * Client of the account service: sign-in by email one-time code, profile refresh and home
 * binding.
 *
 * The bearer token lives in the shared [SecretVault] ("account_token_v1"). Non-2xx account
 * responses set [lastError]/[statusBanner] so the UI can show a message.
 *
 * The account service, the data server and Google's token endpoint are the given addresses unless
 * the system properties `belnenix.account.url`, `belnenix.pds.url` and `belnenix.google.token.url`
 * name others.
 */
class AccountManager(
    private val vault: SecretVault,
    private val identityProvider: () -> NativeIdentity,
    private val homeIdProvider: () -> String?,
    private val homeLabelProvider: () -> String?,
    private val scope: CoroutineScope,
    private val accountBaseUrl: String = System.getProperty(ACCOUNT_URL_PROPERTY, "https://accounts.example/account"),
    private val pdsBaseUrl: String = System.getProperty(PDS_URL_PROPERTY, "https://pds.example"),
    private val googleTokenUrl: String = System.getProperty(GOOGLE_TOKEN_URL_PROPERTY, "https://oauth2.googleapis.com/token"),
) {
    /**
     * ignoreUnknownKeys lets responses and cached JSON carry extra fields without failing a
     * decode. encodeDefaults writes every AccountSnapshot field into the cached copy, even fields
     * still at their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * One client serves every request in this class. A connect taking over 15 seconds, or a gap
     * between reads over 18 seconds, throws, and the caller's runCatching turns that into a
     * network error message.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Starts from the vault copy, so the profile shows offline before refreshSuspend checks the
     * token. It depends on json being declared above: property initializers run in order, and
     * loadCachedSnapshot would find json uninitialized if the two swapped places.
     */
    var snapshot by mutableStateOf<AccountSnapshot?>(loadCachedSnapshot()); private set
    /**
     * Replaced only by a successful fetchPdsUsage result; a failed fetch keeps the previous value
     * on screen.
     */
    var pdsUsage by mutableStateOf(PdsUsageState()); private set
    /**
     * The capability flags keep these starting values until a 2xx /healthz answer in
     * refreshSuspend overwrites them.
     */
    var oauthGoogleAvailable by mutableStateOf(true); private set
    /**
     * startGoogleSignIn reads this as the OAuth client id and derives the redirect scheme from it;
     * refreshSuspend replaces it only with a non-blank value.
     */
    var googleIosClientId by mutableStateOf(DEFAULT_GOOGLE_IOS_CLIENT_ID); private set
    var oauthGitHubAvailable by mutableStateOf(false); private set
    var androidRedeemEnabled by mutableStateOf(true); private set
    /**
     * Set around the user-triggered requests (code send and verify, redirect handling, redeem,
     * delete); refresh and binding leave it alone. Each flow clears it before looking at the
     * result.
     */
    var busy by mutableStateOf(false); private set
    /**
     * Seconds left before sendOtp's server-given wait runs out; startCooldown counts it down.
     */
    var cooldownSecs by mutableIntStateOf(0); private set
    /**
     * Publicly writable so the UI can dismiss it; error paths set it, new flows and clearLocal
     * reset it to null.
     */
    var lastError by mutableStateOf<String?>(null)
    var statusBanner by mutableStateOf<String?>(null)

    /**
     * Kept so a new cooldown can cancel the running countdown instead of two loops decrementing
     * the same counter.
     */
    private var cooldownJob: Job? = null
    /** PKCE state for a pending Google OAuth round trip. */
    private var pendingGooglePkce: PendingGooglePkce? = null
    /**
     * Normalized redeem code set when GitHub sign-in starts, sent along with the next ticket
     * exchange; consumed once used.
     */
    private var pendingTicketRedeemCode: String? = null

    /**
     * Both parts are required because the cached snapshot and the token are stored under separate
     * keys and can fall out of step; a blank token counts as signed out.
     */
    val isLoggedIn: Boolean get() = snapshot != null && !vault.get(KEY_TOKEN).isNullOrBlank()

    /** Account plan if it is paid, else the PDS-reported plan, else "free". */
    val effectivePlan: String
        get() {
            val snap = snapshot
            // Any non-free account plan is normalized, so an unknown plan name counts as "free".
            if (snap != null && snap.plan != "free") return normalizePlan(snap.plan)
            // Reached when no paid account plan is known, for example while signed out; a PDS plan
            // of "MAX" yields "max".
            if (pdsUsage.plan.isNotBlank() && pdsUsage.plan != "free") return normalizePlan(pdsUsage.plan)
            return "free"
        }

    /**
     * False when there is no home id, no snapshot, or the id is absent from boundHomeIds.
     */
    fun isCurrentHomeBound(): Boolean {
        val home = homeIdProvider() ?: return false
        return snapshot?.boundHomeIds?.contains(home) == true
    }

    /**
     * Chooses one of three lines, each ending with synced bytes over quota: AI credits when signed
     * in with a positive limit, else sync usage with expiry for a paid PDS plan, else a sign-in
     * prompt. Example: limit 1500, used 300, used_pct 20 gives "AI credits: 20% used (300 / 1500)
     * · Sync …".
     */
    val summarySubtitle: String
        get() {
            val used = formatBytes(pdsUsage.bytes)
            val quota = formatBytes(pdsUsage.quota)
            val snap = snapshot
            // The percentage is shown as received in ai_quota.used_pct, not recomputed from the
            // two counts.
            if (isLoggedIn && snap != null && snap.aiCreditsLimit > 0) {
                return localizedText(
                    "AI credits: ${snap.aiUsedPct}% used (${snap.aiCreditsUsed} / ${snap.aiCreditsLimit}) \u00b7 Sync $used / $quota",
                    "AI \u5df2\u7528 ${snap.aiUsedPct}%\uff08${snap.aiCreditsUsed} / ${snap.aiCreditsLimit}\uff09\u00b7 \u540c\u6b65 $used / $quota",
                )
            }
            // A blank plan counts as free, as in effectivePlan.
            if (pdsUsage.plan.isNotBlank() && pdsUsage.plan != "free") {
                // formatExpiry gets lifetime = false here, so "Long-term access" appears only for
                // a missing, non-positive or more-than-twenty-years-away expiry.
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

    /**
     * Cached JSON that no longer decodes is treated as no cached session instead of failing
     * construction.
     */
    private fun loadCachedSnapshot(): AccountSnapshot? {
        val raw = vault.get(KEY_SNAPSHOT) ?: return null
        return runCatching { json.decodeFromString(AccountSnapshot.serializer(), raw) }.getOrNull()
    }

    /**
     * Keeps the observable state and the vault copy in step; null removes the cached entry so a
     * restart also comes up signed out.
     */
    private fun saveSnapshot(next: AccountSnapshot?) {
        snapshot = next
        if (next != null) {
            vault.put(KEY_SNAPSHOT, json.encodeToString(AccountSnapshot.serializer(), next))
        } else {
            vault.remove(KEY_SNAPSHOT)
        }
    }

    /**
     * Fire-and-forget: callers cannot wait for it; refreshSuspend is the awaitable form.
     */
    fun refresh() { scope.launch { refreshSuspend() } }

    // ── Lifecycle ─────────────────────────────────────────────────────────
    /**
     * Refreshes the capability flags from `/healthz` and the PDS usage, then validates the
     * stored token against `/v1/me` and applies the profile. A missing token leaves the app
     * signed out; a 401 clears the local session.
     */
    suspend fun refreshSuspend() {
        // OAuth availability + the Android redeem kill-switch are account-hosted capability
        // flags, not secrets.
        run {
            // A failed request leaves the flags untouched.
            val (code, json) = try {
                // A thrown network error is treated like no answer: return@run skips only this
                // block, and the usage fetch and token check below still run.
                requestJson("GET", "$accountBaseUrl/healthz")
            } catch (_: Throwable) {
                null
            } ?: return@run
            // A non-2xx health answer also leaves every flag as it was. Inside this block json is
            // the parsed response object, shadowing the serializer field.
            if (code in 200..299) {
                // A missing or non-boolean key leaves redeeming enabled.
                val redeemEnabled = json["android_redeem_enabled"]?.jsonPrimitive?.booleanOrNull ?: true
                androidRedeemEnabled = redeemEnabled
                // oauth may be absent; every lookup below is null-safe and falls back to its
                // default.
                val oauth = json["oauth"]?.jsonObject
                oauth?.get("google_ios_client_id")?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                    ?.let { googleIosClientId = it }
                // A missing google key counts as enabled, while a missing github key below counts
                // as disabled.
                val googleEnabled = oauth?.get("google")?.jsonPrimitive?.booleanOrNull ?: true
                // Require an actually-registered client.
                oauthGoogleAvailable = googleEnabled && googleIosClientId.isNotBlank()
                // Unlike Google, GitHub needs no client id here because its flow starts at the
                // account service.
                oauthGitHubAvailable = oauth?.get("github")?.jsonPrimitive?.booleanOrNull ?: false
            }
        }

        // Fetched even while signed out.
        fetchPdsUsage()?.let { pdsUsage = it }

        // 1. Anything stored?
        val stored = vault.get(KEY_TOKEN) ?: return

        // 2. Validate.
        val (code, json) = try {
            // Any network failure aborts the refresh and keeps the cached snapshot and token, so a
            // bad connection does not sign the user out.
            requestJson("GET", "$accountBaseUrl/v1/me", stored)
        } catch (_: Throwable) {
            null
        } ?: return
        // Only 401 ends the session locally. Other error codes return with the cached state
        // untouched.
        if (code == 401) {
            clearLocal()
            return
        }
        if (code !in 200..299) return

        // A body without a "user" object leaves the snapshot unchanged; the bind check below then
        // uses whatever snapshot was cached.
        parseAndApplyProfile(json)

        // Silently bind the current home on a paid plan if it is not bound yet.
        val currentHome = homeIdProvider()
        // Example: plan "pro" and a 32-character home id not yet in boundHomeIds trigger a silent
        // bind. A free plan, a missing id or an id of any other length skips it, and silent bind
        // errors never reach lastError.
        snapshot?.let { snap ->
            if (currentHome != null &&
                currentHome.length == 32 &&
                snap.plan != "free" &&
                currentHome !in snap.boundHomeIds
            ) {
                bindCurrentHomeSuspend(true)
            }
        }

        // PDS usage again, now with the account session applied.
        fetchPdsUsage()?.let { pdsUsage = it }
    }

    /**
     * Sends a login code by email and starts the resend cooldown on success; onSent runs only
     * after a 2xx answer.
     */
    fun sendOtp(email: String, onSent: () -> Unit = {}) {
        val cleaned = email.trim()
        // Only a coarse shape check: "a@b" fails for lack of a dot, "a.b@c" passes.
        if (!cleaned.contains("@") || !cleaned.contains(".")) {
            lastError = localizedText("Enter a valid email address", "请输入有效的邮箱地址")
            return
        }
        lastError = null
        statusBanner = null
        scope.launch {
            busy = true
            val result = runCatching {
                requestJson("POST", "$accountBaseUrl/v1/auth/email/send", body = buildJsonObject {
                    put("email", cleaned)
                    put("purpose", "login")
                })
            }
            // busy is cleared before the result is inspected, so success and failure both leave it
            // false.
            busy = false
            result.onSuccess { (code, json) ->
                if (code in 200..299) {
                    // The server sets the wait; a missing or non-integer value gives 60 seconds.
                    val cooldown = json["cooldown_secs"]?.jsonPrimitive?.intOrNull ?: 60
                    startCooldown(cooldown)
                    statusBanner = localizedText("Code sent to $cleaned", "验证码已发往 $cleaned")
                    onSent()
                } else {
                    // A server message takes priority over the generic text.
                    lastError = json["message"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText("Could not send the code", "发送没有成功")
                }
            }.onFailure {
                // Any exception from the request, such as a timeout or DNS failure, ends here.
                lastError = localizedText("Check your connection and try again", "访问不了账户服务，请检查网络")
            }
        }
    }

    /** Verify email OTP (then auto-activate an optional redeem code in the same flow). */
    fun verifyOtpLogin(email: String, code: String, redeemCode: String?, onSuccess: () -> Unit) {
        lastError = null
        statusBanner = null
        // A code that extractRedeemCode rejects becomes null and is dropped without an error;
        // sign-in proceeds without it.
        val normRedeem = redeemCode?.let { extractRedeemCode(it) }
        scope.launch {
            busy = true
            val result = runCatching {
                requestJson("POST", "$accountBaseUrl/v1/auth/email/verify", body = buildJsonObject {
                    put("email", email.trim())
                    put("code", code.trim())
                    put("platform", "android")
                    // Build.MODEL is sent as the device name; the fallback covers a null model.
                    put("device_name", Build.MODEL ?: "Android")
                    if (!normRedeem.isNullOrBlank()) put("redeem_code", normRedeem)
                })
            }
            busy = false
            result.onFailure {
                lastError = localizedText("Check your connection and try signing in again", "登录时遇到网络异常")
            }
            result.onSuccess { (status, obj) ->
                if (status !in 200..299) {
                    lastError = obj["message"]?.jsonPrimitive?.contentOrNull ?: localizedText("Could not verify the code", "验证没有成功")
                    return@onSuccess
                }
                // The "activated" wording depends only on a valid code having been sent, not on
                // any field of the response.
                val banner = if (normRedeem != null) localizedText("Signed in and activated your plan", "已登录并激活兑换权益")
                else localizedText("Signed in to Belnenix", "已登录 Belnenix 账号")
                // onSuccess runs only after finishAuthObject has stored the token, applied the
                // profile, tried the bind and refreshed usage.
                finishAuthObject(obj, banner)
                onSuccess()
            }
        }
    }

    /**
     * Opens Google's consent page in the browser using PKCE; the result arrives later through
     * handleOAuthRedirect.
     */
    fun startGoogleSignIn(context: Context, redeemCode: String? = null, linking: Boolean = false) {
        val clientId = googleIosClientId.trim()
        // Trimmed first, so a whitespace-only id counts as missing.
        if (clientId.isEmpty()) {
            lastError = localizedText("Google sign-in is unavailable", "当前尚未配置 Google 登录")
            return
        }
        lastError = null
        statusBanner = null

        // PKCE
        val verifierBytes = ByteArray(48)
        // 48 random bytes encode to a 64-character base64url verifier without padding.
        SecureRandom().nextBytes(verifierBytes)
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes)
        // The challenge is base64url of SHA-256 over the verifier, 32 bytes giving 43 characters,
        // matching code_challenge_method S256 below.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        // redirect_uri uses the reversed client id as a custom scheme
        val redirectUri = clientId.split(".").reversed().joinToString(".") + ":/oauth2redirect"

        val normRedeem = redeemCode?.let { extractRedeemCode(it) }
        // Overwrites any earlier pending flow; handleGoogleRedirect must send back exactly this
        // redirect_uri and verifier. Example: client id "123.apps.googleusercontent.com" gives
        // redirect "com.googleusercontent.apps.123:/oauth2redirect", whose scheme
        // handleOAuthRedirect routes to the Google path.
        pendingGooglePkce = PendingGooglePkce(clientId, redirectUri, verifier, normRedeem, linking)

        // The authorization request goes straight to Google, not through the account service.
        val auth = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        // FLAG_ACTIVITY_NEW_TASK allows a non-Activity context. If no activity can open the URI,
        // the error is shown but the pending PKCE state stays set.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, auth).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            lastError = localizedText("Could not open Google sign-in in your browser", "无法打开系统浏览器进行 Google 授权")
        }
    }

    fun startGitHubSignIn(context: Context, redeemCode: String? = null, linking: Boolean = false) {
        lastError = null
        statusBanner = null
        // Overwritten on every start; null when no code was given or it failed extraction.
        pendingTicketRedeemCode = redeemCode?.let { extractRedeemCode(it) }

        val base = Uri.parse("$accountBaseUrl/v1/auth/github/start").buildUpon()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("device_name", Build.MODEL ?: "Android")
            .appendQueryParameter("redirect_uri", "belnenix://auth/callback")

        // Linking with no stored token falls through to a plain sign-in URL.
        if (linking) {
            val token = vault.get(KEY_TOKEN)?.takeIf { it.isNotBlank() }
            if (token != null) {
                base.appendQueryParameter("link_token", token)
            }
        }
        val authorizeUrl = base.build()
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, authorizeUrl).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            lastError = localizedText("Could not open GitHub sign-in in your browser", "无法打开系统浏览器进行 GitHub 授权")
        }
    }

    /**
     * Handles the `belnenix://auth?ticket=` redirect by exchanging the one-time ticket
     * with the account service and signing the user in; for the Google redirect
     * (`com.googleusercontent.apps.*` scheme, `?code=…`) it exchanges the
     * authorization code with Google first.
     */
    fun handleOAuthRedirect(uri: Uri) {
        // The Google redirect scheme is checked first because it is never "belnenix".
        if (uri.scheme?.startsWith("com.googleusercontent.apps.") == true) {
            handleGoogleRedirect(uri)
            return
        }
        if (uri.scheme != "belnenix" || uri.host != "auth") return
        val ticket =
            uri.getQueryParameter("ticket")?.takeIf { it.isNotBlank() } ?: return
        // Taken and cleared before launching, so a repeated redirect cannot resend the code; it is
        // dropped even if the exchange fails.
        val phoneRedeemCode = pendingTicketRedeemCode
        pendingTicketRedeemCode = null
        scope.launch {
            busy = true
            val result = runCatching {
                val payload = buildJsonObject {
                    put("ticket", ticket)
                    if (!phoneRedeemCode.isNullOrBlank()) put("redeem_code", phoneRedeemCode)
                }
                requestJson("POST", "$accountBaseUrl/v1/auth/oauth/exchange", null, payload)
            }
            busy = false
            // Null only when the request threw; an HTTP error still yields a pair.
            val redeem = result.getOrNull()
            if (redeem == null) {
                lastError =
                    localizedText(
                        "Check your connection and try again",
                        "兑换登录票据时遇到网络问题",
                    )
                return@launch
            }
            if (redeem.first !in 200..299) {
                lastError =
                    redeem.second["message"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText(
                            "This sign-in link has expired. Try again.",
                            "授权票据已过期，请重试",
                        )
                return@launch
            }
            val obj = redeem.second
            // With linked_only the banner reports a link. finishAuthObject still runs, and it
            // keeps the existing token when the body carries none.
            val linkedOnly = obj["linked_only"]?.jsonPrimitive?.booleanOrNull == true
            finishAuthObject(
                obj,
                if (linkedOnly) {
                    localizedText(
                        "GitHub account linked",
                        "已关联 GitHub 账号",
                    )
                } else {
                    localizedText(
                        "Signed in with GitHub",
                        "已通过 GitHub 登录",
                    )
                },
            )
        }
    }

    /**
     * Completes a Google redirect, else ignores.
     * Exchanges the authorization code with Google, then either signs the user
     * in (POST /v1/auth/google, finishAuthObject path) or, when
     * [PendingGooglePkce.linking] is set and the user is signed in, attaches the
     * Google account to the current user (POST /v1/me/oauth/google, parse+profile path).
     */
    private fun handleGoogleRedirect(uri: Uri) {
        // Without a pending flow (app restarted, or the redirect already handled) the redirect is
        // ignored. It is cleared at once so one authorization code is exchanged at most once.
        val pkce =
            pendingGooglePkce ?: return
        pendingGooglePkce = null
        val code = uri.getQueryParameter("code")
        if (code.isNullOrBlank()) {
            // An access_denied error gets no message; any other missing-code case does.
            if (uri.getQueryParameter("error") != "access_denied") {
                lastError =
                    localizedText(
                        "Google sign-in did not complete",
                        "Google 授权未能完成",
                    )
            }
            return
        }
        scope.launch {
            busy = true
            // An exception and a null or blank id token both end in the same "expired" message.
            val idToken = runCatching { exchangeGoogleCode(code, pkce) }.getOrNull()
            if (idToken.isNullOrBlank()) {
                busy = false
                lastError =
                    localizedText(
                        "Google sign-in expired. Try again.",
                        "Google 授权令牌交换没有成功，请重试",
                    )
                return@launch
            }
            // A link request made while signed out falls back to an ordinary Google sign-in.
            if (!pkce.linking || !isLoggedIn) {
                // Sign in with the Google id token.
                val result = runCatching {
                    requestJson(
                        "POST",
                        "$accountBaseUrl/v1/auth/google",
                        null,
                        buildJsonObject {
                            put("id_token", idToken)
                            put("platform", "android")
                            put("device_name", Build.MODEL ?: "Android")
                            // optional redeem code rides the same Google round trip
                            pkce.redeemCode?.let { if (it.isNotBlank()) put("redeem_code", it) }
                        },
                    )
                }
                busy = false
                val outcome = result.getOrNull()
                if (outcome == null) {
                    lastError =
                        localizedText(
                            "Check your connection and try signing in again",
                            "Google 登录时遇到网络问题",
                        )
                    return@launch
                }
                if (outcome.first !in 200..299) {
                    val obj = outcome.second
                    // Prefer the server's message over the generic copy when it exists.
                    lastError =
                        obj["message"]?.jsonPrimitive?.contentOrNull
                            ?: localizedText(
                                "Google sign-in could not be verified",
                                "Google 登录校验未通过",
                            )
                    return@launch
                }
                // As with email sign-in, the wording depends on a redeem code having been sent,
                // not on the response.
                val activated = pkce.redeemCode != null
                finishAuthObject(
                    outcome.second,
                    if (activated) {
                        localizedText(
                            "Signed in with Google and activated your plan",
                            "已通过 Google 登录并激活兑换权益",
                        )
                    } else {
                        localizedText(
                            "Signed in with Google",
                            "已通过 Google 登录",
                        )
                    },
                )
            } else {
                // Linking mode: attach the Google identity to the signed-in account
                // and apply the returned profile.
                val token = vault.get(KEY_TOKEN) ?: ""
                // If the stored token is missing, the empty string makes requestJson send no
                // Authorization header.
                val result = runCatching {
                    requestJson(
                        "POST",
                        "$accountBaseUrl/v1/me/oauth/google",
                        token,
                        buildJsonObject { put("id_token", idToken) },
                    )
                }
                busy = false
                val outcome = result.getOrNull()
                if (outcome == null) {
                    lastError =
                        localizedText(
                            "Check your connection and try linking Google again",
                            "关联 Google 账号时遇到网络异常",
                        )
                    return@launch
                }
                if (outcome.first !in 200..299) {
                    lastError =
                        outcome.second["message"]?.jsonPrimitive?.contentOrNull
                            ?: localizedText(
                                "Could not link your Google account",
                                "关联 Google 账号没有成功",
                            )
                    return@launch
                }
                // The link response is only parsed as a profile. Unlike sign-in, the token, home
                // binding and usage are left as they were.
                parseAndApplyProfile(outcome.second)
                statusBanner =
                    localizedText(
                        "Google account linked",
                        "已关联 Google 账号",
                    )
            }
        }
    }

    /**
     * The order matters. The token must be in the vault and the snapshot with its userId applied
     * before bindCurrentHomeSuspend runs, since it returns early without either. A blank or
     * missing token in the body keeps the stored one.
     */
    private suspend fun finishAuthObject(obj: JsonObject, banner: String) {
        val token = obj["token"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (token.isNotBlank()) {
            vault.put(KEY_TOKEN, token)
        }
        parseAndApplyProfile(obj)
        bindCurrentHomeSuspend(silent = true)
        fetchPdsUsage()?.let { pdsUsage = it }
        statusBanner = banner
    }

    /** Completes the Google PKCE flow: exchanges a code for an `id_token`. */
    private suspend fun exchangeGoogleCode(code: String, pkce: PendingGooglePkce): String? {
        // Network exceptions propagate to handleGoogleRedirect's runCatching. A non-2xx answer, an
        // empty or unparsable body, or a missing id_token gives null.
        return withContext(Dispatchers.IO) {
            val body = FormBody.Builder()
                .add("code", code)
                .add("client_id", pkce.clientId)
                .add("redirect_uri", pkce.redirectUri)
                .add("grant_type", "authorization_code")
                .add("code_verifier", pkce.verifier)
                .build()
            val request = Request.Builder().url(googleTokenUrl).post(body).build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val text = response.body?.string() ?: return@withContext null
                runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                    ?.get("id_token")?.jsonPrimitive?.contentOrNull
            }
        }
    }

    /**
     * Redeems a code for the signed-in user and, when possible, binds the current home in the same
     * request.
     */
    fun redeemCode(rawCode: String, onSuccess: () -> Unit = {}) {
        val code = extractRedeemCode(rawCode) ?: run {
            lastError =
                localizedText(
                    "Enter a code like RVX-XXXX-XXXX-XXXX",
                    "请输入形如 RVX-XXXX-XXXX-XXXX 的兑换码",
                )
            return
        }
        // Reads the same vault key as KEY_TOKEN.
        val token = vault.get("account_token_v1")
        val userId = snapshot?.userId
        // A blank userId counts as signed out here, even if a token exists.
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            lastError =
                localizedText(
                    "Sign in to redeem a code",
                    "请先登录账号，再兑换扩容码",
                )
            return
        }
        lastError = null
        statusBanner = null
        scope.launch {
            busy = true
            // The bind proof rides along only for a 32-character home id. If signing fails,
            // bindHome is null and the code is redeemed without binding.
            val homeId = homeIdProvider()?.takeIf { it.length == 32 }
            val bindHome = if (homeId != null) buildBindPayload(userId, homeId) else null
            val result = runCatching {
                val url = "$accountBaseUrl/v1/codes/redeem"
                val payload = buildJsonObject {
                    put("code", code)
                    if (bindHome != null) put("bind_home", bindHome)
                }
                requestJson("POST", url, token, payload)
            }
            busy = false
            // getOrElse handles only thrown errors; HTTP errors are checked next.
            val (status, obj) = result.getOrElse {
                lastError =
                    localizedText(
                        "Check your connection and try redeeming again",
                        "核销兑换码时遇到网络问题",
                    )
                return@launch
            }
            if (status !in 200..299) {
                lastError =
                    obj["message"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText(
                            "Could not redeem the code",
                            "兑换没有成功",
                        )
                return@launch
            }
            // The redeem response is applied as a profile, so a new plan shows at once.
            parseAndApplyProfile(obj)
            fetchPdsUsage()?.let { pdsUsage = it }
            val redeemed = obj["redeemed"]?.jsonObject
            val planName1 = redeemed?.get("plan")?.jsonPrimitive?.contentOrNull?.lowercase()
            // Example: redeemed {"plan":"credits","bonus_credits":500} gives "Added +500 Cloud AI
            // credits", and a missing bonus shows +0. Any other plan names the refreshed
            // snapshot's plan, or "Pro" without a snapshot.
            val banner = if (planName1 == "credits") {
                val bonus = redeemed?.get("bonus_credits")?.jsonPrimitive?.intOrNull ?: 0
                localizedText(
                    "Code redeemed · Added +$bonus Cloud AI credits",
                    "兑换成功，已充入 +$bonus 点内置 AI 积分",
                )
            } else {
                localizedText(
                    "Code redeemed · ${snapshot?.planName ?: "Pro"} is active",
                    "兑换成功，当前方案已升级为 ${snapshot?.planName ?: "Pro"}",
                )
            }
            statusBanner = banner
            onSuccess()
        }
    }

    /**
     * User-triggered binding: unlike the silent form, a server rejection is shown in lastError.
     */
    fun bindCurrentHome() {
        scope.launch { bindCurrentHomeSuspend(silent = false) }
    }

    private suspend fun bindCurrentHomeSuspend(silent: Boolean) {
        // Returns quietly without a token, a snapshot userId, a 32-character home id or a signed
        // payload.
        val token = vault.get(KEY_TOKEN) ?: return
        val userId = snapshot?.userId ?: return
        // Only a 32-character home id is bound.
        val homeId = homeIdProvider()?.takeIf { it.length == 32 } ?: return
        val bind = buildBindPayload(userId, homeId) ?: return
        val result = runCatching {
            val url = "$accountBaseUrl/v1/homes/bind"
            requestJson("POST", url, token, bind)
        }
        // A network failure returns quietly even when not silent.
        val (status, obj) = result.getOrElse { return }
        if (status !in 200..299) {
            if (!silent) {
                // A response without a message sets lastError to null, clearing any earlier error.
                lastError = obj["message"]?.jsonPrimitive?.contentOrNull
            }
            return
        }
        // The bind response carries the updated profile, including boundHomeIds.
        parseAndApplyProfile(obj)
        fetchPdsUsage()?.let { pdsUsage = it }
    }

    /**
     * Local state is cleared before the server call, so the UI signs out at once, even offline;
     * the server's answer and any failure are ignored.
     */
    fun logout() {
        val tok = vault.get(KEY_TOKEN)
        clearLocal()
        if (!tok.isNullOrBlank()) {
            scope.launch { runCatching { requestJson("POST", "$accountBaseUrl/v1/auth/logout", tok) } }
        }
    }

    /**
     * Account deletion. POSTs {confirm:"DELETE"}; on success, wipes all
     * local state, refreshes the PDS usage and calls [onDeleted].
     */
    fun deleteAccount(onDeleted: () -> Unit = {}) {
        // Without a stored token nothing happens and no error is shown.
        val tok = vault.get(KEY_TOKEN) ?: return
        scope.launch {
            busy = true
            val result = runCatching {
                requestJson(
                    "POST",
                    "$accountBaseUrl/v1/account/delete",
                    tok,
                    buildJsonObject { put("confirm", "DELETE") },
                )
            }
            busy = false
            result.onFailure {
                lastError = localizedText("Could not reach the account service", "访问不了账户服务")
            }.onSuccess { (status, json) ->
                if (status !in 200..299) {
                    lastError = json["message"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText("Could not delete the account", "注销没有成功")
                } else {
                    // Only a 2xx answer wipes local state; usage is then fetched again and
                    // onDeleted runs last.
                    clearLocal()
                    fetchPdsUsage()?.let { pdsUsage = it }
                    onDeleted()
                }
            }
        }
    }

    /**
     * Removes the token and the cached snapshot and clears both messages, so no stale banner or
     * error survives sign-out.
     */
    private fun clearLocal() {
        vault.remove(KEY_TOKEN)
        saveSnapshot(null)
        statusBanner = null
        lastError = null
    }

    /**
     * Builds a full snapshot from an account response, saves it and publishes it. Without a "user"
     * object nothing changes; other missing sections fall back to defaults.
     */
    private fun parseAndApplyProfile(obj: JsonObject) {
        val user = obj["user"]?.jsonObject ?: return
        val sub = obj["subscription"]?.jsonObject
        val ai = obj["ai_quota"]?.jsonObject

        // A missing or non-array homes value gives an empty list, and entries without home_id are
        // dropped; auth_methods works the same way with kind.
        val homes = (obj["homes"] as? JsonArray)?.mapNotNull {
            it.jsonObject["home_id"]?.jsonPrimitive?.contentOrNull
        } ?: emptyList()

        val authMethods = (obj["auth_methods"] as? JsonArray)?.mapNotNull {
            it.jsonObject["kind"]?.jsonPrimitive?.contentOrNull
        } ?: emptyList()

        // A missing subscription or plan means "free", and unknown names normalize to "free".
        val plan = sub?.get("plan")?.jsonPrimitive?.contentOrNull ?: "free"
        val normalized = normalizePlan(plan)
        // Example: subscription plan "PRO" with no ai_quota and no ai_credits gives a credit limit
        // of 1500.
        val creditsLimitFallback = when (normalized) {
            "max" -> 8000
            "pro" -> 1500
            else -> 100
        }
        // The quota fallbacks equal AccountSnapshot's own defaults (256L shl 20 and 128L shl 20).
        // A missing id becomes an empty userId, which redeemCode treats as signed out.
        val snap = AccountSnapshot(
            email = user["email"]?.jsonPrimitive?.contentOrNull,
            displayName = user["display_name"]?.jsonPrimitive?.contentOrNull
                ?: localizedText("Belnenix user", "Belnenix 用户"),
            avatarUrl = user["avatar_url"]?.jsonPrimitive?.contentOrNull,
            userId = user["id"]?.jsonPrimitive?.contentOrNull ?: "",
            plan = normalized,
            planName = planTitle(normalized),
            quota = sub?.get("quota")?.jsonPrimitive?.longOrNull ?: 268_435_456L,
            mediaQuota = sub?.get("media_quota")?.jsonPrimitive?.longOrNull ?: 134_217_728L,
            // Prefer ai_quota; fall back to the subscription's ai_credits,
            // then to the plan's default limit.
            aiCreditsUsed = ai?.get("credits_used")?.jsonPrimitive?.intOrNull ?: 0,
            aiCreditsLimit = ai?.get("credits_limit")?.jsonPrimitive?.intOrNull
                ?: sub?.get("ai_credits")?.jsonPrimitive?.intOrNull
                ?: creditsLimitFallback,
            aiUsedPct = ai?.get("used_pct")?.jsonPrimitive?.intOrNull ?: 0,
            aiResetAt = ai?.get("reset_at")?.jsonPrimitive?.longOrNull,
            exp = sub?.get("exp")?.jsonPrimitive?.longOrNull,
            lifetime = sub?.get("lifetime")?.jsonPrimitive?.booleanOrNull ?: false,
            boundHomeIds = homes,
            authProviders = authMethods,
        )
        saveSnapshot(snap)
    }

    /**
     * Cancels any running countdown first. From 60 the loop ticks once per second and stops at 0;
     * coerceAtLeast keeps the counter from going negative.
     */
    private fun startCooldown(secs: Int) {
        cooldownJob?.cancel()
        cooldownSecs = secs
        cooldownJob = scope.launch {
            while (cooldownSecs > 0) {
                delay(1000)
                cooldownSecs = (cooldownSecs - 1).coerceAtLeast(0)
            }
        }
    }

    /** A JSON request, returning `(status, parsedBody)`. */
    private suspend fun requestJson(method: String, url: String, token: String? = null, body: JsonObject? = null): Pair<Int, JsonObject> = withContext(Dispatchers.IO) {
        // x-belnenix-lang carries "en" or "zh-CN" as localizedText picks, telling the server the
        // UI language.
        val builder = Request.Builder()
            .url(url)
            .header("x-belnenix-lang", localizedText("en", "zh-CN"))
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        val jsonMedia = "application/json; charset=utf-8".toMediaType()
        // GET never carries a body. Methods other than GET and DELETE send "{}" when body is null.
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> if (body != null) builder.delete(body.toString().toRequestBody(jsonMedia)) else builder.delete()
            else -> builder.method(method, (body?.toString() ?: "{}").toRequestBody(jsonMedia))
        }
        // The status is returned for every code. An empty, unparsable or non-object body becomes
        // an empty JsonObject, so lookups such as ["message"] yield null, while exceptions from
        // execute propagate.
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string()
            response.code to (runCatching { json.parseToJsonElement(text ?: "").jsonObject }.getOrNull()
                ?: JsonObject(emptyMap()))
        }
    }

    private suspend fun fetchPdsUsage(): PdsUsageState? = withContext(Dispatchers.IO) {
        // Usage is per home: without a 32-character home id there is nothing to ask for. The
        // signed path must match the requested path exactly.
        val homeId = homeIdProvider()?.takeIf { it.length == 32 } ?: return@withContext null
        val id = identityProvider()
        val path = "/homes/$homeId/usage"
        val ts = System.currentTimeMillis()
        // A GET has no body, so the signature covers the hash of zero bytes.
        val auth = signPdsHeader(id, "GET", path, ByteArray(0), ts) ?: return@withContext null
        val req = Request.Builder()
            .url(pdsBaseUrl.trimEnd('/') + path)
            .header("Authorization", auth)
            .get()
            .build()
        runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                resp.body?.string()?.let { json.decodeFromString<PdsUsageState>(it) }
            }
        }.getOrNull()
    }

    /**
     * Signs a proof that this device claims the home for userId: four newline-separated lines
     * (tag, user, home, millisecond timestamp). Returns null when signing fails.
     */
    private fun buildBindPayload(userId: String, homeId: String): JsonObject? {
        val id = identityProvider()
        val ts = System.currentTimeMillis()
        val msg = "belnenix-account-bind-v1\n$userId\n$homeId\n$ts".toByteArray(Charsets.UTF_8)
        val sig = signEd25519B64Url(id.edSeedB64, msg) ?: return null
        return buildJsonObject {
            put("home_id", homeId)
            put("device_id", id.deviceId)
            put("device_ed_pub", id.edPubHex)
            // A null label is written as JSON null.
            put("label", homeLabelProvider())
            put("ts", ts)
            put("sig", sig)
        }
    }

    /**
     * Serialized into the vault under KEY_SNAPSHOT; the defaults let partial cached JSON still
     * decode. 256L shl 20 is 268435456 bytes.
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
    ) {
        // Prefers a display name that differs from the e-mail, then the e-mail's local part,
        // then the display name itself or a generic label.
        val primaryTitle: String
            get() {
                val name = displayName.trim()
                val mail = email?.trim().orEmpty()
                if (name.isNotEmpty() && !name.equals(mail, ignoreCase = true)) {
                    return name
                }
                if (mail.contains("@")) {
                    mail.substringBefore("@").takeIf { it.isNotEmpty() }?.let { return it }
                }
                // Reached with a blank display name and no usable email, or a name equal to an
                // email without "@".
                return name.ifEmpty { localizedText("Belnenix account", "Belnenix 账号") }
            }
    }

    /**
     * PDS quota/usage snapshot (bytes + plan). When JSON omits fields, it falls back to the free
     * plan with a 268435456-byte (256 MiB) quota and a 134217728-byte (128 MiB) media quota.
     */
    @Serializable
    data class PdsUsageState(
        val bytes: Long = 0,
        @SerialName("media_bytes") val mediaBytes: Long = 0,
        val quota: Long = 268435456,
        @SerialName("media_quota") val mediaQuota: Long = 134217728,
        val plan: String = "free",
        @SerialName("plan_exp") val planExp: Long? = null,
    )

    /** Google OAuth PKCE handoff state: client_id / redirect_uri / verifier tuple. */
    private data class PendingGooglePkce(
        val clientId: String,
        val redirectUri: String,
        val verifier: String,
        val redeemCode: String?,
        val linking: Boolean,
    )

    data class AccountUsage(
        val aiUsedPct: Int,
        val aiCreditsUsed: Int,
        val aiCreditsRemaining: Int,
    )

    /**
     * Stateless helpers and keys, usable without an AccountManager instance.
     */
    companion object {
        /**
         * The starting googleIosClientId until /healthz supplies a non-blank one.
         */
        const val DEFAULT_GOOGLE_IOS_CLIENT_ID = "YOUR_GOOGLE_IOS_CLIENT_ID.apps.googleusercontent.com"
        /**
         * This and the next two name the system properties read by the constructor defaults.
         */
        const val ACCOUNT_URL_PROPERTY = "belnenix.account.url"
        const val PDS_URL_PROPERTY = "belnenix.pds.url"
        const val GOOGLE_TOKEN_URL_PROPERTY = "belnenix.google.token.url"
        private const val KEY_SNAPSHOT = "account_snapshot_v1"
        /**
         * The same key string appears literally in redeemCode, so a rename must change both.
         */
        private const val KEY_TOKEN = "account_token_v1"

        /** DER header of a PKCS#8-wrapped 32-byte Ed25519 private key. */
        private val ED25519_PKCS8_PREFIX = byteArrayOf(48, 46, 2, 1, 0, 48, 5, 6, 3, 43, 101, 112, 4, 34, 4, 32)

        /** Finds an `RVX`-prefixed redeem code embedded in free text. */
        private val CODE_EMBED_RE =
            Regex("(?i)\\bRVX[\\s\\-]{0,3}[A-Z0-9]{3,8}(?:[\\s\\-]{1,3}[A-Z0-9]{3,8}){1,4}\\b")

        /**
         * Hashes the input's US-ASCII bytes, where non-ASCII characters become '?', and returns 43
         * base64url characters.
         */
        internal fun sha256Base64Url(input: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            return base64UrlNoPad(md.digest(input.toByteArray(Charsets.US_ASCII)))
        }

        internal fun base64UrlNoPad(raw: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(raw)

        /**
         * Clipboard text wins over typed text when non-empty. Three attempts follow: an embedded
         * RVX match, the whole text as grouped characters, then a loose cleanup.
         */
        internal fun extractCode(rawClipboard: String?, rawInput: String): String {
            val source = rawClipboard?.takeIf { it.isNotEmpty() } ?: rawInput
            if (source.isEmpty()) return ""
            // Tries every embedded match in order and returns the first whose body is 7 to 20
            // characters. Example: "use RVX ABCD-EFGH now" gives "RVX-ABCDEFGH".
            CODE_EMBED_RE.findAll(source).forEach { match ->
                val raw = match.value
                var body = raw.replace(Regex("(?i)^RVX"), "").trim { it == ' ' || it == '-' }
                body = body.replace(Regex("[\\s\\-]+"), "").uppercase()
                if (body.length in 7..20) return "RVX-$body"
            }
            val trimmed = source.trim()
            // Second attempt: the whole trimmed text must be groups of 3 to 8 letters or digits,
            // with an optional RVX prefix; "abcd efgh" gives "RVX-ABCDEFGH".
            val noPrefixRe = Regex("(?i)^(?:RVX[\\s\\-]?)?([A-Z0-9]{3,8}(?:[\\s\\-]{1,3}[A-Z0-9]{3,8}){1,4})$")
            val m = noPrefixRe.find(trimmed)
            if (m != null) {
                val body = m.groupValues[1].replace(Regex("[\\s\\-]+"), "").uppercase()
                if (body.length in 7..20) return "RVX-$body"
            }
            return if (source.isNotEmpty()) {
                // Last resort: strips a leading RVX and separator and uppercases, without
                // validating the result.
                source.replace(Regex("(?i)^RVX\\s*[-]?\\s*"), "").trim().uppercase()
            } else ""
        }

        /**
         * Non-positive input prints as "0 B". Example: 500 gives "500 B", 1536 gives "1.5 KB",
         * 1048576 gives "1 MB".
         */
        fun formatBytes(bytes: Long): String {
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

        /**
         * The same unit ladder without the non-positive guard, so a negative count prints as
         * bytes.
         */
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
         * Rounds to one decimal and drops a zero tenth: 1.5 stays "1.5", 2.0 prints "2".
         */
        private fun Double.formatTenths(): String {
            val scaled = round(this * 10.0) / 10.0
            val whole = scaled.toLong()
            // The tenth is taken from the already-rounded value, so 1.96 becomes 2.0 and prints
            // "2".
            val frac = round(abs(scaled - whole) * 10).toLong() % 10
            return if (frac != 0L) "$whole.$frac" else "$whole"
        }

        /**
         * The cast fails if the service is not a ClipboardManager.
         */
        internal fun clipboard(ctx: Context): ClipboardManager =
            ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        /**
         * Returns the code uppercased without separators, or null if invalid. Example:
         * "rvx-abcd-efgh-ijkl" gives "RVXABCDEFGHIJKL" (15 characters, within 11 to 27).
         */
        fun extractRedeemCode(raw: String): String? {
            var body = raw.trim()
            if (body.isEmpty()) return null
            val m = CODE_EMBED_RE.find(body)
            if (m != null) body = m.value

            // Only spaces and hyphens are removed; a tab or any other character fails the
            // letter-and-digit check below.
            body = body.uppercase().replace(" ", "").replace("-", "")
            if (!body.startsWith("RVX")) return null
            if (body.length < 11 || body.length >= 28) return null
            if (!body.all { it in 'A'..'Z' || it in '0'..'9' }) return null
            return body
        }

        /**
         * Example: "RVXABCDEFGHIJ" splits its remainder into fours, giving "RVX-ABCD-EFGH-IJ".
         * Invalid input comes back uppercased and cut to 27 characters.
         */
        fun formatRedeemCode(raw: String): String {
            val x = extractRedeemCode(raw) ?: return raw.uppercase().take(27)
            val rest = x.removePrefix("RVX")
            val parts = rest.chunked(4)
            return "RVX-" + parts.joinToString("-")
        }

        /**
         * Case and surrounding spaces are ignored; anything but pro or max becomes "free".
         */
        fun normalizePlan(raw: String): String {
            return when (raw.trim().lowercase()) {
                "pro" -> "pro"
                "max" -> "max"
                else -> "free"
            }
        }

        /**
         * Example: "  MAX " gives "Max".
         */
        fun planTitle(raw: String): String {
            return when (normalizePlan(raw)) {
                "pro" -> "Pro"
                "max" -> "Max"
                else -> "Free"
            }
        }

        /**
         * A null or non-positive reset time means a monthly reset with no date.
         */
        fun formatReset(resetMs: Long?): String {
            if (resetMs == null || resetMs <= 0) {
                return localizedText("Resets monthly", "\u6309\u6708\u91cd\u7f6e")
            }
            // Rounds days up: a reset 36 hours away gives ceil(1.5) = 2, "Resets in 2 days".
            val days = ceil((resetMs - System.currentTimeMillis()) / 86_400_000.0).toInt()
            if (days in 1..31) {
                return localizedText("Resets in $days days", "\u8ddd\u91cd\u7f6e $days \u5929")
            }
            // A reset in the past or more than 31 days away shows as MM-dd in the device's time
            // zone.
            val d = Instant.ofEpochMilli(resetMs).atZone(ZoneId.systemDefault()).toLocalDate()
            val s = String.format("%02d-%02d", d.monthValue, d.dayOfMonth)
            return localizedText("Resets $s", "$s \u91cd\u7f6e")
        }

        /**
         * Lifetime, a missing or non-positive expiry, or one more than twenty years away all read
         * "Long-term access"; otherwise an ISO date in the device's time zone.
         */
        fun formatExpiry(expMs: Long?, lifetime: Boolean): String {
            if (lifetime) return localizedText("Long-term access", "\u957f\u671f\u6709\u6548")
            if (expMs == null || expMs <= 0) {
                return localizedText("Long-term access", "\u957f\u671f\u6709\u6548")
            }
            // The L suffixes keep the multiplication in Long; in Int, twenty years of milliseconds
            // would overflow.
            if (expMs - System.currentTimeMillis() > 20L * 365L * 86_400_000L) {
                return localizedText("Long-term access", "\u957f\u671f\u6709\u6548")
            }
            val d = Instant.ofEpochMilli(expMs).atZone(ZoneId.systemDefault()).toLocalDate()
            return localizedText(
                "Expires ${d.format(DateTimeFormatter.ISO_LOCAL_DATE)}",
                "${d.format(DateTimeFormatter.ISO_LOCAL_DATE)} \u5230\u671f",
            )
        }

        /** Signs with Ed25519 from a 32-byte seed (raw base64url); returns the signature as base64url without padding. */
        internal fun signEd25519B64Url(edSeedB64: String, message: ByteArray): String? {
            // Any failure, such as bad base64 or a platform without Ed25519, returns null instead
            // of throwing.
            return try {
                val seed = Base64.getUrlDecoder().decode(edSeedB64)
                // Only a 32-byte seed is accepted; other lengths return null.
                if (seed.size != 32) return null
                // The seed appended to the fixed header forms the PKCS#8 encoding that KeyFactory
                // accepts.
                val pkcs8 = ED25519_PKCS8_PREFIX + seed
                val keyFactory = KeyFactory.getInstance("Ed25519")
                val priv = keyFactory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
                val sig = Signature.getInstance("Ed25519")
                sig.initSign(priv)
                sig.update(message)
                // The 64-byte Ed25519 signature encodes to 86 base64url characters.
                Base64.getUrlEncoder().withoutPadding().encodeToString(sig.sign())
            } catch (_: Throwable) {
                null
            }
        }

        // LP-encode (length-prefix 4-byte BE)
        private fun lengthPrefixed(s: String): ByteArray {
            // Example: "GET" gives 00 00 00 03 followed by its three bytes; ByteBuffer writes the
            // length big-endian.
            val b = s.toByteArray(Charsets.UTF_8)
            return ByteBuffer.allocate(4 + b.size).putInt(b.size).put(b).array()
        }

        /**
         * Builds `Belnenix <deviceId>.<ts>.<sig>` for the user-PDS sync with this device's Ed25519 seed ([ident]).
         * `pathAndQuery` is the path and query only (no scheme or host).
         */
        internal fun signPdsHeader(
            ident: NativeIdentity,
            method: String,
            pathAndQuery: String,
            body: ByteArray,
            nowMs: Long
        ): String? {
            // The timestamp is signed as 8 big-endian bytes, while the header carries it as
            // decimal text.
            val buf = ByteBuffer.allocate(8).putLong(nowMs).array()
            val bodyHash = MessageDigest.getInstance("SHA-256").digest(body)
            val dst = "belnenix-pds-v1"
            // Signed bytes: the unprefixed tag, the length-prefixed method and path, the
            // timestamp, then SHA-256 of the body. Any change in order or encoding changes the
            // signature.
            val msg = dst.toByteArray(Charsets.UTF_8) + lengthPrefixed(method) + lengthPrefixed(pathAndQuery) +
                buf + bodyHash
            val sig = signEd25519B64Url(ident.edSeedB64, msg) ?: return null
            // Yields "Belnenix <deviceId>.<ms>.<sig>", or null when signing failed.
            return "Belnenix ${ident.deviceId}.$nowMs.$sig"
        }
    }
}
