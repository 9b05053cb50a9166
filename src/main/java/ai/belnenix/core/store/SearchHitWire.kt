package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire row for a search hit. Snake_case column names are mapped explicitly.
 * `[session] [index] [turn] [kind] [matter_slug] [match_count] [at] [snippet]`.
 */
@Serializable
internal data class SearchHitWire(
    val session: SearchSessionWire,
    val index: Long = 0,
    val turn: String? = null,
    val kind: String? = null,
    @SerialName("matter_slug") val matterSlug: String? = null,
    @SerialName("match_count") val matchCount: Long? = null,
    val at: String? = null,
    val snippet: String = "",
)
