package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * Элемент оглавления ходов.
 *
 * Поля: `n`, `said`, опциональные `summary`/`at`.
 */
@Serializable
data class TurnOutlineItem(
    val n: Long,
    val said: String,
    val summary: String? = null,
    val at: String? = null,
)
