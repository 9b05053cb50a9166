package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A grok account.
 */
@Serializable
data class GrokAccountInfo(
    val id: String = "",
    val label: String = "",
    val active: Boolean = false,
    val state: String = "up",
    /** number of bots on this account */
    val bots: Int = 0,
    @SerialName("usage_pct") val usagePct: Int? = null,
    /** optional plan name */
    val plan: String? = null,
)
