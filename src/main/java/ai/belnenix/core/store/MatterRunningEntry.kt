package ai.belnenix.core.store

/** A thing running right now. */
data class MatterRunningEntry(
    val id: String,
    val what: String = "session",
    val title: String,
    val session: String? = null,
    val stop: String = "",
    val since: String = "",
    val vendor: String? = null,
)
