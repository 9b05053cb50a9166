package ai.belnenix.core.nativebridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parsed pairing invite payload.
 */
@Serializable
data class ParsedPairInvite(
    val p: Long? = null,
    @SerialName("speaks_our_version") val speaksOurVersion: Boolean,
    val expired: Boolean,
    val relay: String,
    @SerialName("daemon_id") val daemonId: String,
    @SerialName("daemon_ed_b64") val daemonEdB64: String,
    @SerialName("daemon_x_b64") val daemonXB64: String,
    @SerialName("daemon_ed_hex") val daemonEdHex: String,
    @SerialName("daemon_x_hex") val daemonXHex: String,
    val code: String,
    @SerialName("expires_at") val expiresAt: Long,
    val name: String,
    @SerialName("home_id") val homeId: String? = null,
    @SerialName("home_name") val homeName: String? = null,
    val by: String? = null,
)
