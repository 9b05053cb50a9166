package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * A renderable snapshot of the stats dashboard.
 */
@Serializable
data class StatsViewData(
    val today: String = "2026-11-27",
    // Overview strip.
    val totalTokens: Long = 0,
    val totalCostUsd: Double = 0.0,
    val cacheHitPct: Double? = null,
    val over200kRequests: Int = 0,
    val sessions: Int = 0,
    val said: Int = 0,
    val activeDays: Int = 0,
    // 7-day rollups: last-7 sums and the prior-7 sums.
    val last7TokensNow: Long = 0,
    val last7TokensBefore: Long = 0,
    val last7CostNow: Double = 0.0,
    // Streak / busiest.
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val busiestTokens: Long = 0,
    // Cost & volume breakdown.
    val cacheReadTokens: Long = 0,
    val cacheWriteTokens: Long = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val reasoningTokens: Long = 0,
    val interactiveTokens: Long = 0,
    val subagentTokens: Long = 0,
    val routineTokens: Long = 0,
    val systemTokens: Long = 0,
    // Daily trend maps, keyed by date.
    val dailyTokens: Map<String, Long> = emptyMap(),
    val dailySaid: Map<String, Int> = emptyMap(),
    val dailyCost: Map<String, Double> = emptyMap(),
    // One bucket per hour of the day.
    val hourlyTokens: List<Long> = List(24) { 0L },
    // Leaderboards.
    val projects: List<StatsBoardRowItem> = emptyList(),
    val models: List<StatsBoardRowItem> = emptyList(),
    val vendors: List<StatsBoardRowItem> = emptyList(),
    val heavySessions: List<StatsBoardRowItem> = emptyList(),
    val remoteAnswered: Int = 0,
    val waitMedianSecs: Double? = null,
    val byCompiledRule: Int = 0,
    val highRiskByRule: Int = 0,
    val noUsageNote: String? = null,
)
