/*
 * Builds the stats card of the Me screen from HomeStore data and the IM bot list. Row taps set
 * MutableState flags owned by the caller, which opens the add-source or usage sheet, or they show
 * an informational dialog through the overlay. The usage row's label shows only the most relevant
 * non-zero figure, so the card stays short.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.ImBotInfo
import ai.belnenix.core.store.StatsFormatters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MeScreenStatsSection(
    private val store: HomeStore,
    private val imList: List<ImBotInfo>,
    private val overlay: OverlayController,
    private val showAddSourceSheet: MutableState<Boolean>,
    private val showUsageSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // ── Stats ──
        val statsReport = store.statsReport
        // If today has no entry in the daily map, it counts as 0 tokens, so that day is treated as
        // having no usage.
        val todayTokens = statsReport.dailyTokens[statsReport.today] ?: 0L
        // Priority is today's tokens, then streak, then all-time total. For example, today 0 with
        // a streak of 3 gives "3d streak". All zero gives an empty string.
        val statsLabel = when {
            todayTokens > 0L -> localizedText(
                "Today " + StatsFormatters.tokens(todayTokens),
                "今日 " + StatsFormatters.tokens(todayTokens),
            )
            statsReport.currentStreak > 0 -> localizedText(
                "${statsReport.currentStreak}d streak",
                "连续 ${statsReport.currentStreak} 天",
            )
            statsReport.totalTokens > 0L -> StatsFormatters.tokens(statsReport.totalTokens)
            else -> ""
        }
        Column(
            modifier = belnenixSurface(Modifier.fillMaxWidth(), 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The value depends only on whether any compute source exists: "Ready" for one or
            // more, "Add" for none.
            MeLineRow(
                icon = BelnenixGlyph.CPU_SPARK,
                title = localizedText("Custom API Keys", "自有模型密钥"),
                valueText = if (store.computeSources.isNotEmpty()) localizedText("Ready", "已就绪") else localizedText("Add", "添加"),
            ) { showAddSourceSheet.value = true }
            RowHairline(52.dp)
            // A blank label becomes null through takeIf, so with no activity the row shows no
            // value text at all.
            MeLineRow(
                icon = BelnenixGlyph.BOLT,
                title = localizedText("Activity & Usage", "活动与用量"),
                valueText = statsLabel.takeIf { it.isNotBlank() },
            ) {
                // A 30-day stats refresh is requested before the usage sheet's flag is set.
                store.refreshStats(days = 30)
                showUsageSheet.value = true
            }
            // The IM row and its divider appear only when no bots are connected. With bots
            // present, the card ends after the usage row.
            if (imList.isEmpty()) {
                RowHairline(52.dp)
                MeLineRow(
                    icon = BelnenixGlyph.CHAT_BUBBLE,
                    title = localizedText("IM Channels", "IM 渠道"),
                    valueText = localizedText("Not Connected", "未连接"),
                ) {
                    // onConfirm is empty, so the dialog only tells the user to run the terminal
                    // command.
                    overlay.showConfirm(
                        title = localizedText("Connect a messaging app", "连接 IM 渠道"),
                        message = localizedText("Run belnenix im in the terminal on your connected computer to set up Feishu or Telegram.", "在已连接电脑终端运行 belnenix im 即可绑定飞书或 Telegram 机器人。"),
                        confirmText = localizedText("OK", "知道了"),
                        onConfirm = {},
                    )
                }
            }
        }
    }
}
