package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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

// This file shows part 6 of 10 of the AccountManager class. This part covers
// signing out, deleting the account, and turning a profile response into a
// stored account snapshot. The members it uses that are declared in other parts:
//
// private fun setPdsUsage(state: PdsUsageState)
// private fun setBusy(z: Boolean)
// fun setLastError(s: String?)
// fun setStatusBanner(s: String?)
// private fun saveSnapshot(next: AccountSnapshot?)
// private suspend fun requestJson(method: String, url: String, token: String?, body: JsonObject? = null): Pair<Int, JsonObject>
// private suspend fun fetchPdsUsage(): PdsUsageState?
// class AccountSnapshot
// companion object
// class PdsUsageState
class AccountManager(
    private val vault: SecretVault,
    private val scope: CoroutineScope,
    private val accountBaseUrl: String,
) {
    fun logout() {
        // Read the token before clearLocal, which removes it from the vault.
        val tok = vault.get("account_token_v1")
        clearLocal()
        if (!tok.isNullOrBlank()) {
            // Server sign-out is fire-and-forget: local state is already cleared, and any failure
            // is swallowed by runCatching.
            scope.launch { runCatching { requestJson("POST", "$accountBaseUrl/v1/auth/logout", tok) } }
        }
    }

    /**
     * Account deletion. POSTs {confirm:"DELETE"}; on success, wipes all
     * local state, refreshes the PDS usage and calls [onDeleted].
     */
    fun deleteAccount(onDeleted: () -> Unit = {}) {
        // With no stored token there is nothing to delete, so this returns without setting busy or
        // an error.
        val tok = vault.get("account_token_v1") ?: return
        scope.launch {
            setBusy(true)
            val result = runCatching {
                requestJson(
                    "POST",
                    "$accountBaseUrl/v1/account/delete",
                    tok,
                    buildJsonObject { put("confirm", "DELETE") },
                )
            }
            // Busy is cleared before the result is handled, so onDeleted runs with busy already
            // false.
            setBusy(false)
            result.onFailure {
                setLastError(localizedText("Could not reach the account service", "访问不了账户服务"))
            }.onSuccess { (status, json) ->
                if (status !in 200..299) {
                    // A server-supplied message takes precedence over the generic text.
                    val msg = json["message"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText("Could not delete the account", "注销没有成功")
                    setLastError(msg)
                } else {
                    // Local data is wiped only after a 2xx reply, so a failed delete keeps the
                    // user signed in.
                    clearLocal()
                    // A null usage result leaves the previous usage state in place.
                    fetchPdsUsage()?.let { setPdsUsage(it) }
                    onDeleted()
                }
            }
        }
    }

    private fun clearLocal() {
        vault.remove("account_token_v1")
        saveSnapshot(null)
        setStatusBanner(null)
        setLastError(null)
    }

    private fun parseAndApplyProfile(obj: JsonObject) {
        // Without a user object nothing is saved, and the earlier snapshot stays.
        val user = obj["user"]?.jsonObject ?: return
        val sub = obj["subscription"]?.jsonObject
        val ai = obj["ai_quota"]?.jsonObject

        // Entries without a home_id are dropped rather than failing the whole profile.
        val homes = (obj["homes"] as? JsonArray)?.mapNotNull {
            it.jsonObject["home_id"]?.jsonPrimitive?.contentOrNull
        } ?: emptyList()

        val authMethods = (obj["auth_methods"] as? JsonArray)?.mapNotNull {
            it.jsonObject["kind"]?.jsonPrimitive?.contentOrNull
        } ?: emptyList()

        val plan = sub?.get("plan")?.jsonPrimitive?.contentOrNull ?: "free"
        val normalized = normalizePlan(plan)
        // This is used only when neither ai_quota nor the subscription gives a limit, e.g. plan
        // "pro" alone yields 1500.
        val creditsLimitFallback = when (normalized) {
            "max" -> 8000
            "pro" -> 1500
            else -> 100
        }
        val snap = AccountSnapshot(
            email = user["email"]?.jsonPrimitive?.contentOrNull,
            displayName = user["display_name"]?.jsonPrimitive?.contentOrNull
                ?: localizedText("Belnenix user", "Belnenix 用户"),
            avatarUrl = user["avatar_url"]?.jsonPrimitive?.contentOrNull,
            userId = user["id"]?.jsonPrimitive?.contentOrNull ?: "",
            plan = normalized,
            planTitle = planTitle(normalized),
            quotaBytes = sub?.get("quota")?.jsonPrimitive?.longOrNull ?: 268_435_456L,
            mediaQuotaBytes = sub?.get("media_quota")?.jsonPrimitive?.longOrNull ?: 134_217_728L,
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
            homes = homes,
            authMethods = authMethods,
        )
        // This replaces the whole snapshot, so fields missing from the response fall back to
        // defaults (quota 256 MiB, media 128 MiB) rather than to their earlier values.
        saveSnapshot(snap)
    }
}
