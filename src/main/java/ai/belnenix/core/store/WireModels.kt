/*
 * Flattens machine records into vendor quota entries and maps vendor identifiers to display
 * labels. Machines and then their vendors are walked in list order, so the first occurrence of
 * each pair is the one kept.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import java.util.Locale

// One entry per machine and vendor with a live quota; duplicates of the same machine id and vendor are skipped.
fun List<MachineInfo>.liveVendorQuotas(): List<LiveVendorQuotaEntry> {
    val out = mutableListOf<LiveVendorQuotaEntry>()
    val seen = mutableSetOf<String>()
    for (m in this) {
        for (v in m.vendors) {
            val q = v.quota ?: continue
            val windows = q.activeWindows()
            // A quota with no active windows is still kept when it has a display plan; only quotas
            // lacking both are dropped.
            if (windows.isEmpty() && q.displayPlan == null) continue
            if (seen.add("${m.id}:${v.vendor}")) {
                out += LiveVendorQuotaEntry(m.name, v.vendor, q, windows)
            }
        }
    }
    return out
}

/**
 * Lowercasing with Locale.ROOT keeps matching independent of the device locale; an unknown id such
 * as "foo" falls through to "Foo".
 */
fun vendorDisplayName(vendor: String): String = when (vendor.lowercase(Locale.ROOT)) {
    "claude" -> "Claude Code"
    "codex" -> "Codex"
    "cursor" -> "Grok Build"
    "grokbuild" -> "Grok CLI"
    "grokbot" -> "Grok Bot"
    "hermes" -> "Hermes"
    "openclaw" -> "OpenClaw"
    "opencode" -> "OpenCode"
    "geminicli" -> "Gemini CLI"
    "antigravitycli" -> "Antigravity CLI"
    "antigravity" -> "Antigravity"
    "cursorcli" -> "Cursor CLI"
    "trae" -> "Trae"
    "traecn" -> "Trae CN"
    "kiro" -> "Kiro"
    "codebuddy" -> "CodeBuddy"
    "workbuddy" -> "WorkBuddy"
    "dots" -> "OpenAI Dots"
    "dsh" -> "DeepSeek"
    "muse" -> "Meta Muse"
    "windsurf" -> "Windsurf"
    "pi" -> "Pi"
    "belnenix" -> localizedText("Belnenix", "Belnenix 内置运行")
    else -> vendor.replaceFirstChar { it.uppercase(Locale.ROOT) }
}
