package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AccountManager(
  private val vault: SecretVault,
  private val scope: CoroutineScope,
  private val accountBaseUrl: String,
) {
  /** PKCE state for a pending Google OAuth round trip. */
  private var pendingGooglePkce: PendingGooglePkce? =
    null
  /** Redeem code sent along with the next ticket exchange; consumed once used. */
  private var pendingTicketRedeemCode: String? = null

  /**
   * Handles the `belnenix://auth?ticket=` redirect by exchanging the one-time ticket
   * with the account service and signing the user in; for the Google redirect
   * (`com.googleusercontent.apps.*` scheme, `?code=…`) it exchanges the
   * authorization code with Google first.
   */
  fun handleOAuthRedirect(uri: Uri) {
    if (uri.scheme?.startsWith("com.googleusercontent.apps.") == true) {
      handleGoogleRedirect(uri)
      return
    }
    if (uri.scheme != "belnenix" || uri.host != "auth") return
    // A missing or blank ticket ignores the redirect without any error.
    val ticket =
      uri.getQueryParameter("ticket")?.takeIf { it.isNotBlank() } ?: return
    // Taken and cleared before the request starts, so the redeem code goes out with at most one
    // ticket exchange, even if that exchange fails.
    val phoneRedeemCode = pendingTicketRedeemCode
    pendingTicketRedeemCode = null
    scope.launch {
      setBusy(true)
      val result = runCatching {
        val payload = buildJsonObject {
          put("ticket", ticket)
          if (!phoneRedeemCode.isNullOrBlank()) put("redeem_code", phoneRedeemCode)
        }
        requestJson("POST", "$accountBaseUrl/v1/auth/oauth/exchange", null, payload)
      }
      // Cleared before the result is inspected, so every outcome below leaves the busy flag off.
      setBusy(false)
      // Null means the request threw, and is reported as a network problem. A non-2xx status is
      // handled separately so the server's message can be shown.
      val redeem = result.getOrNull()
      if (redeem == null) {
        setLastError(
          localizedText(
            "Check your connection and try again",
            "兑换登录票据时遇到网络问题",
          ),
        )
        return@launch
      }
      if (redeem.first !in 200..299) {
        setLastError(
          redeem.second["message"]?.jsonPrimitive?.contentOrNull
            ?: localizedText(
              "This sign-in link has expired. Try again.",
              "授权票据已过期，请重试",
            ),
        )
        return@launch
      }
      val obj = redeem.second
      // A missing or non-boolean `linked_only` counts as false, giving the sign-in banner.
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
    val pkce =
      pendingGooglePkce ?: return
    // Cleared before the code is checked, so each pending state serves one redirect only. Error
    // redirects also consume it, and any later Google redirect is ignored until a new flow is
    // started.
    pendingGooglePkce = null
    val code = uri.getQueryParameter("code")
    if (code.isNullOrBlank()) {
      // An `access_denied` redirect means the user declined, so no error is shown. Any other
      // missing code is reported.
      if (uri.getQueryParameter("error") != "access_denied") {
        setLastError(
          localizedText(
            "Google sign-in did not complete",
            "Google 授权未能完成",
          ),
        )
      }
      return
    }
    scope.launch {
      setBusy(true)
      // Any failure in the Google code exchange, thrown or blank, ends up here. Busy is cleared
      // before returning because the later requests never run.
      val idToken = runCatching { exchangeGoogleCode(code, pkce) }.getOrNull()
      if (idToken.isNullOrBlank()) {
        setBusy(false)
        setLastError(
          localizedText(
            "Google sign-in expired. Try again.",
            "Google 授权令牌交换没有成功，请重试",
          ),
        )
        return@launch
      }
      // A linking request made while signed out falls back to plain Google sign-in rather than
      // failing.
      if (!pkce.linking || !isLoggedIn()) {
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
        setBusy(false)
        val outcome = result.getOrNull()
        if (outcome == null) {
          setLastError(
            localizedText(
              "Check your connection and try signing in again",
              "Google 登录时遇到网络问题",
            ),
          )
          return@launch
        }
        if (outcome.first !in 200..299) {
          val obj = outcome.second
          // Prefer the server's message over the generic copy when it exists.
          setLastError(
            obj["message"]?.jsonPrimitive?.contentOrNull
              ?: localizedText(
                "Google sign-in could not be verified",
                "Google 登录校验未通过",
              ),
          )
          return@launch
        }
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
        val token = vault.get("account_token_v1") ?: ""
        val result = runCatching {
          requestJson(
            "POST",
            "$accountBaseUrl/v1/me/oauth/google",
            token,
            buildJsonObject { put("id_token", idToken) },
          )
        }
        setBusy(false)
        val outcome = result.getOrNull()
        if (outcome == null) {
          setLastError(
            localizedText(
              "Check your connection and try linking Google again",
              "关联 Google 账号时遇到网络异常",
            ),
          )
          return@launch
        }
        if (outcome.first !in 200..299) {
          setLastError(
            outcome.second["message"]?.jsonPrimitive?.contentOrNull
              ?: localizedText(
                "Could not link your Google account",
                "关联 Google 账号没有成功",
              ),
          )
          return@launch
        }
        parseAndApplyProfile(outcome.second)
        setStatusBanner(
          localizedText(
            "Google account linked",
            "已关联 Google 账号",
          ),
        )
      }
    }
  }

}
