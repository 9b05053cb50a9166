package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** Bucket within a stats board. */
@Serializable
data class StatsBoardRowItem(
    val key: String,
    val title: String,
    val vendor: String? = null,
    val sessions: Int = 0,
    val said: Int = 0,
    val tokens: Long = 0L,
    val costUsd: Double = 0.0,
    val cacheHitPct: Double? = null,
    val sessionId: String? = null,
    val inHome: Boolean = false,
    val over200k: Int = 0,
)
