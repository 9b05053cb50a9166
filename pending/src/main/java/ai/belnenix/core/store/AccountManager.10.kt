package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When JSON omits fields, PdsUsageState falls back to the free plan with a 268435456-byte (256
 * MiB) quota and a 134217728-byte (128 MiB) media quota.
 */
class AccountManager {

    /** PDS quota/usage snapshot (bytes + plan). */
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

}
