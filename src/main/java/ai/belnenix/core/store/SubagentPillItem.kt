package ai.belnenix.core.store

/** 子 session 的 pill 列表项。 */
data class SubagentPillItem(
    val sessionId: String,
    val label: String,
    val role: String,
    val running: Boolean,
)
