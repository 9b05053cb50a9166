/*
 * Defines a kotlinx-serialization record of one keyed section; every field but key has a default
 * so input without it still decodes, and three properties use different wire names.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SectionSummaryWire(
    val key: String,
    @SerialName("where") val place: PlaceInfo = PlaceInfo(),
    val count: Int = 0,
    @SerialName("last_at") val lastAt: String? = null,
    val title: String? = null,
    @SerialName("archived_through") val archivedThrough: String? = null,
    val gone: Boolean = false,
)
