/*
 * Decoded search reply: missing hits or highlights become empty lists, a missing total becomes
 * zero, and elapsed_ms maps to elapsedMs.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SearchReplyWire(
    val query: String,
    val hits: List<SearchHitWire> = emptyList(),
    val total: Long = 0,
    val highlights: List<String> = emptyList(),
    @SerialName("elapsed_ms") val elapsedMs: Long? = null,
)
