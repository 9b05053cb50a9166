package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** What is going on right now: the reason and when it was set. */
@Serializable
data class GoingInfo(
    val why: String,
    val at: String,
)
