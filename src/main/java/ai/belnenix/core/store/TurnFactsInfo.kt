/*
 * Serializable per-turn counters and outcome flags, which summaryLine turns into one localized
 * line joined with " · ".
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TurnFactsInfo(
    val edited: Int = 0,
    val commands: Int = 0,
    @SerialName("last_failed") val lastFailed: Boolean = false,
    val tests: Boolean? = null,
    val build: Boolean? = null,
) {
    /** Plain-language summary line under a turn; empty when there's nothing worth showing. */
    fun summaryLine(): String {
        // Parts are added in a fixed order, and zero counts and null results add nothing, so
        // all-default facts give an empty string.
        val parts = buildList {
            if (edited > 0) add(localizedText("Files changed: $edited", "改了 $edited 个文件"))
            if (commands > 0) add(localizedText("Commands run: $commands", "跑了 $commands 条命令"))
            when (tests) {
                true -> add(localizedText("Tests passed", "测试通过"))
                false -> add(localizedText("Tests failed", "测试未过"))
                null -> {}
            }
            when (build) {
                true -> add(localizedText("Build passed", "构建通过"))
                false -> add(localizedText("Build failed", "构建未过"))
                null -> {}
            }
            // A failed last command shows only if no test or build failure is already listed;
            // lastFailed with tests=false gives just "Tests failed".
            if (lastFailed && tests != false && build != false) add(localizedText("Last command failed", "末条命令失败"))
        }
        return parts.joinToString(" · ")
    }
}
