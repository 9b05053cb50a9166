package ai.belnenix.core.store

import okhttp3.FormBody
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Completes the Google PKCE flow: exchanges a code for an `id_token`. */
internal suspend fun AccountManager.exchangeGoogleCode(code: String, pkce: AccountManager.PendingGooglePkce): String? =
  withContext(Dispatchers.IO) {
    // The verifier must be the one whose challenge began the flow, or the exchange is refused.
    val body = FormBody.Builder()
      .add("code", code)
      .add("client_id", pkce.clientId)
      .add("redirect_uri", pkce.redirectUri)
      .add("grant_type", "authorization_code")
      .add("code_verifier", pkce.verifier)
      .build()
    val request = Request.Builder().url("https://oauth2.googleapis.com/token").post(body).build()
    // Blocking execute() is fine here because the block runs on Dispatchers.IO; use closes the
    // response on every return path.
    http.newCall(request).execute().use { response ->
      if (!response.isSuccessful) return@withContext null
      val text = response.body?.string() ?: return@withContext null
      kotlin.runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        ?.get("id_token")?.jsonPrimitive?.contentOrNull
    }
  }
