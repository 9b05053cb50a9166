package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** A moment shown in Matter, with its comment thread. */
@Serializable
data class MatterMomentItem(
    val id: String,
    val author: String = "belnenix",
    val authorName: String? = null,
    val title: String? = null,
    val body: String,
    val url: String? = null,
    val domain: String? = null,
    val pinned: Boolean = false,
    val liked: Boolean = false,
    val comments: List<MatterMomentCommentItem> = emptyList(),
    val at: String = "",
    val pendingReply: Boolean = false, // awaiting a reply
)
