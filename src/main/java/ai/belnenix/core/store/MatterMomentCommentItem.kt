package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** A comment in a moment's thread. */
@Serializable
data class MatterMomentCommentItem(
    val id: String,
    val author: String = "you",
    val authorName: String? = null,
    val body: String,
    val at: String = "",
)
