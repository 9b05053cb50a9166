/*
 * Holds one serializable usage-limit window, decoded from snake_case keys, and turns it into
 * display text: a localized title from short labels, the remaining percentage, and a rough
 * countdown to the reset instant.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotaWindowInfo(
    val label: String = "",
    @SerialName("used_pct")
    val usedPct: Int = 0,
    @SerialName("resets_at")
    val resetsAt: String? = null,
    val detail: String? = null,
    val note: String? = null,
) {
    /**
     * Clamps usedPct to 0..100 first, so 130 gives 0 remaining and -5 gives 100.
     */
    val remainingPct: Int get() = (100 - usedPct.coerceIn(0, 100)).coerceIn(0, 100)

    val displayTitle: String
        get() {
            val raw = label.trim()
            // Matching ignores case and outer spaces, and unknown labels fall back to the trimmed
            // label itself.
            return when (raw.lowercase()) {
                "5h" -> localizedText("5-hour window", "5 小时窗口")
                "7d" -> localizedText("7-day window", "7 天窗口")
                "30d" -> localizedText("Monthly limit", "月度额度")
                "quota" -> localizedText("General limit", "通用额度")
                "配额" -> localizedText("General limit", "通用额度")
                "月度" -> localizedText("Monthly limit", "月度额度")
                "通用额度" -> localizedText("General limit", "通用额度")
                "7d opus", "opus" -> localizedText("Opus weekly", "Opus 每周")
                "7d sonnet", "sonnet" -> localizedText("Sonnet weekly", "Sonnet 每周")
                "spark" -> localizedText("Spark pool", "Spark 专属池")
                "claude · gpt", "claude/gpt" -> "Claude · GPT"
                "gemini pro", "pro" -> "Gemini Pro"
                "gemini flash", "flash" -> "Gemini Flash"
                "gemini" -> "Gemini"
                else -> raw
            }
        }

    /**
     * Returns null when the reset time is missing, blank, not ISO-8601 instant text, or already
     * past.
     */
    fun resetCountdown(nowMs: Long = System.currentTimeMillis()): String? {
        val raw = resetsAt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val targetMs = runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull() ?: return null
        val secondsLeft = (targetMs - nowMs) / 1000
        if (secondsLeft <= 0) return null

        if (secondsLeft < 3600) {
            // Under one minute still reads as 1 min, not 0.
            val mins = (secondsLeft / 60).coerceAtLeast(1)
            return localizedText("Resets in $mins min", "${mins}分后重置")
        }
        val hours = secondsLeft / 3600
        if (hours < 48) {
            val mins = secondsLeft % 3600 / 60
            // Minutes show only below 12 hours and when at least 10, so 5h 7m reads 5h, 5h 30m
            // reads 5h 30m, and 20h 40m reads 20h.
            return if (hours < 12 && mins >= 10) {
                localizedText("Resets in ${hours}h ${mins}m", "${hours}小时${mins}分后")
            } else {
                localizedText("Resets in ${hours}h", "${hours}小时后重置")
            }
        }
        // Adding 12 rounds to the nearest day: 59 hours gives 2 days, 60 gives 3.
        val days = (hours + 12) / 24
        return localizedText("Resets in $days days", "${days}天后重置")
    }
}
