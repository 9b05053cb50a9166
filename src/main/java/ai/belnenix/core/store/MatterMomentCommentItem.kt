package ai.belnenix.core.store

/** A comment in a moment's thread. */
data class MatterMomentCommentItem(
    val id: String,
    val author: String = "you",
    val authorName: String? = null,
    val body: String,
    val at: String = "",
)
