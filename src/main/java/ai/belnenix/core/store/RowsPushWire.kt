package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * The rows push frame: the current `rows` state plus the session ids that went `gone` or `aged` away.
 * Every field defaults to an empty list, so an absent field decodes cleanly.
 */
@Serializable
data class RowsPushWire(
    val rows: List<SessionRow> = emptyList(),
    val gone: List<String> = emptyList(),
    val aged: List<String> = emptyList(),
)
