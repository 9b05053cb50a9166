package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * Row-level status: a free-form state string, where the status came from,
 * and an optional timestamp of when the state began.
 */
@Serializable
data class RowStatus(
    val state: String = "idle",
    val evidence: String = "contract",
    val since: String? = null,
)
