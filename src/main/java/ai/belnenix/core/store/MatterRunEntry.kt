package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** A past run shown in Matter. */
@Serializable
data class MatterRunEntry(
    val id: String,
    val trigger: String = "schedule",
    val title: String,
    val summary: String? = null,
    val outcome: String = "done",
    val state: String = "done",
    val session: String? = null,
    val beganAt: String = "",
    val closedAt: String? = null,
)
