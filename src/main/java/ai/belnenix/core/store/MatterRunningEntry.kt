package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** A thing running right now. */
@Serializable
data class MatterRunningEntry(
    val id: String,
    val what: String = "session",
    val title: String,
    val session: String? = null,
    val stop: String = "",
    val since: String = "",
    val vendor: String? = null,
)
