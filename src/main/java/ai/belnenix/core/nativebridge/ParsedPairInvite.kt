package ai.belnenix.core.nativebridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parsed pairing invite payload.
 */
@Serializable
public data class ParsedPairInvite(
    public val p: Long? = null,
    @SerialName("speaks_our_version") public val speaksOurVersion: Boolean,
    public val expired: Boolean,
    public val relay: String,
    @SerialName("daemon_id") public val daemonId: String,
    @SerialName("daemon_ed_b64") public val daemonEdB64: String,
    @SerialName("daemon_x_b64") public val daemonXB64: String,
    @SerialName("daemon_ed_hex") public val daemonEdHex: String,
    @SerialName("daemon_x_hex") public val daemonXHex: String,
    public val code: String,
    @SerialName("expires_at") public val expiresAt: Long,
    public val name: String,
    @SerialName("home_id") public val homeId: String? = null,
    @SerialName("home_name") public val homeName: String? = null,
    public val by: String? = null,
)
