package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AccountManager(
    private val vault: SecretVault,
    private val homeIdProvider: () -> String?,
    private val scope: CoroutineScope,
    private val accountBaseUrl: String,
) {
    private suspend fun finishAuthObject(obj: JsonObject, banner: String) {
        val token = obj["token"]?.jsonPrimitive?.contentOrNull.orEmpty()
        // A blank token leaves any stored token in place; the profile is still applied.
        if (token.isNotBlank()) {
            vault.put("account_token_v1", token)
        }
        parseAndApplyProfile(obj)
        // Silent so a bind failure does not post an error over a successful sign-in.
        bindCurrentHomeSuspend(silent = true)
        fetchPdsUsage()?.let { setPdsUsage(it) }
        setStatusBanner(banner)
    }

    private suspend fun exchangeGoogleCode(code: String, pkce: PendingGooglePkce): String? {
        // The exchange runs on the IO dispatcher, keeping it off the caller's thread.
        return withContext(Dispatchers.IO) {
            exchangeGoogleCodeBlock(code, pkce, this@AccountManager)
        }
    }

    fun redeemCode(rawCode: String, onSuccess: () -> Unit = {}) {
        val code = extractRedeemCode(rawCode) ?: run {
            setLastError(
                localizedText(
                    "Enter a code like RVX-XXXX-XXXX-XXXX",
                    "请输入形如 RVX-XXXX-XXXX-XXXX 的兑换码",
                ),
            )
            return
        }
        val token = vault.get("account_token_v1")
        val userId = getSnapshot()?.userId
        // Checked before launching so these errors appear at once and no request is sent.
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            setLastError(
                localizedText(
                    "Sign in to redeem a code",
                    "请先登录账号，再兑换扩容码",
                ),
            )
            return
        }
        // Clears the previous outcome so only this attempt's error or banner is shown.
        setLastError(null)
        setStatusBanner(null)
        scope.launch {
            setBusy(true)
            // A home id of any other length sends the redeem without bind_home rather than failing
            // it.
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
            // Busy is cleared before the result is inspected, so it drops on network failure and
            // on error status alike.
            setBusy(false)
            val (status, obj) = result.getOrElse {
                setLastError(
                    localizedText(
                        "Check your connection and try redeeming again",
                        "核销兑换码时遇到网络问题",
                    ),
                )
                return@launch
            }
            if (status !in 200..299) {
                setLastError(
                    obj["message"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText(
                            "Could not redeem the code",
                            "兑换没有成功",
                        ),
                )
                return@launch
            }
            parseAndApplyProfile(obj)
            fetchPdsUsage()?.let { setPdsUsage(it) }
            val redeemed = obj["redeemed"]?.jsonObject
            val planName1 = redeemed?.get("plan")?.jsonPrimitive?.contentOrNull?.lowercase()
            val banner = if (planName1 == "credits") {
                // A missing or non-integer bonus shows as +0.
                val bonus = redeemed?.get("bonus_credits")?.jsonPrimitive?.intOrNull ?: 0
                localizedText(
                    "Code redeemed · Added +$bonus Cloud AI credits",
                    "兑换成功，已充入 +$bonus 点内置 AI 积分",
                )
            } else {
                // Read after parseAndApplyProfile so the banner shows the plan from this response,
                // falling back to "Pro".
                localizedText(
                    "Code redeemed · ${getSnapshot()?.planName ?: "Pro"} is active",
                    "兑换成功，当前方案已升级为 ${getSnapshot()?.planName ?: "Pro"}",
                )
            }
            setStatusBanner(banner)
            // Reached only after a 2xx response.
            onSuccess()
        }
    }

    fun bindCurrentHome() {
        scope.launch { bindCurrentHomeSuspend(silent = false) }
    }

    private suspend fun bindCurrentHomeSuspend(silent: Boolean) {
        val token = vault.get("account_token_v1") ?: return
        val userId = getSnapshot()?.userId ?: return
        // Only a 32-character home id is bound.
        val homeId = homeIdProvider()?.takeIf { it.length == 32 } ?: return
        val bind = buildBindPayload(userId, homeId) ?: return
        val result = runCatching {
            val url = "$accountBaseUrl/v1/homes/bind"
            requestJson("POST", url, token, bind)
        }
        // A thrown request ends the bind with no error set, even when silent is false.
        val (status, obj) = result.getOrElse { return }
        if (status !in 200..299) {
            if (!silent) {
                setLastError(obj["message"]?.jsonPrimitive?.contentOrNull)
            }
            return
        }
        parseAndApplyProfile(obj)
        fetchPdsUsage()?.let { setPdsUsage(it) }
    }
}
