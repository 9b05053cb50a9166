/*
 * Serializable reply holding session rows with a total count, a more flag and an optional next
 * value; any missing field takes its default.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionsReplyWire(
    val scope: String? = null,
    val rows: List<SessionRow> = emptyList(),
    val total: Int = 0,
    val more: Boolean = false,
    val next: String? = null,
)
