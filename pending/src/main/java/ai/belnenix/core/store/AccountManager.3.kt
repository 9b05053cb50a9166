package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AccountManager internal constructor(
    private val vault: SecretVault,
    private val scope: CoroutineScope,
    private val accountBaseUrl: String,
) {

    /** Verify email OTP (then auto-activate an optional redeem code in the same flow). */
    fun verifyOtpLogin(email: String, code: String, redeemCode: String?, onSuccess: () -> Unit) {
        setLastError(null)
        setStatusBanner(null)
        val normRedeem = redeemCode?.let { extractRedeemCode(it) }
        scope.launch {
            setBusy(true)
            val result = runCatching {
                val json = requestJson("POST", "$accountBaseUrl/v1/auth/email/verify", body = buildJsonObject {
                    put("email", email.trim())
                    put("code", code.trim())
                    put("platform", "android")
                    put("device_name", Build.MODEL ?: "Android")
                    if (!normRedeem.isNullOrBlank()) put("redeem_code", normRedeem)
                })
                json
            }
            // runCatching catches request errors, so busy is always cleared.
            setBusy(false)
            result.onFailure {
                setLastError(localizedText("Check your connection and try signing in again", "登录时遇到网络异常"))
            }
            result.onSuccess { (status, obj) ->
                if (status !in 200..299) {
                    setLastError(obj["message"]?.jsonPrimitive?.contentOrNull ?: localizedText("Could not verify the code", "验证没有成功"))
                    return@onSuccess
                }
                val banner = if (normRedeem != null) localizedText("Signed in and activated your plan", "已登录并激活兑换权益")
                else localizedText("Signed in to Nexaro", "已登录 Nexaro 账号")
                finishAuthObject(obj, banner)
                onSuccess()
            }
        }
    }

    /** Normalized redeem code set when GitHub sign-in starts. */
    private var pendingTicketRedeemCode: String? = null

    private var pendingGooglePkce: PendingGooglePkce? = null

    fun startGoogleSignIn(context: Context, redeemCode: String? = null, linking: Boolean = false) {
        val clientId = getGoogleIosClientId().trim()
        // Returns before any pending state is set, so nothing is left waiting for a redirect.
        if (clientId.isEmpty()) {
            setLastError(localizedText("Google sign-in is unavailable", "当前尚未配置 Google 登录"))
            return
        }
        setLastError(null)
        setStatusBanner(null)

        // PKCE
        val verifierBytes = ByteArray(48)
        SecureRandom().nextBytes(verifierBytes)
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes)
        // The SHA-256 digest is 32 bytes, so the S256 challenge is 43 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        // redirect_uri uses the reversed client id as a custom scheme
        val redirectUri = clientId.split(".").reversed().joinToString(".") + ":/oauth2redirect"

        val normRedeem = redeemCode?.let { extractRedeemCode(it) }
        // Stores the verifier and redirect before the browser opens, because the later code
        // exchange needs this same verifier to match the challenge sent now.
        pendingGooglePkce = PendingGooglePkce(clientId, redirectUri, verifier, normRedeem, linking)

        val auth = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the browser.
            context.startActivity(Intent(Intent.ACTION_VIEW, auth).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            setLastError(localizedText("Could not open Google sign-in in your browser", "无法打开系统浏览器进行 Google 授权"))
        }
    }

    fun startGitHubSignIn(context: Context, redeemCode: String? = null, linking: Boolean = false) {
        setLastError(null)
        setStatusBanner(null)
        // Set even when null, so a redeem code from an earlier attempt is cleared.
        pendingTicketRedeemCode = redeemCode?.let { extractRedeemCode(it) }

        val base = Uri.parse("$accountBaseUrl/v1/auth/github/start").buildUpon()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("device_name", Build.MODEL ?: "Android")
            .appendQueryParameter("redirect_uri", "nexaro://auth/callback")

        if (linking) {
            // The link token is added only when linking and a non-blank token is stored; otherwise
            // this is a plain sign-in.
            val token = vault.get("account_token_v1")?.takeIf { it.isNotBlank() }
            if (token != null) {
                base.appendQueryParameter("link_token", token)
            }
        }
        val authorizeUrl = base.build()
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, authorizeUrl).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            setLastError(localizedText("Could not open GitHub sign-in in your browser", "无法打开系统浏览器进行 GitHub 授权"))
        }
    }

}
