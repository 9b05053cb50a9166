package ai.belnenix.app.ui

import ai.belnenix.core.design.MiniKeyButton
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.SoulSphereEngine
import ai.belnenix.core.design.SoulSphereView
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.StatsFormatters

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.LocalDate

@Composable
fun UsageAnalyticsScreenContent(
    store: HomeStore,
    controller: OverlayController? = null,
    onSelectSession: (String) -> Unit = {},
) {
    // These states use remember, so they reset when the composable leaves composition or the
    // activity is recreated.
    val p = BelnenixTheme.p
    val t = BelnenixTheme.t
    val report = store.statsReport
    var period by remember { mutableStateOf("30d") }
    var span by remember { mutableStateOf("5w") }
    var selectedDay by remember { mutableStateOf<String?>(null) }
    var heavyTab by remember { mutableStateOf("vendors") }
    // These keys must match the period chip values below. Any other key, such as "all", means no
    // day limit.
    val daysParam =
        when (period) {
            "1d" -> 1
            "7d" -> 7
            "30d" -> 30
            else -> null
        }
    // The effect is keyed on period, so it refreshes on first show (30 days) and on each period
    // change. "all" maps to null days.
    LaunchedEffect(period) { store.refreshStats(daysParam) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // If report.today doesn't parse, the grids anchor on the device's date. They are rebuilt
        // only when report.today changes.
        val today = remember(report.today) { runCatching { LocalDate.parse(report.today) }.getOrElse { LocalDate.now() } }
        val todayToken = report.dailyTokens[report.today] ?: 0L
        val todaySaid = report.dailySaid[report.today] ?: 0
        // The larger of the two counts is used, so the label is never lower than the number of
        // days with messages in dailySaid.
        val activeDays = maxOf(report.dailySaid.values.count { it > 0 }, report.activeDays)
        val streakLabel =
            when {
                report.currentStreak > 0 ->
                    localizedText("${report.currentStreak}-day streak", "连续 ${report.currentStreak} 天")
                activeDays > 0 -> localizedText("Active days: $activeDays", "活跃 $activeDays 天")
                else -> localizedText("Your activity streak starts here", "连续记录从这里开始")
            }
        val hasHourly = report.hourlyTokens.any { it > 0 }
        // The index is the hour of day. On a tie, maxByOrNull keeps the earliest hour. The 15
        // fallback only covers an empty list, and it is never shown because hasHourly gates the
        // label.
        val peakHour = report.hourlyTokens.withIndex().maxByOrNull { it.value }?.index ?: 15
        Column(
            Modifier.fillMaxWidth().belnenixSurface(22.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                BelnenixIcon(
                    BelnenixGlyph.BOLT,
                    if (report.currentStreak > 0) p.amber else p.muted,
                    size = 18.dp
                )
                BasicText(streakLabel, style = t.soulTitle.copy(color = p.text))
                Spacer(Modifier.weight(1f))
                // Refresh reuses the current period's day limit, and its label switches while
                // statsLoading is true.
                MiniKeyButton(
                    localizedText(
                        if (store.statsLoading) "Syncing…" else "Refresh",
                        if (store.statsLoading) "同步…" else "刷新"
                    ),
                    onClick = { store.refreshStats(daysParam) }
                )
                // The sphere is drawn static here.
                SoulSphereView(SoulSphereEngine.Mood.IDLE, size = 34.dp, animated = false)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // When there are no tokens, Today shows the message count, and "—" only when both
                // are zero.
                listOf(
                    localizedText("Today", "今天") to (
                        if (todayToken > 0L) StatsFormatters.tokensZh(todayToken)
                        else if (todaySaid > 0) localizedText("$todaySaid messages", "$todaySaid 次")
                        else "—"
                        ),
                    localizedText("This week", "本周") to (
                        if (report.last7TokensNow > 0L) StatsFormatters.tokensZh(report.last7TokensNow) else "—"
                        ),
                    localizedText("Active days", "活跃天数") to localizedText("$activeDays days", "$activeDays 天"),
                ).forEach { (label, value) ->
                    Column(
                        Modifier.weight(1f).belnenixCardWell(12.dp).padding(horizontal = 11.dp, vertical = 9.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        BasicText(
                            value,
                            style = t.bodyStrong.copy(color = p.text),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        BasicText(label, style = t.microRegular.copy(color = p.muted), maxLines = 1)
                    }
                }
            }
            if (span == "5w") {
                // Five weeks, Monday first, ending with the current week.
                val weeks = remember(today) {
                    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this offset puts
                    // the first cell on the Monday four weeks before this week's Monday, and puts
                    // today in the last row at its own weekday column. For a Wednesday (3) the
                    // offset is -30. The first cell is today-30, and week 4, weekday 2 gives
                    // 28+2-30 = 0.
                    val offset = -(today.dayOfWeek.value + 27).toLong()
                    List(5) { week ->
                        List(7) { weekday ->
                            val delta = week * 7 + weekday + offset
                            // LocalDate.toString() gives the ISO yyyy-MM-dd form. It must match
                            // the keys of dailyTokens, dailySaid and dailyCost and the
                            // report.today string, or every lookup falls back to zero.
                            Triple(today.plusDays(delta).toString(), delta > 0L, delta == 0L)
                        }
                    }
                }
                // Future cells count as zero, and the maximum is floored at 1, so the ratio below
                // never divides by zero, even when the whole range is empty. The value is
                // recomputed only when the grid or the dailyTokens map changes.
                val maxTokens = remember(weeks, report.dailyTokens) {
                    weeks.flatten()
                        .map { (day, future, _) -> if (!future) report.dailyTokens[day] ?: 0L else 0L }
                        .maxOrNull()?.coerceAtLeast(1L) ?: 1L
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        listOf(
                            localizedText("M", "一"),
                            localizedText("T", "二"),
                            localizedText("W", "三"),
                            localizedText("T", "四"),
                            localizedText("F", "五"),
                            localizedText("S", "六"),
                            localizedText("S", "日"),
                        ).forEach { label ->
                            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                BasicText(label, style = t.microRegular.copy(color = p.muted))
                            }
                        }
                    }
                    weeks.forEach { week ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            week.forEach { (day, future, isToday) ->
                                val tokens = if (!future) report.dailyTokens[day] ?: 0L else 0L
                                // This is the day's share of the busiest visible day, and it picks
                                // one of four green levels. With a max of 1000, a day of 300 gives
                                // 0.3, which is alpha 0.46. The busiest day always lands in the
                                // top bucket.
                                val ratio = tokens.toDouble() / maxTokens
                                val cellColor =
                                    when {
                                        // Future cells are checked before the token count, so they
                                        // always look dimmed, whatever the map holds for those
                                        // dates.
                                        future -> p.codeWell.copy(alpha = 0.4f)
                                        tokens <= 0L -> p.codeWell
                                        ratio < 0.18 -> p.green.copy(alpha = 0.24f)
                                        ratio < 0.44 -> p.green.copy(alpha = 0.46f)
                                        ratio < 0.74 -> p.green.copy(alpha = 0.7f)
                                        else -> p.green.copy(alpha = 0.94f)
                                    }
                                val selected = selectedDay == day
                                // Today is outlined only while nothing is selected. Once a day is
                                // picked, only that day is outlined.
                                val outlined = selected || (selectedDay == null && isToday)
                                Box(
                                    Modifier.weight(1f).aspectRatio(1f)
                                        .clip(RoundedCornerShape(8.5.dp))
                                        .background(cellColor, RoundedCornerShape(8.5.dp))
                                        .then(
                                            if (outlined) Modifier.border(1.5.dp, p.text, RoundedCornerShape(8.5.dp))
                                            else Modifier
                                        )
                                        .clickable(enabled = !future) { selectedDay = if (selected) null else day }
                                )
                            }
                        }
                    }
                }
            } else {
                // 26 weeks as columns; days after today stay blank.
                val weeks = remember(today) {
                    // This uses the same scheme as the five-week grid, stretched to 26 columns.
                    // For a Wednesday the offset is -177, and column 25, weekday 2 gives 175+2-177
                    // = 0, so today sits in the last column. Cells with a positive delta come
                    // after today and become null.
                    val offset = -(today.dayOfWeek.value + 174).toLong()
                    List(26) { week ->
                        List(7) { weekday ->
                            val delta = week * 7 + weekday + offset
                            if (delta > 0L) null else today.plusDays(delta).toString()
                        }
                    }
                }
                val maxTokens = remember(weeks, report.dailyTokens) {
                    weeks.flatten()
                        .mapNotNull { day -> day?.let { report.dailyTokens[it] ?: 0L } }
                        .maxOrNull()?.coerceAtLeast(1L) ?: 1L
                }
                // Starting the scroll state at Int.MAX_VALUE opens the strip at its far end, so
                // the current week is in view and older weeks are reached by scrolling back.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState(Int.MAX_VALUE)),
                    horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                ) {
                    for (week in 0 until 26) {
                        Column(verticalArrangement = Arrangement.spacedBy(3.5.dp)) {
                            for (weekday in 0 until 7) {
                                val day = weeks[week][weekday]
                                if (day == null) {
                                    // A same-sized blank keeps the weekday rows aligned in columns
                                    // that end before Sunday.
                                    Spacer(Modifier.size(12.dp))
                                } else {
                                    val tokens = report.dailyTokens[day] ?: 0L
                                    val ratio = tokens.toDouble() / maxTokens
                                    val cellColor =
                                        when {
                                            tokens <= 0L -> p.codeWell
                                            ratio < 0.18 -> p.green.copy(alpha = 0.24f)
                                            ratio < 0.44 -> p.green.copy(alpha = 0.46f)
                                            ratio < 0.74 -> p.green.copy(alpha = 0.7f)
                                            else -> p.green.copy(alpha = 0.94f)
                                        }
                                    val selected = selectedDay == day
                                    // This compares against the report.today string rather than
                                    // the parsed date. It matches the five-week grid's isToday
                                    // only while report.today parses.
                                    val outlined = selected || (selectedDay == null && day == report.today)
                                    Box(
                                        Modifier.size(12.dp)
                                            .background(cellColor, RoundedCornerShape(3.dp))
                                            .then(
                                                if (outlined) Modifier.border(1.dp, p.text, RoundedCornerShape(3.dp))
                                                else Modifier
                                            )
                                            .clickable { selectedDay = if (selected) null else day }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // selectedDay outlives a switch between spans, so the detail row can show a day that
            // isn't in the grid being shown. Parts with a zero value are left out rather than
            // shown as 0.
            selectedDay?.let { day ->
                val dayTokens = report.dailyTokens[day] ?: 0L
                val daySaid = report.dailySaid[day] ?: 0
                val dayCost = report.dailyCost[day] ?: 0.0
                Row(
                    Modifier.fillMaxWidth().belnenixCardWell(10.dp).padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Dropping the first five characters of the ISO date removes the year and its
                    // dash, leaving month-day.
                    BasicText(day.drop(5), style = t.captionStrong.copy(color = p.text))
                    if (daySaid > 0) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            BelnenixIcon(BelnenixGlyph.CHAT_BUBBLE, p.secondary, size = 11.dp)
                            BasicText("$daySaid", style = t.monoMicro.copy(color = p.secondary))
                        }
                    }
                    if (dayTokens > 0L) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            BelnenixIcon(BelnenixGlyph.BOLT, p.green, size = 11.dp)
                            BasicText(StatsFormatters.tokensZh(dayTokens), style = t.monoMicro.copy(color = p.text))
                        }
                    }
                    if (dayCost > 0.0) {
                        BasicText(StatsFormatters.usd(dayCost), style = t.monoMicro.copy(color = p.muted))
                    }
                    Spacer(Modifier.weight(1f))
                    BelnenixIcon(
                        BelnenixGlyph.XMARK,
                        p.muted,
                        modifier = Modifier.clickable { selectedDay = null },
                        size = 11.dp
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    BelnenixIcon(BelnenixGlyph.CLOCK_ROUTINE, p.violet, size = 12.dp)
                    BasicText(
                        if (hasHourly) String.format("%02d:00", peakHour) else "—",
                        style = t.monoMicro.copy(color = p.secondary)
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    BelnenixIcon(BelnenixGlyph.SPARKLES_ACCENT, p.amber, size = 12.dp)
                    BasicText(
                        if (report.longestStreak > 0) {
                            localizedText("${report.longestStreak} days", "${report.longestStreak}天")
                        } else "—",
                        style = t.monoMicro.copy(color = p.secondary)
                    )
                }
                if (report.remoteAnswered > 0) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        BelnenixIcon(BelnenixGlyph.PHONE, p.green, size = 12.dp)
                        BasicText("${report.remoteAnswered}", style = t.monoMicro.copy(color = p.secondary))
                    }
                }
                Spacer(Modifier.weight(1f))
                // The chip is labelled with the span it switches to, not the one on screen.
                Box(
                    Modifier.clip(CircleShape).background(p.chip, CircleShape)
                        .clickable { span = if (span == "5w") "26w" else "5w" }
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    BasicText(
                        localizedText(
                            if (span == "5w") "6 months" else "5 weeks",
                            if (span == "5w") "半年" else "5周"
                        ),
                        style = t.micro.copy(color = p.secondary)
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    BasicText(localizedText("Less", "少"), style = t.microRegular.copy(color = p.muted))
                    // These swatches are the same five colours as the grid buckets, in the same
                    // order. Change the buckets and the legend together.
                    listOf(
                        p.codeWell,
                        p.green.copy(alpha = 0.24f),
                        p.green.copy(alpha = 0.46f),
                        p.green.copy(alpha = 0.7f),
                        p.green.copy(alpha = 0.94f),
                    ).forEach { swatch ->
                        Box(Modifier.size(8.5.dp).background(swatch, RoundedCornerShape(2.5.dp)))
                    }
                    BasicText(localizedText("More", "多"), style = t.microRegular.copy(color = p.muted))
                }
            }
        }
        Column(
            Modifier.fillMaxWidth().belnenixSurface(22.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    BelnenixIcon(BelnenixGlyph.BOLT, p.green, size = 14.dp)
                    BasicText(localizedText("Usage", "算力"), style = t.headline.copy(color = p.text))
                    // The info icon appears only when noUsageNote is present. The dialog's confirm
                    // action does nothing.
                    report.noUsageNote?.let { note ->
                        BelnenixIcon(
                            BelnenixGlyph.INFO,
                            p.muted,
                            modifier = Modifier.clickable {
                                controller?.showConfirm(
                                    localizedText("How usage is counted", "精确统计口径"),
                                    localizedText(
                                        "Totals use recorded token counts. $note chats with missing counts contribute to active days.",
                                        "仅汇总原始对话日志中的精确整数 Token，零字符估算。另有 $note 对话未写入整数明细，仅计入活跃天数。"
                                    ),
                                    localizedText("OK", "知道了")
                                ) {}
                            },
                            size = 13.dp
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.clip(CircleShape)
                        .background(p.text.copy(alpha = 0.038f), CircleShape)
                        .border(0.5.dp, p.line.copy(alpha = 0.7f), CircleShape)
                        .padding(2.5.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.5.dp)
                ) {
                    listOf(
                        "1d" to localizedText("Today", "今天"),
                        "7d" to localizedText("7 days", "7天"),
                        "30d" to localizedText("30 days", "30天"),
                        "all" to localizedText("All", "全部"),
                    ).forEach { selection ->
                        val active = period == selection.first
                        Box(
                            Modifier.clip(CircleShape)
                                .background(if (active) p.lift else Color.Transparent, CircleShape)
                                .then(if (active) Modifier.border(0.5.dp, p.tileEdge, CircleShape) else Modifier)
                                .clickable { period = selection.first }
                                .padding(horizontal = 9.dp, vertical = 4.5.dp)
                        ) {
                            BasicText(
                                selection.second,
                                style = (if (active) t.captionStrong else t.captionMedium)
                                    .copy(color = if (active) p.text else p.secondary)
                            )
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                BasicText(StatsFormatters.tokensZh(report.totalTokens), style = t.display.copy(color = p.text))
                if (report.last7TokensBefore > 0L) {
                    // The week-over-week change is given as a whole percent, and the guard avoids
                    // dividing by zero. Going from 1000 to 1500 gives +50. toInt truncates toward
                    // zero, so -12.7 shows as -12%.
                    val delta = ((report.last7TokensNow - report.last7TokensBefore) * 100.0 / report.last7TokensBefore).toInt()
                    val deltaLabel = "${if (delta >= 0) "+" else ""}$delta%"
                    Box(
                        Modifier.background(
                            if (delta >= 0) p.green.copy(alpha = 0.14f) else p.chip,
                            CircleShape
                        ).padding(horizontal = 7.dp, vertical = 2.dp)
                    ) {
                        BasicText(
                            deltaLabel,
                            style = t.micro.copy(color = if (delta >= 0) p.green else p.secondary)
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                if (report.totalCostUsd > 0.0) {
                    BasicText(
                        "≈ ${StatsFormatters.usd(report.totalCostUsd)}",
                        style = t.headline.copy(color = p.secondary)
                    )
                }
            }
            // The total is floored at 1 so the weight division is safe when every count is zero.
            val tokenTotal = (report.cacheReadTokens + report.cacheWriteTokens + report.inputTokens +
                report.outputTokens + report.reasoningTokens).coerceAtLeast(1L)
            val segments = listOf(
                report.cacheReadTokens to p.green,
                (report.inputTokens + report.cacheWriteTokens) to p.unread,
                report.outputTokens to p.violet,
                report.reasoningTokens to p.amber,
            ).filter { it.first > 0L }
            // Zero-valued categories are filtered out, so the bar is drawn only when at least one
            // count is positive.
            if (segments.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(p.chip),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    segments.forEach { (tokens, color) ->
                        Box(
                            Modifier.weight((tokens.toFloat() / tokenTotal).coerceAtLeast(0.03f))
                                .height(8.dp)
                                .background(color, RoundedCornerShape(4.dp))
                        )
                    }
                }
            }
            // This list always has exactly four entries. The last slot is Reasoning when there are
            // reasoning tokens and the chat count otherwise, and the 2×2 loop below indexes it as
            // row*2+col.
            val tiles = listOf(
                Triple(
                    BelnenixGlyph.BOLT_HORIZONTAL,
                    p.green,
                    localizedText("Cache", "缓存") to (report.cacheHitPct?.let { String.format("%.1f%%", it) } ?: "—")
                ),
                Triple(
                    BelnenixGlyph.ARROW_DOWN_CIRCLE,
                    p.unread,
                    localizedText("Input", "输入") to
                        StatsFormatters.tokensZh(report.inputTokens + report.cacheWriteTokens)
                ),
                Triple(
                    BelnenixGlyph.ARROW_UP,
                    p.violet,
                    localizedText("Output", "输出") to StatsFormatters.tokensZh(report.outputTokens)
                ),
                if (report.reasoningTokens > 0L) {
                    Triple(
                        BelnenixGlyph.BRAIN_SPARK,
                        p.amber,
                        localizedText("Reasoning", "思考") to StatsFormatters.tokensZh(report.reasoningTokens)
                    )
                } else {
                    Triple(
                        BelnenixGlyph.CHATS_STACK,
                        p.amber,
                        localizedText("Chats", "对话") to
                            localizedText("${report.sessions} chats", "${report.sessions} 场")
                    )
                },
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (row in 0 until 2) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        for (col in 0 until 2) {
                            // This depends on tiles holding exactly four entries. A fifth would be
                            // ignored, and a third would throw.
                            val (glyph, tint, labels) = tiles[row * 2 + col]
                            Row(
                                Modifier.weight(1f).belnenixCardWell(12.dp).padding(horizontal = 11.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(9.dp)
                            ) {
                                BelnenixIcon(glyph, tint, size = 16.dp)
                                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    BasicText(labels.second, style = t.bodyStrong.copy(color = p.text), maxLines = 1)
                                    BasicText(labels.first, style = t.microRegular.copy(color = p.muted), maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any unknown tab value falls back to the vendors list.
        val breakdown = when (heavyTab) {
            "heavy" -> report.heavySessions
            "projects" -> report.projects
            "models" -> report.models
            else -> report.vendors
        }
        // The max is taken over the whole list, not just the eight rows shown, and is floored at 1
        // for the bar division.
        val maxTokens = breakdown.maxOfOrNull { it.tokens }?.coerceAtLeast(1L) ?: 1L
        val rowGlyph = when (heavyTab) {
            "heavy" -> BelnenixGlyph.CHAT_BUBBLE
            "projects" -> BelnenixGlyph.DOCK_FOLDER
            "models" -> BelnenixGlyph.SPARKLES_ACCENT
            else -> BelnenixGlyph.CPU_SPARK
        }
        Column(
            Modifier.fillMaxWidth().belnenixSurface(22.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    BelnenixIcon(BelnenixGlyph.STACK_3D, p.violet, size = 14.dp)
                    BasicText(localizedText("Activity", "足迹"), style = t.headline.copy(color = p.text))
                }
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.clip(CircleShape)
                        .background(p.text.copy(alpha = 0.038f), CircleShape)
                        .border(0.5.dp, p.line.copy(alpha = 0.7f), CircleShape)
                        .padding(2.5.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.5.dp)
                ) {
                    listOf(
                        "vendors" to localizedText("Tools", "工具"),
                        "projects" to localizedText("Projects", "项目"),
                        "models" to localizedText("Models", "模型"),
                        "heavy" to localizedText("Chats", "对话"),
                    ).forEach { entry ->
                        val active = heavyTab == entry.first
                        Box(
                            Modifier.clip(CircleShape)
                                .background(if (active) p.lift else Color.Transparent, CircleShape)
                                .then(if (active) Modifier.border(0.5.dp, p.tileEdge, CircleShape) else Modifier)
                                .clickable { heavyTab = entry.first }
                                .padding(horizontal = 9.dp, vertical = 4.5.dp),
                        ) {
                            BasicText(
                                entry.second,
                                style = (if (active) t.captionStrong else t.captionMedium)
                                    .copy(color = if (active) p.text else p.secondary)
                            )
                        }
                    }
                }
            }
            // Only the first eight entries are listed. Rank 0 gets the green icon and bar.
            if (breakdown.isEmpty()) {
                BasicText(localizedText("No activity yet", "暂无记录"), style = t.footnote.copy(color = p.muted))
            } else breakdown.take(8).forEachIndexed { rank, item ->
                if (rank > 0) {
                    RowHairline(46.dp)
                }
                // Each bar is relative to the largest entry and clamped, so small rows stay
                // visible. 30 of 1000 tokens gives 0.03, which is drawn as 0.04.
                val fraction = (item.tokens.toFloat() / maxTokens).coerceIn(0.04f, 1f)
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = item.inHome && item.sessionId != null) {
                            item.sessionId?.let { onSelectSession(it) }
                        }
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(11.dp)
                ) {
                    Box(
                        Modifier.size(35.dp).belnenixCardWell(10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        BelnenixIcon(
                            rowGlyph,
                            if (rank == 0) p.green else p.secondary,
                            size = 16.dp
                        )
                    }
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            BasicText(
                                item.title,
                                modifier = Modifier.weight(1f, fill = false),
                                style = t.bodyMedium.copy(color = p.text),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            if (item.sessions > 0) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(2.5.dp)
                                ) {
                                    BelnenixIcon(BelnenixGlyph.CHAT_BUBBLE, p.muted, size = 10.dp)
                                    BasicText("${item.sessions}", style = t.monoMicro.copy(color = p.muted))
                                }
                            }
                            Spacer(Modifier.weight(1f))
                            if (item.costUsd > 0.0) {
                                BasicText(
                                    StatsFormatters.usd(item.costUsd),
                                    style = t.monoMicro.copy(color = p.muted)
                                )
                            }
                            BasicText(
                                StatsFormatters.tokensZh(item.tokens),
                                style = t.monoSmall.copy(color = p.text, fontWeight = FontWeight.SemiBold)
                            )
                        }
                        Box(Modifier.fillMaxWidth().height(4.dp).background(p.chip, CircleShape)) {
                            Box(
                                Modifier.fillMaxWidth(fraction).height(4.dp)
                                    .background(
                                        if (rank == 0) p.green else p.violet.copy(alpha = 0.72f),
                                        CircleShape
                                    )
                            )
                        }
                    }
                }
            }
        }
    }
}
