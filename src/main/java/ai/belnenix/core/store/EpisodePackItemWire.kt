package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One episode pack item: a summary + search hooks + refs
 * (`session_id`, `turn`, `at`). The flat wire shape (no `episode` envelope).
 */
@Serializable
data class EpisodePackItemWire(
    val id: String,
    @SerialName("session_id") val sessionId: String,
    val vendor: String? = null,
    @SerialName("space_id") val spaceId: String? = null,
    @SerialName("space_name") val spaceName: String? = null,
    @SerialName("matter_slug") val matterSlug: String? = null,
    @SerialName("session_title") val sessionTitle: String? = null,
    @SerialName("episode_title") val episodeTitle: String,
    @SerialName("summary_md") val summaryMd: String,
    @SerialName("search_hooks") val searchHooks: List<String> = emptyList(),
    val turn: String? = null,
    @SerialName("from_no") val fromNo: Long? = null,
    @SerialName("to_no") val toNo: Long? = null,
    val at: String? = null,
)
