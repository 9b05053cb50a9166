package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Client of the account service: sign-in by email one-time code, profile refresh and home
 * binding.
 *
 * The bearer token lives in the shared [SecretVault] ("account_token_v1"). Non-2xx account
 * responses set [lastError]/[statusBanner] so the UI can show a message.
 */
class AccountManager(
    private val vault: SecretVault,
    private val homeIdProvider: () -> String?,
    private val scope: CoroutineScope,
    private val accountBaseUrl: String,
) {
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
                requestJson("GET", "$accountBaseUrl/healthz")
            } catch (_: Throwable) {
                null
            } ?: return@run
            if (code in 200..299) {
                // A missing or non-boolean flag leaves Android redeem enabled.
                val redeemEnabled = json["android_redeem_enabled"]?.jsonPrimitive?.booleanOrNull ?: true
                androidRedeemEnabled = redeemEnabled
                val oauth = json["oauth"]?.jsonObject
                oauth?.get("google_ios_client_id")?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                    ?.let { googleIosClientId = it }
                // A missing "google" flag counts as enabled, but Google sign-in still stays off
                // until a non-blank iOS client id has been received; a blank id in the response
                // keeps the previous one.
                val clientId = oauth?.get("google")?.jsonPrimitive?.booleanOrNull ?: true
                // Require an actually-registered client.
                oauthGoogleAvailable = clientId && googleIosClientId.isNotBlank()
                oauthGitHubAvailable = oauth?.get("github")?.jsonPrimitive?.booleanOrNull ?: false
            }
        }

        // Fetched even while signed out.
        fetchPdsUsage()?.let { pdsUsage = it }

        // 1. Anything stored?
        val stored = vault.get("account_token_v1") ?: return

        // 2. Validate.
        val (code, json) = try {
            requestJson("GET", "$accountBaseUrl/v1/me", stored)
        } catch (_: Throwable) {
            null
        } ?: return
        // Only a 401 drops the session; network failures and other non-2xx codes keep the stored
        // token for the next refresh.
        if (code == 401) {
            clearLocal()
            return
        }
        if (code !in 200..299) return

        parseAndApplyProfile(json)

        // Silently bind the current home on a paid plan if it is not bound yet.
        val currentHome = homeIdProvider()
        // Binding only runs for a 32-character home id on a non-free plan that is not already in
        // boundHomeIds, so refreshing after a bind does not bind again.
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

    fun sendOtp(email: String, onSent: () -> Unit = {}) {
        val cleaned = email.trim()
        // This only rejects input lacking "@" or "."; the server does the real validation.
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
            // runCatching means busy is cleared whether the request succeeded or threw.
            busy = false
            result.onSuccess { (code, json) ->
                if (code in 200..299) {
                    // A missing or non-integer cooldown_secs falls back to 60.
                    val cooldown = json["cooldown_secs"]?.jsonPrimitive?.intOrNull ?: 60
                    startCooldown(cooldown)
                    statusBanner = localizedText("Code sent to $cleaned", "验证码已发往 $cleaned")
                    onSent()
                } else {
                    // The server's own message is preferred over the generic text.
                    lastError = json["message"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText("Could not send the code", "发送没有成功")
                }
            }.onFailure {
                lastError = localizedText("Check your connection and try again", "访问不了账户服务，请检查网络")
            }
        }
    }
}
