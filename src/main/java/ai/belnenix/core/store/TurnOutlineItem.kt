package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * An entry of the turn outline.
 *
 * Fields: `n`, `said`, optional `summary`/`at`.
 */
@Serializable
data class TurnOutlineItem(
    val n: Long,
    val said: String,
    val summary: String? = null,
    val at: String? = null,
)
