package ai.belnenix.core.store

import java.time.Instant
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorQuotaInfo(
    val plan: String? = null,
    val windows: List<QuotaWindowInfo> = emptyList(),
    @SerialName("updated_at") val updatedAt: String = "",
) {
    /**
     * Maps raw plan tokens like `"pro"`, `"plus"`, etc. to display names.
     * Unknown tokens containing "ultra" or "helium" show as "Ultra"; other
     * all-lowercase tokens get their first letter capitalized, anything else
     * is shown as-is.
     */
    val displayPlan: String? get() {
        // A null or blank plan yields no display name.
        val raw = plan?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return when (raw.lowercase(Locale.ROOT)) {
            "google_ai_ultra", "g1_ultra_tier" -> "Ultra"
            "google_ai_pro" -> "Pro"
            "pro", "kiro_pro" -> "Pro"
            "plus", "chatgptplusplan" -> "Plus"
            "prolite", "pro_lite", "pro-lite", "pro lite" -> "Pro Lite"
            "free_trial" -> "Pro Trial"
            "team", "business" -> "Team"
            "enterprise" -> "Team"
            "claude_max" -> "Max"
            "claude_ultra" -> "Ultra"
            "max_5x", "max5x", "max 5x" -> "Max 5×"
            "max_20x", "max20x", "max 20x" -> "Max 20×"
            "premium" -> "Premium"
            "pro+", "proplus", "pro_plus" -> "Pro+"
            "premium+", "premiumplus", "premium_plus" -> "Premium+"
            "supergrok" -> "SuperGrok"
            "supergrok_heavy" -> "Heavy"
            "super_grok" -> "SuperGrok"
            "grok bot plan", "grok_bot_plan" -> "Grok Plan"
            "apikey", "api_key" -> "API Key"
            "heavy" -> "Heavy"
            "super" -> "Super"
            "power", "kiro_power" -> "Power"
            "hobby" -> "Hobby"
            "max" -> "Max"
            "ultra" -> "Ultra"
            "free" -> "Free"
            "starter" -> "Free"
            else -> when {
                // These substring checks run only after the exact tokens above, so any unlisted
                // token containing "ultra" or "helium" shows as "Ultra".
                raw.lowercase(Locale.ROOT).contains("ultra") -> "Ultra"
                raw.lowercase(Locale.ROOT).contains("helium") -> "Ultra"
                raw == raw.lowercase(Locale.ROOT) -> raw.replaceFirstChar { it.uppercase() }
                else -> raw
            }
        }
    }

    /**
     * Drop windows whose `resetsAt` passed more than five minutes before
     * [nowMs].
     *
     * Also drops catch-all rows (`quota` and its localized names) that mirror
     * another window with the same usage % and reset time.
     */
    fun activeWindows(nowMs: Long = System.currentTimeMillis()): List<QuotaWindowInfo> {
        val catchAllNames = setOf("配额", "通用额度", "quota")
        val graceMs = 5 * 60 * 1000L
        val afterReset = windows.filter { w ->
            val resetsAt = w.resetsAt?.trim()?.takeIf { it.isNotEmpty() } ?: return@filter true
            val resetMs = runCatching { Instant.parse(resetsAt).toEpochMilli() }.getOrNull()
                ?: return@filter true
            // A window survives until five minutes after its reset: one resetting at 12:00:00 is
            // still shown at 12:04:59 and dropped from 12:05:00.
            !(resetMs + graceMs <= nowMs)
        }

        val withoutCatchAllDupes = afterReset.filter { w ->
            val name = w.label.trim().lowercase(Locale.ROOT)
            if (name !in catchAllNames) return@filter true
            // A catch-all row is dropped only when a row with a different, non-catch-all name
            // matches both `usedPct` and the raw `resetsAt` exactly. Two null reset times count as
            // a match.
            afterReset.none { other ->
                val otherName = other.label.trim().lowercase(Locale.ROOT)
                otherName != name &&
                    otherName !in catchAllNames &&
                    other.usedPct == w.usedPct &&
                    other.resetsAt == w.resetsAt
            }
        }

        // If both "Pro" and "Flash" have the same usage and reset time,
        // render a single aggregate "Gemini" row instead of two identical ones.
        val proIdx = withoutCatchAllDupes.indexOfFirst {
            val t = it.label.trim().lowercase(Locale.ROOT)
            t == "pro" || t == "gemini pro"
        }
        val flashIdx = withoutCatchAllDupes.indexOfFirst {
            val t = it.label.trim().lowercase(Locale.ROOT)
            t == "flash" || t == "gemini flash"
        }
        val result = if (proIdx >= 0 && flashIdx >= 0 &&
            withoutCatchAllDupes[proIdx].usedPct == withoutCatchAllDupes[flashIdx].usedPct &&
            withoutCatchAllDupes[proIdx].resetsAt == withoutCatchAllDupes[flashIdx].resetsAt
        ) {
            // The merged row takes Pro's position, detail and note, and Flash's row is removed.
            // Only the first Pro and first Flash match are considered.
            withoutCatchAllDupes.mapIndexedNotNull { idx, w ->
                when (idx) {
                    flashIdx -> null
                    proIdx -> QuotaWindowInfo(
                        label  = "Gemini",
                        usedPct = w.usedPct,
                        resetsAt = w.resetsAt,
                        detail = w.detail,
                        note   = w.note,
                    )
                    else -> w
                }
            }
        } else {
            withoutCatchAllDupes
        }

        // Keep one row per displayed bar.
        return result.distinctBy { "${it.displayTitle}|${it.usedPct}|${it.resetsAt ?: ""}" }
    }
}
