package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Episodes pack reply: up-to-date flag, version and episodes. */
@Serializable
internal data class EpisodesPackReplyWire(
    @SerialName("up_to_date") val upToDate: Boolean = false,
    val v: Long = 0,
    val episodes: List<EpisodePackItemWire> = emptyList(),
)
