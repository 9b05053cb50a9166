package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Grok-link status shape. */
@Serializable
data class GrokLinkInfo(
    val state: String = "up",
    val refused: Int? = null,
    @SerialName("days_left") val daysLeft: Long? = null,
    val accounts: List<GrokAccountInfo> = emptyList(),
)
