package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * One machine record. **`v` is the version of THIS record.**
 */
@Serializable
data class MachineInfo(
    val id: String,
    val v: Long = 1,
    val name: String,
    val role: String = "desk",
    val version: String = "0.3.4",
    val presence: PresenceInfo? = null,
    val lan: List<String> = emptyList(),
    val vendors: List<VendorStatus> = emptyList(),
    val going: GoingInfo? = null,
    /** null = never assessed. */
    val grok: GrokLinkInfo? = null,
    val im: List<ImBotInfo> = emptyList(),
)
