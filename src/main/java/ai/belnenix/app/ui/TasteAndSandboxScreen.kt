/*
 * Draws the Memory tab and several related screens in Jetpack Compose from the state held by
 * `HomeStore`. `TasteScreen` hosts a three-page pager: capabilities (personas, skills, rules and
 * proposals), notes, and a review. It keeps the flags for its bottom sheets in local state and
 * hands the pages callbacks that set them. `UsageAnalyticsScreenContent` renders
 * `store.statsReport` as a streak header, a heatmap, a token breakdown and a ranked activity list,
 * and asks the store to refresh whenever the chosen period changes. `ArtifactWebSandbox` loads an
 * HTML string into a WebView after inserting theme variables and a small script bridge.
 * `DeskTakeoverScreen` keeps a normalized pointer position driven by drag gestures. User actions
 * go back to the store through calls such as `reflectNow`, `dropTenet`, `sendSay`,
 * `createOwnerMatter` and `refreshStats`.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.GlassCircleButton
import ai.belnenix.core.design.MiniKeyButton
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.PorcelainSegmentTrack
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.SectionLabelRow
import ai.belnenix.core.design.SoulPortraitMedallion
import ai.belnenix.core.design.SoulSphereEngine
import ai.belnenix.core.design.SoulSphereView
import ai.belnenix.core.design.TrayAction
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixCodePaper
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.design.belnenixGlass
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MemoryProposalItem
import ai.belnenix.core.store.ProjectionNoteItem
import ai.belnenix.core.store.ProjectionViewData
import ai.belnenix.core.store.QuoteAnchor
import ai.belnenix.core.store.SkillCraftItem
import ai.belnenix.core.store.SoulPersonaItem
import ai.belnenix.core.store.StatsFormatters
import ai.belnenix.core.store.TenetRuleItem
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.webkit.WebView
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top-level Memory screen: a segment track and context button above a three-page pager, plus up to
 * four sheets (proposals, all skills, all rules, one skill) emitted after the pager column. Each
 * sheet is driven by its own remembered flag or selection, so several can be open at once if more
 * than one flag is set.
 */
@Composable
fun TasteScreen(
    store: HomeStore,
    overlay: OverlayController,
    initialSubPage: Int = 0,
    onOpenQuoteSession: (String) -> Unit,
) {
    // Palette is read once per composition and passed to the row helpers, so rows follow
    // light/dark changes on the next recomposition.
    val p = BelnenixTheme.p
    // The projection is read directly from the store on every recomposition, so sheet contents and
    // the proposal badge follow store updates without extra state here.
    val projection = store.projection
    val scope = rememberCoroutineScope()
    // Any out-of-range request is clamped to the three pages, so 5 opens page 2 and -1 opens page
    // 0.
    val startPage = initialSubPage.coerceIn(0, 2)
    // `pageCount` is a lambda fixed at 3; the `when` branches below route page 0, page 1 and every
    // other index (that is, 2).
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { 3 })
    // The pager state is remembered, so a later change to `initialSubPage` would not move it by
    // itself; this effect re-runs on each new value and animates to the clamped target, skipping
    // the animation when the pager is already there.
    LaunchedEffect(initialSubPage) {
        val target = initialSubPage.coerceIn(0, 2)
        if (pagerState.currentPage != target) pagerState.animateScrollToPage(target)
    }

    // Set from the all-skills sheet; a non-null value opens the single-skill sheet at the end of
    // this function, and null closes it.
    var selectedSkill by remember { mutableStateOf<SkillCraftItem?>(null) }
    var showProposals by remember { mutableStateOf(false) }
    var showAllSkills by remember { mutableStateOf(false) }
    var showAllRules by remember { mutableStateOf(false) }

    // The header row sits above a pager weighted to fill the rest of the column, so the pager
    // takes all the height the header leaves.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `progress` adds the swipe fraction to the current page, so halfway from page 1 to
            // page 2 it reads about 1.5 and the track indicator can follow the finger between
            // segments. Tapping a label animates the pager in a coroutine from the remembered
            // scope, because `animateScrollToPage` suspends. Page 0 gets a violet badge only while
            // proposals are waiting.
            PorcelainSegmentTrack(
                labels = listOf(
                    localizedText("Capabilities", "能力"),
                    localizedText("Notes", "笔记"),
                    localizedText("Review", "复盘"),
                ),
                progress = pagerState.currentPage + pagerState.currentPageOffsetFraction,
                onPress = { page -> scope.launch { pagerState.animateScrollToPage(page) } },
                badgedPages = if (projection.proposals.isEmpty()) emptyMap() else mapOf(0 to p.violet),
            )
            // The weighted spacer pushes the context button to the trailing edge, whatever the
            // width of the segment track.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The trailing button changes with the settled page: on page 0 it opens a menu of
                // the three capability sheets; on page 1 and page 2 it asks the store to reflect,
                // with "notes" and "mirror" respectively as the argument.
                when (pagerState.currentPage) {
                    0 -> GlassCircleButton(
                        BelnenixGlyph.PLUS,
                        {
                            // Offers the capability sheets through the overlay menu.
                            overlay.showMenu(
                                listOf(
                                    localizedText("Proposals", "提案") to { showProposals = true },
                                    localizedText("All skills", "全部技能") to { showAllSkills = true },
                                    localizedText("All rules", "全部规矩") to { showAllRules = true },
                                ),
                            )
                        },
                    )
                    // Pages 1 and 2 share one glyph but pass different strings to `reflectNow`, so
                    // the store can tell which page asked.
                    1 -> GlassCircleButton(BelnenixGlyph.SPARKLES_ACCENT, { store.reflectNow("notes") })
                    else -> GlassCircleButton(BelnenixGlyph.SPARKLES_ACCENT, { store.reflectNow("mirror") })
                }
            }
        }

        // Each page receives callbacks instead of the sheet flags, so the sheets stay owned by
        // this function even though the pages trigger them.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            when (page) {
                0 -> CapabilitiesPage(
                    store = store,
                    projection = projection,
                    onShowProposals = { showProposals = true },
                    onShowAllSkills = { showAllSkills = true },
                    onShowAllRules = { showAllRules = true },
                )
                1 -> NotesPage(store = store, onOpenQuoteSession = onOpenQuoteSession)
                else -> MirrorPage(store = store, onOpenQuoteSession = onOpenQuoteSession)
            }
        }
    }

    // The full proposal list; it is shown without a line limit because `ProposalRow` defaults
    // `maxLines` to `Int.MAX_VALUE`.
    if (showProposals) {
        MemorySheet(onDismiss = { showProposals = false }) {
            BasicText(
                text = localizedText("Proposals", "提案"),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(10.dp))
            Column(Modifier.fillMaxWidth().belnenixSurface(20.dp)) {
                // Hairlines go between rows only (index > 0), so one proposal gets no divider and
                // n proposals get n - 1.
                projection.proposals.forEachIndexed { index, item ->
                    if (index > 0) RowHairline(14.dp, 14.dp)
                    ProposalRow(item, p)
                }
            }
        }
    }

    // Lists every skill in the projection, whichever persona is selected on page 0; the title
    // carries the count, for example "All skills · 12".
    if (showAllSkills) {
        MemorySheet(onDismiss = { showAllSkills = false }) {
            BasicText(
                text = localizedText(
                    "All skills · ${projection.skills.size}",
                    "全部技能 · ${projection.skills.size}",
                ),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(10.dp))
            Column(Modifier.fillMaxWidth().belnenixSurface(20.dp)) {
                // The divider inset of 52dp starts it past the 36dp icon tile plus padding and
                // spacing, so it lines up with the text column rather than the icon.
                projection.skills.forEachIndexed { index, item ->
                    if (index > 0) RowHairline(52.dp, 14.dp)
                    // A tap closes this list and selects the skill in one click, so the
                    // single-skill sheet replaces the list instead of stacking on top of it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showAllSkills = false; selectedSkill = item }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(p.well, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center,
                        ) { BelnenixIcon(BelnenixGlyph.STACK_3D, p.text, size = 16.dp) }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            BasicText(item.name, style = BelnenixTheme.t.bodyStrong.copy(color = p.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            BasicText(item.summary, style = BelnenixTheme.t.caption.copy(color = p.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        BelnenixIcon(BelnenixGlyph.CHEVRON_RIGHT, p.muted, size = 11.dp)
                    }
                }
            }
        }
    }

    // Full rule list; unlike the folded section on page 0, each row here has a Remove action.
    if (showAllRules) {
        MemorySheet(onDismiss = { showAllRules = false }) {
            BasicText(
                text = localizedText(
                    "All rules · ${projection.tenets.size}",
                    "全部规矩 · ${projection.tenets.size}",
                ),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(10.dp))
            Column(Modifier.fillMaxWidth().belnenixSurface(20.dp)) {
                projection.tenets.forEachIndexed { index, item ->
                    if (index > 0) RowHairline(14.dp, 14.dp)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BasicText(item.scopeLabel, style = BelnenixTheme.t.micro.copy(color = p.violet))
                            // Remove goes straight to `store.dropTenet` with no confirmation; the
                            // row disappears once the projection no longer contains the rule.
                            BasicText(
                                text = localizedText("Remove", "移除"),
                                modifier = Modifier.clickable { store.dropTenet(item) },
                                style = BelnenixTheme.t.captionMedium.copy(color = p.muted),
                            )
                        }
                        // The title line is skipped when blank or identical to the body, so a rule
                        // whose title repeats its body shows its text only once. The statement is
                        // always drawn below it.
                        if (item.title.isNotBlank() && item.title != item.body) {
                            BasicText(item.title, style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
                        }
                        BasicText(item.statement, style = BelnenixTheme.t.bodyMedium.copy(color = p.secondary))
                    }
                }
            }
        }
    }

    // The single-skill sheet: name, summary, then the raw `skillMarkdown` in a monospace code
    // block with no rendering, and a Collapse button that clears the selection.
    selectedSkill?.let { sk ->
        MemorySheet(onDismiss = { selectedSkill = null }) {
            BasicText(sk.name, style = BelnenixTheme.t.headline.copy(color = p.text))
            Spacer(Modifier.height(4.dp))
            BasicText(sk.summary, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier.fillMaxWidth().belnenixCodePaper().padding(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The markdown is drawn as plain text, so headings and lists appear with their
                // markup characters.
                BasicText(text = sk.skillMarkdown, style = BelnenixTheme.t.monoSmall.copy(color = p.codeInk))
            }
            Spacer(Modifier.height(12.dp))
            // Collapse and dismiss both set `selectedSkill` to null; nothing else changes, so the
            // all-skills sheet does not come back.
            BelnenixKeycapButton(
                localizedText("Collapse", "收起"),
                { selectedSkill = null },
                Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * One mirror trait: an accent-tinted tag pill next to its sessions label.
 */
@Composable
private fun MirrorTraitRow(
    tag: String,
    accent: Color,
    sessionsLabel: String,
) {
    val p = BelnenixTheme.p
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(accent.copy(alpha = 0.14f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `Locale.ROOT` keeps the uppercase mapping the same on every device language, so a
            // tag does not change letters under a locale with special casing rules.
            BasicText(
                text = tag.uppercase(Locale.ROOT),
                style = TextStyle(
                    color = accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                ),
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(text = sessionsLabel, style = TextStyle(color = p.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}

private fun selectedSkill(state: MutableState<SkillCraftItem?>): SkillCraftItem? = state.value

private fun settingsVisible(state: MutableState<Boolean>): Boolean = state.value
private fun skillsVisible(state: MutableState<Boolean>): Boolean = state.value
private fun rulesVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSkillsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setRulesVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun launchTastePage(scope: CoroutineScope, pagerState: PagerState, page: Int) {
    scope.launch {
        pagerState.animateScrollToPage(page)
    }
}

private fun showTrayMenu(
    controller: OverlayController,
    settingsVisible: MutableState<Boolean>,
    skillsVisible: MutableState<Boolean>,
    rulesVisible: MutableState<Boolean>
) {
    controller.showTopMenu(
        listOf(
            TrayAction(localizedText("Assistant settings", "助手设定"), glyph = BelnenixGlyph.SLIDERS) {
                setSettingsVisible(settingsVisible, true)
            },
            TrayAction(localizedText("All skills", "全部技能"), glyph = BelnenixGlyph.STACK_3D) {
                setSkillsVisible(skillsVisible, true)
            },
            TrayAction(localizedText("All rules", "全部规矩"), glyph = BelnenixGlyph.CHECKMARK_SHIELD) {
                setRulesVisible(rulesVisible, true)
            }
        )
    )
}

/**
 * Usage statistics screen fed by `store.statsReport`: a streak and heatmap card, a token totals
 * card, and a ranked activity list. Local state holds the period, the heatmap span, the selected
 * day and the breakdown tab; only the period triggers a new fetch.
 */
@Composable
fun UsageAnalyticsScreenContent(
    store: HomeStore,
    overlay: OverlayController? = null,
    onSelectSession: (String) -> Unit = {},
) {
    val p = BelnenixTheme.p
    val t = BelnenixTheme.t
    val report = store.statsReport
    // Period keys are "1d", "7d", "30d" and "all"; they are mapped to a day count just below.
    var period by remember { mutableStateOf("30d") }
    // Heatmap span is "5w" or "26w"; the chip near the legend toggles between them.
    var span by remember { mutableStateOf("5w") }
    var selectedDay by remember { mutableStateOf<String?>(null) }
    // Breakdown tab key: "vendors", "projects", "models" or "heavy"; any other value falls back to
    // vendors.
    var breakdownTab by remember { mutableStateOf("vendors") }
    // "all", and any unknown key, gives null, which is passed to `refreshStats` as-is; for example
    // "7d" asks for 7.
    val daysParam =
        when (period) {
            "1d" -> 1
            "7d" -> 7
            "30d" -> 30
            else -> null
        }
    // Keyed on `period`, so the fetch runs on first composition and again each time the period
    // changes; span and tab changes only redraw from the current report.
    LaunchedEffect(period) { store.refreshStats(daysParam) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Falls back to the device's current date when `report.today` is not ISO text that
        // `LocalDate.parse` accepts; remembered per report date so the parse is not repeated on
        // every recomposition.
        val today = remember(report.today) { runCatching { LocalDate.parse(report.today) }.getOrElse { LocalDate.now() } }
        // Today's totals are looked up under the report's own date key, and missing entries count
        // as zero.
        val todayToken = report.dailyTokens[report.today] ?: 0L
        val todaySaid = report.dailySaid[report.today] ?: 0
        // Takes the larger of the days with at least one message in `dailySaid` and the report's
        // `activeDays`, so neither source can make the number lower than the other; with 4
        // non-zero days in the map and 6 reported, it shows 6.
        val activeDays = maxOf(report.dailySaid.values.count { it > 0 }, report.activeDays)
        // Wording falls back in order: a running streak, then an active-day count, then an opening
        // line when both are zero.
        val streakLabel =
            when {
                report.currentStreak > 0 ->
                    localizedText("${report.currentStreak}-day streak", "连续 ${report.currentStreak} 天")
                activeDays > 0 -> localizedText("Active days: $activeDays", "活跃 $activeDays 天")
                else -> localizedText("Your activity streak starts here", "连续记录从这里开始")
            }
        // The peak hour is only shown when at least one hourly bucket is non-zero; otherwise a
        // dash replaces it.
        val hasHourly = report.hourlyTokens.any { it > 0 }
        // Index of the largest hourly bucket; the first one wins on ties, and 15 is used only when
        // the list is empty.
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
                // Shows a syncing label while `statsLoading` is true; tapping refetches with the
                // current period's day count.
                MiniKeyButton(
                    localizedText(
                        if (store.statsLoading) "Syncing…" else "Refresh",
                        if (store.statsLoading) "同步…" else "刷新"
                    ),
                    onClick = { store.refreshStats(daysParam) }
                )
                SoulSphereView(SoulSphereEngine.Mood.IDLE, size = 34.dp, animated = false)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Three equal-width tiles. Today shows tokens when there are any, otherwise the
                // message count, otherwise a dash; this week uses `last7TokensNow`.
                listOf(
                    localizedText("Today", "今天") to (
                        if (todayToken > 0L) StatsFormatters.tokens(todayToken)
                        else if (todaySaid > 0) localizedText("$todaySaid messages", "$todaySaid 次")
                        else "—"
                        ),
                    localizedText("This week", "本周") to (
                        if (report.last7TokensNow > 0L) StatsFormatters.tokens(report.last7TokensNow) else "—"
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
            // Two layouts share one selection: the five-week grid fills the width with square
            // cells, while the 26-week grid uses fixed 12dp cells in a horizontally scrolling row.
            if (span == "5w") {
                // Five weeks, Monday first, ending with the current week.
                val weeks = remember(today) {
                    // `dayOfWeek.value` runs from 1 for Monday to 7 for Sunday. The first cell's
                    // offset puts today in the last row, in its weekday column. For a Wednesday
                    // (3), offset is -30, and week 4, weekday 2 gives 28 + 2 - 30 = 0, which is
                    // today.
                    val offset = -(today.dayOfWeek.value + 27).toLong()
                    List(5) { week ->
                        List(7) { weekday ->
                            val delta = week * 7 + weekday + offset
                            // Each cell is (ISO date, after today, is today). Cells after today in
                            // the current week are marked as future, so their tokens are ignored
                            // and they cannot be tapped.
                            Triple(today.plusDays(delta).toString(), delta > 0L, delta == 0L)
                        }
                    }
                }
                // The scale uses only this grid's non-future days, with a floor of 1 so the ratios
                // below never divide by zero; it is recomputed when the grid or the daily map
                // changes.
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
                                val ratio = tokens.toDouble() / maxTokens
                                // Future cells are dimmed wells, zero days are plain wells, and
                                // the rest take one of four green strengths at the 0.18, 0.44 and
                                // 0.74 ratio cut points. These match the legend swatches drawn
                                // later.
                                val cellColor =
                                    when {
                                        future -> p.codeWell.copy(alpha = 0.4f)
                                        tokens <= 0L -> p.codeWell
                                        ratio < 0.18 -> p.green.copy(alpha = 0.24f)
                                        ratio < 0.44 -> p.green.copy(alpha = 0.46f)
                                        ratio < 0.74 -> p.green.copy(alpha = 0.7f)
                                        else -> p.green.copy(alpha = 0.94f)
                                    }
                                val selected = selectedDay == day
                                // Today is outlined only while nothing is selected; once a day is
                                // picked, only that day carries the outline.
                                val outlined = selected || (selectedDay == null && isToday)
                                // Tapping the selected day clears the selection, and tapping any
                                // other past day moves it there.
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
                    // 26 weeks are 182 cells; the offset puts today at week 25 in its weekday
                    // column, since 25 × 7 + (dow - 1) - (dow + 174) = 0.
                    val offset = -(today.dayOfWeek.value + 174).toLong()
                    List(26) { week ->
                        List(7) { weekday ->
                            val delta = week * 7 + weekday + offset
                            // Days after today become null and are drawn as blank spacers of the
                            // same size, so the columns keep their height and alignment.
                            if (delta > 0L) null else today.plusDays(delta).toString()
                        }
                    }
                }
                // Same floor of 1 as the five-week scale, but taken over every non-null day of the
                // 26 weeks, so the shades are relative to a longer window.
                val maxTokens = remember(weeks, report.dailyTokens) {
                    weeks.flatten()
                        .mapNotNull { day -> day?.let { report.dailyTokens[it] ?: 0L } }
                        .maxOrNull()?.coerceAtLeast(1L) ?: 1L
                }
                // The scroll state starts at `Int.MAX_VALUE`, which the scroll state clamps to its
                // maximum, so the grid opens scrolled to its right end with the current week in
                // view.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState(Int.MAX_VALUE)),
                    horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                ) {
                    for (week in 0 until 26) {
                        Column(verticalArrangement = Arrangement.spacedBy(3.5.dp)) {
                            for (weekday in 0 until 7) {
                                val day = weeks[week][weekday]
                                // Here each column is a week and each row a weekday, the transpose
                                // of the five-week layout.
                                if (day == null) {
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
                                    // Today is matched on the report's date string rather than a
                                    // flag, because this grid stores only date strings.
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
            // Detail strip for the selected day. Messages, tokens and cost each show only when
            // above zero, so a quiet day shows just its date and the close mark.
            selectedDay?.let { day ->
                val dayTokens = report.dailyTokens[day] ?: 0L
                val daySaid = report.dailySaid[day] ?: 0
                val dayCost = report.dailyCost[day] ?: 0.0
                Row(
                    Modifier.fillMaxWidth().belnenixCardWell(10.dp).padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Date keys are ISO text, so dropping five characters removes the year and its
                    // dash and leaves month and day.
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
                            BasicText(StatsFormatters.tokens(dayTokens), style = t.monoMicro.copy(color = p.text))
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
                    // Formats the peak as a two-digit hour on the hour, so an index of 9 reads
                    // "09:00".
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
                // Label names the span a tap would switch to: in the five-week view it offers six
                // months, and in the 26-week view it offers five weeks.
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
                    report.noUsageNote?.let { note ->
                        BelnenixIcon(
                            BelnenixGlyph.INFO,
                            p.muted,
                            modifier = Modifier.clickable {
                                // Explains how totals are counted, with the report's `noUsageNote`
                                // value put into the text; the info icon appears only when that
                                // note is non-null, and with no overlay the tap does nothing.
                                overlay?.showConfirm(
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
                        .border(BelnenixMetrics.hairline, p.line.copy(alpha = 0.7f), CircleShape)
                        .padding(2.5.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.5.dp)
                ) {
                    // Selecting a period writes `period`, which re-runs the `LaunchedEffect` above
                    // and fetches again.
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
                                .then(if (active) Modifier.border(BelnenixMetrics.hairline, p.tileEdge, CircleShape) else Modifier)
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
                // Headline total for the selected period, with the week-over-week change next to
                // it.
                BasicText(StatsFormatters.tokens(report.totalTokens), style = t.display.copy(color = p.text))
                // The change is hidden when the earlier week had no tokens, which also keeps the
                // division below from dividing by zero.
                if (report.last7TokensBefore > 0L) {
                    // Percentage change truncated toward zero: 1500 now against 1000 before gives
                    // +50, and 800 against 1000 gives -20.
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
            // Sum of every bucket drawn in the bar, floored at 1 so the weights below stay finite
            // when all counts are zero.
            val tokenTotal = (report.cacheReadTokens + report.cacheWriteTokens + report.inputTokens +
                report.outputTokens + report.reasoningTokens).coerceAtLeast(1L)
            // Cache writes are grouped with input so the bar matches the Input tile; zero buckets
            // are dropped before drawing.
            val segments = listOf(
                report.cacheReadTokens to p.green,
                (report.inputTokens + report.cacheWriteTokens) to p.unread,
                report.outputTokens to p.violet,
                report.reasoningTokens to p.amber,
            ).filter { it.first > 0L }
            if (segments.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(p.chip),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Each segment is weighted by its share, with a floor of 0.03 so a very small
                    // bucket still shows as a sliver; because of the floor, the drawn widths only
                    // approximate the true shares.
                    segments.forEach { (tokens, color) ->
                        Box(
                            Modifier.weight((tokens.toFloat() / tokenTotal).coerceAtLeast(0.03f))
                                .height(8.dp)
                                .background(color, RoundedCornerShape(4.dp))
                        )
                    }
                }
            }
            // Exactly four tiles, read two per row below. The fourth slot shows reasoning tokens
            // when there are any, otherwise the chat count.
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
                        StatsFormatters.tokens(report.inputTokens + report.cacheWriteTokens)
                ),
                Triple(
                    BelnenixGlyph.ARROW_UP,
                    p.violet,
                    localizedText("Output", "输出") to StatsFormatters.tokens(report.outputTokens)
                ),
                if (report.reasoningTokens > 0L) {
                    Triple(
                        BelnenixGlyph.BRAIN_SPARK,
                        p.amber,
                        localizedText("Reasoning", "思考") to StatsFormatters.tokens(report.reasoningTokens)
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
                // Tiles are indexed as row * 2 + col, giving 0–3 for the two-by-two layout.
                for (row in 0 until 2) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        for (col in 0 until 2) {
                            // Each tile destructures to glyph, tint and a (label, value) pair; the
                            // value is drawn above the label.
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
        // Picks the list for the active tab; all four share the row fields used below (title,
        // tokens, sessions, cost, session id).
        val breakdown = when (breakdownTab) {
            "heavy" -> report.heavySessions
            "projects" -> report.projects
            "models" -> report.models
            else -> report.vendors
        }
        // Bars are scaled against the largest entry in the whole list, floored at 1 to avoid
        // dividing by zero.
        val maxTokens = breakdown.maxOfOrNull { it.tokens }?.coerceAtLeast(1L) ?: 1L
        val rowGlyph = when (breakdownTab) {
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
                        .border(BelnenixMetrics.hairline, p.line.copy(alpha = 0.7f), CircleShape)
                        .padding(2.5.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.5.dp)
                ) {
                    listOf(
                        "vendors" to localizedText("Tools", "工具"),
                        "projects" to localizedText("Projects", "项目"),
                        "models" to localizedText("Models", "模型"),
                        "heavy" to localizedText("Chats", "对话"),
                    ).forEach { entry ->
                        val active = breakdownTab == entry.first
                        Box(
                            Modifier.clip(CircleShape)
                                .background(if (active) p.lift else Color.Transparent, CircleShape)
                                .then(if (active) Modifier.border(BelnenixMetrics.hairline, p.tileEdge, CircleShape) else Modifier)
                                .clickable { breakdownTab = entry.first }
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
            // At most the first eight entries are drawn, in the order the report gives.
            if (breakdown.isEmpty()) {
                BasicText(localizedText("No activity yet", "暂无记录"), style = t.footnote.copy(color = p.muted))
            } else breakdown.take(8).forEachIndexed { rank, item ->
                if (rank > 0) {
                    RowHairline(46.dp)
                }
                // Bar width relative to the largest entry, with a floor of 4% so small entries
                // stay visible; 50 tokens against 1000 gives 0.05.
                val fraction = (item.tokens.toFloat() / maxTokens).coerceIn(0.04f, 1f)
                // Rows can be tapped only when the entry is in the home list and has a session id;
                // the tap hands that id to `onSelectSession`.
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
                                StatsFormatters.tokens(item.tokens),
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

// The mirror unified sub-page with its floating bottom action row.
@Composable
@Suppress("LongMethod")
internal fun MirrorUnifiedSubPage(
    data: ProjectionViewData,
    onOpenQuoteSession: (String) -> Unit,
    onDiscuss: () -> Unit,
) {
    // Palette resolved here once and passed to section helpers.
    val p = BelnenixTheme.p
    // Section expand/collapse state — all cards default collapsed.
    val coachExpanded = remember { mutableStateOf(false) }
    // Both fold states are created outside the `LazyColumn`, so the card keeps them when it
    // scrolls out of view and its item is recomposed.
    val quotesExpanded = remember { mutableStateOf(false) }

    // The action row is a sibling of the list inside this Box, so it floats above the scrolling
    // content instead of scrolling with it.
    Box(Modifier.fillMaxSize()) {
        // The extra 64dp of bottom padding leaves room for the 40dp floating row, so the footer
        // can scroll clear of it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            // Bottom padding clears the dock and the floating action row.
            contentPadding =
                PaddingValues(
                    start = 16.dp,
                    top = 6.dp,
                    end = 16.dp,
                    bottom = BelnenixMetrics.dockClearance + 64.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Stable item keys keep the card and footer identities fixed across recompositions.
            item(key = "mirror_unified_card") {
                MirrorUnifiedCardContent(
                    data = data,
                    p = p,
                    onOpenQuoteSession = onOpenQuoteSession,
                    coachExpanded = coachExpanded,
                    onDiscuss = onDiscuss,
                    quotesExpanded = quotesExpanded,
                )
            }
            // The footer is a separate item, so it scrolls under the card.
            item(key = "mirror_footer") {
                MirrorFooterContent(data = data, p = p)
            }
        }

        // Floating bottom action row, placed above the dock.
        Row(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = BelnenixMetrics.dockHeight + 18.dp)
                    .height(40.dp)
                    .belnenixGlass(20.dp)
                    .clickable(onClick = onDiscuss)
                    .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            BelnenixIcon(BelnenixGlyph.SPARKLES_ACCENT, tint = p.violet, size = 14.dp)
            BasicText(
                text = localizedText("Discuss Review", "围绕复盘聊聊"),
                style = BelnenixTheme.t.footnoteStrong.copy(color = p.text),
            )
            BasicText(
                text =
                    localizedText(
                        "Explore your recent focus, habits and blind spots",
                        "梳理近期重心、习惯与盲区",
                    ),
                style = BelnenixTheme.t.caption.copy(color = p.secondary),
            )
        }
    }
}

private fun isCoachExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setCoachExpanded(state: MutableState<Boolean>, expanded: Boolean) { state.value = expanded }

private fun isQuotesExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setQuotesExpanded(state: MutableState<Boolean>, expanded: Boolean) { state.value = expanded }

@Composable
private fun MirrorCatalogRow(category: String, markColor: Color, catalog: String) {
  // Splits the text at the first full-width comma, period or semicolon. The lead through that mark
  // is emphasized and the rest is muted. For "A，B", "A，" is semi-bold in the text color and "B"
  // uses the secondary color.
  val p = BelnenixTheme.p
  // 首个 `，`/`。`/`；` 及其之前按标题色 600、其后按 secondary;无分隔符则全部 500
  val firstComma = catalog.indexOfFirst { it == '，' || it == '。' || it == '；' }
  // Keyed on dark mode and the text, because the colors are baked into the spans; `firstComma` is
  // derived from the same text.
  val body = remember(p.isDark, catalog) {
    buildAnnotatedString {
      // A mark at index 0 fails the `> 0` test, so text that starts with the mark is drawn as one
      // medium-weight run.
      if (firstComma > 0 && firstComma < catalog.length) {
        withStyle(SpanStyle(color = p.text, fontWeight = FontWeight.SemiBold)) { append(catalog.substring(0, firstComma + 1)) }
        withStyle(SpanStyle(color = p.secondary)) { append(catalog.substring(firstComma + 1)) }
      } else {
        // No mark found (index -1) also lands here.
        withStyle(SpanStyle(color = p.text, fontWeight = FontWeight.Medium)) { append(catalog) }
      }
    }
  }
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    BasicText(category, modifier = Modifier.width(30.dp).padding(top = 2.dp), style = BelnenixTheme.t.micro.copy(color = markColor))
    BasicText(body, modifier = Modifier.weight(1f), style = BelnenixTheme.t.footnote)
  }
}

/** 原话数量徽标 — 显示计数与展开箭头；点击触发 onClick */
@Composable private fun QuoteToggleTrigger(quoteCount: Int, expanded: Boolean, onClick: () -> Unit) {
  val p = BelnenixTheme.p
  // The clip keeps the pressed ripple inside a pill shape around the count and chevron.
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.clip(CircleShape).clickable(onClick = onClick).padding(horizontal = 0.dp, vertical = 2.dp)) {
    BasicText(localizedText("Quotes: $quoteCount", "$quoteCount 处原话"), style = BelnenixTheme.t.captionMedium.copy(color = p.muted))
    BelnenixIcon(if (expanded) BelnenixGlyph.CHEVRON_DOWN else BelnenixGlyph.CHEVRON_RIGHT, p.muted, size = 10.dp)
  }
}

/** Compact quotes drawer: tapping a quote passes its session id to [onSelect]. */
@Composable
private fun CompactQuotesDrawer(
    list: List<QuoteAnchor>,
    onSelect: (String) -> Unit,
) {
    val palette = BelnenixTheme.p
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each quote row calls `onSelect` with its own session id, so different quotes can open
        // different chats.
        list.forEach { anchor ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(palette.codeWell, RoundedCornerShape(11.dp))
                    .clickable { onSelect(anchor.sessionId) }
                    .padding(horizontal = 11.dp, vertical = 8.dp),
            ) {
                Box(
                    modifier = Modifier
                        .width(2.5.dp)
                        .height(32.dp)
                        .clip(CircleShape)
                        .background(palette.quoteBar),
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    BasicText(
                        text = anchor.excerpt,
                        style = BelnenixTheme.t.footnote.copy(color = palette.quoteText),
                    )
                    BasicText(
                        text = localizedText(
                            "Turn ${anchor.turnNumber} · ${anchor.atLabel}",
                            "第 ${anchor.turnNumber} 轮 · ${anchor.atLabel}",
                        ),
                        style = BelnenixTheme.t.microRegular.copy(color = palette.muted),
                    )
                }
            }
        }
    }
}

/**
 * Turns dash or underscore identifiers into display titles, and returns any other input trimmed
 * but otherwise unchanged. Examples: "referral-post" becomes "Referral Post", "git-pr-ui" becomes
 * "Git PR UI", and "ios_sdk" becomes "iOS SDK". A single word such as "notes" has no separator and
 * fails the pattern, so it stays lowercase.
 */
private fun humanizeSkillTitleAndroid(raw: String): String {
  val s = raw.trim()
  // 仅处理横杠/下划线分隔的标识符（如 referral-post），其余原样返回
  if (!Regex("""^[A-Za-z0-9]+([_-][A-Za-z0-9]+)+$""").matches(s)) return s
  // Words in this set are fully uppercased; "ios", "web" and "git" are also listed, but the
  // earlier `when` branches catch them first and give them special casing.
  val upper = setOf("ai", "api", "cli", "css", "db", "docx", "git", "html", "ios", "json", "mcp", "md", "ocr", "pdf", "pptx", "pr", "sdk", "sql", "svg", "ui", "ux", "web", "xlsx")
  // The pattern has already ruled out empty segments, so the filter only guards the split.
  return s.split('-', '_').filter { it.isNotEmpty() }.joinToString(" ") { w ->
    val lw = w.lowercase()
    when {
      lw == "ios" -> "iOS"
      lw == "web" -> "Web"
      lw == "git" -> "Git"
      // Matching is case-insensitive because each word is lowercased first, so "Json" and "JSON"
      // both become "JSON".
      upper.contains(lw) -> lw.uppercase()
      else -> lw.replaceFirstChar { it.titlecase() }
    }
  }
}

/// 人格副页：人格封面、待确认洞察、技能与立场。
@Composable
private fun SoulPersonaSubPage(
  store: HomeStore,
  data: ProjectionViewData,
  onPortraitTap: (String) -> Unit,
  onSkillsHeaderTap: () -> Unit,
  onTenetsHeaderTap: () -> Unit,
  onTeachSkill: () -> Unit,
) {
  // The selected persona index is kept here and passed to the portrait stage; `idx % size` is used
  // on every read, so the index stays valid even if the persona list shrinks.
  val p = BelnenixTheme.p
  /// 当前人格索引（按人格数取模）
  var idx by remember { mutableIntStateOf(0) }
  // Passed as the start index of the pending proposal card.
  var proposalIndex by remember { mutableIntStateOf(0) }
  var skillsOpen by remember { mutableStateOf(false) }
  var tenetsOpen by remember { mutableStateOf(false) }
  /// 没有人格数据时，显示一个默认的主人格
  val soulPersonas = data.souls
  // With no personas from the store, one built-in persona stands in. It is marked `allSkills`, so
  // every skill appears under it.
  val shownList = remember(soulPersonas) {
    if (soulPersonas.isNotEmpty())
      soulPersonas
    else
      listOf(
        SoulPersonaItem(
          id = "primary",
          name = "Belnenix",
          description = localizedText("Manages conversations and ongoing matters", "替你在场，跟进日常对话与长期事项"),
          allSkills = true,
        )
      )
  }
  // Modulo keeps the read inside the list after a shrink; for example, idx 3 with two personas
  // gives 1.
  val current = shownList[idx % shownList.size]
  val allSkills = current.allSkills
  // A persona without `allSkills` shows only skills whose id is in its `skillNames`; rules are not
  // filtered and are the same for every persona.
  val shownSkills: List<SkillCraftItem> = if (allSkills) data.skills
    else data.skills.filter { current.skillNames.contains(it.id) }
  val shownTenets = data.tenets
  // Sections are added conditionally with fixed keys, so a section appearing or vanishing does not
  // disturb the others' identity.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(
      start = 16.dp,
      top = 6.dp,
      end = 16.dp,
      bottom = BelnenixMetrics.dockClearance + 24.dp,
    ),
    verticalArrangement = Arrangement.spacedBy(20.dp),
  ) {
    item(key = "soul_portrait_stage") {
      SoulPortraitStage(shownList, p, onTeachSkill, current, idx, { idx = it }, onPortraitTap)
    }

    // The pending card is added only when proposals exist, which `SoulPendingInsights` relies on
    // for its index clamp.
    if (data.proposals.isNotEmpty()) {
      item(key = "soul_pending_insights") {
        SoulPendingInsights(data, proposalIndex, p, onPortraitTap, store)
      }
    }

    // With no skills and no rules, one empty card with a learn button replaces both sections.
    if (shownSkills.isEmpty() && shownTenets.isEmpty()) {
      item(key = "soul_empty_capabilities") {
        SoulEmptyCapabilities(p, onTeachSkill)
      }
    } else {
      if (shownSkills.isNotEmpty()) {
        item(key = "soul_her_skills") {
          SoulHerSkills(shownSkills, skillsOpen, { skillsOpen = it }, p, onSkillsHeaderTap)
        }
      }
      if (shownTenets.isNotEmpty()) {
        item(key = "soul_her_tenets") {
          SoulHerTenets(shownTenets, tenetsOpen, { tenetsOpen = it }, p, onTenetsHeaderTap)
        }
      }
      // Reached only when the persona has skills but there are no rules, so the quiet link stands
      // in for the missing rules section.
      if (shownTenets.isEmpty()) {
        item(key = "soul_quiet_tenet_link") {
          SoulQuietTenetLink(p, onTeachSkill, data)
        }
      }
    }

  }
}

/// 已配对在线且记忆默认未开启（为空或 "off"）时需要引导开启
private fun memoryNeedsEnabling(store: HomeStore): Boolean {
  // Outside paired live mode the memory hint is never shown, whatever the memory setting.
  if (store.bootMode != HomeStore.BootMode.PAIRED_LIVE) return false
  val memoryDefault = store.projection.memoryDefault
  // A missing setting counts the same as "off".
  return memoryDefault == null || memoryDefault == "off"
}

@Composable
internal fun ThreadsGallerySubPage(
    store: HomeStore,
    list: List<ProjectionNoteItem>,
    onOpenQuoteSession: (primaryId: String) -> Unit,
) {
    val p = BelnenixTheme.p
    // The note open in the sheet; null means no sheet. It is set by a card tap and cleared by
    // dismiss or by either sheet action.
    var activeNote by remember { mutableStateOf<ProjectionNoteItem?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 6.dp,
            end = 16.dp,
            bottom = BelnenixMetrics.dockClearance + 16.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (list.isEmpty()) {
            item(key = "notes_empty") {
                EmptyNotesItem(p, store)
            }
        } else {
            // Keys combine root and file, so two notes with the same file name under different
            // roots stay separate items.
            items(list.size, key = { i -> list[i].root + ":" + list[i].file }) { i ->
                NoteItem(list, { activeNote = it }, i)
            }
        }
    }

    activeNote?.let { note ->
        // Strip inline reference tags such as [name#id] before showing the note.
        val cleanedContent = remember(note.content) {
            // The pattern removes bracketed letter, digit, underscore or dash pairs joined by '#',
            // then trims what remains; computed once per note content.
            note.content.replace(Regex("\\[[A-Za-z0-9_-]+#[A-Za-z0-9_-]+\\]"), "").trim()
        }
        MemorySheet(onDismiss = { activeNote = null }) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(p.violetSoft, CircleShape)
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    BasicText(note.project, style = BelnenixTheme.t.micro.copy(color = p.violet))
                }
                if (note.updatedAt.isNotBlank()) {
                    // Only the first ten characters of the timestamp are shown, which for an
                    // ISO-style value is the date part.
                    BasicText(note.updatedAt.take(10), style = BelnenixTheme.t.kicker.copy(color = p.muted))
                }
            }
            Spacer(Modifier.height(8.dp))
            BasicText(note.title, style = BelnenixTheme.t.headline.copy(color = p.text))
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .belnenixSurface(radius = 16.dp)
                    .padding(14.dp),
            ) {
                // Falls back to the summary when stripping tags leaves the content blank.
                BasicText(
                    text = cleanedContent.ifBlank { note.summary },
                    style = BelnenixTheme.t.footnote.copy(color = p.text2),
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Closes the sheet, posts a seed message naming the note's title and project, with
                // the summary, to the soul's primary session, then opens that session for the
                // caller.
                BelnenixKeycapButton(
                    label = localizedText("Discuss", "顺着聊"),
                    onClick = {
                        val primaryId = SOUL_PRIMARY_SESSION
                        val seed = localizedText(
                            "Regarding note “${note.title}” in ${note.project}:\n\n${note.summary}",
                            "围绕《${note.title}》（${note.project}）继续聊聊：\n\n${note.summary}",
                        )
                        activeNote = null
                        store.sendSay(primaryId, seed)
                        onOpenQuoteSession(primaryId)
                    },
                    modifier = Modifier.weight(1f),
                )
                // Creates a matter from the title and summary joined by a blank line and trimmed;
                // a note with a blank root passes "nowhere" as the working directory.
                BelnenixPrimaryButton(
                    label = localizedText("Create Matter", "立一件事"),
                    onClick = {
                        val seedText = (note.title + "\n\n" + note.summary).trim()
                        val seedCwd = if (note.root.isBlank()) "nowhere" else note.root
                        activeNote = null
                        store.createOwnerMatter(seedText, seedCwd)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// Clickable floating card: a row with a pill-shaped eyebrow and a kicker, then the
// title and, when not blank, a subtitle of up to three lines.
@Composable
private fun TopicCuratorialCard(eyebrow: String, kicker: String, title: String, subtitle: String, onClick: () -> Unit) {
    val p = BelnenixTheme.p
    val t = BelnenixTheme.t
    Column(
        modifier = Modifier.fillMaxWidth().belnenixFloating(22.dp).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.clip(CircleShape).background(p.violetSoft, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp)) {
                BasicText(eyebrow, style = t.micro.copy(color = p.violet))
            }
            BasicText(kicker, style = t.kicker.copy(color = p.muted))
        }
        BasicText(title, style = t.topicTitle.copy(color = p.text))
        if (subtitle.isNotBlank()) {
            BasicText(subtitle, style = t.rowSub.copy(color = p.secondary), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Reads the current value of a projection note state.
private fun readProjectionNote(note: MutableState<ProjectionNoteItem?>): ProjectionNoteItem? = note.value

/**
 * Shows an HTML artifact in a fixed-height WebView. The host theme (CSS variables, `dark`/`light`
 * classes and a `window.belnenix` helper) is inserted near the start of the document, and messages
 * the page sends through the bridge reach `onSendToSession`. The document is rebuilt and reloaded
 * only when the HTML or the dark setting changes.
 */
@Composable
fun ArtifactWebSandbox(
    html: String,
    height: Dp,
    onSendToSession: (String) -> Unit,
) {
    // Only `isDark` decides which variable block and script values are inserted.
    val p = BelnenixTheme.p
    val dark = p.isDark
    val shape = RoundedCornerShape(BelnenixMetrics.paperRadius)
    // Remembered per HTML and theme, so the same injected text is reused across recompositions.
    val themeStyle =
        remember(html, dark) {
            // window.belnenix.sendToSession converts the message to a string. It silently does
            // nothing when the BelnenixHost bridge is absent.
            val vars =
                if (dark) {
                    """
                    <style data-belnenix-host-theme="dark">
                      :root {
                        color-scheme: dark;
                        --rv-text: #f2f3f7;
                        --rv-muted: #9a9eab;
                        --rv-line: rgba(255,255,255,0.10);
                        --rv-accent: #5e8bff;
                        --rv-surface: #181920;
                        --rv-chart-1: #5e8bff;
                        --rv-chart-2: #a38873;
                        --rv-chart-3: #30d158;
                        --rv-chart-4: #ffb340;
                        --rv-chart-5: #a78bfa;
                        --rv-chart-6: #22d3ee;
                        --bg: #0d0d10;
                        --card: #18181d;
                        --well: #1f1f26;
                        --text: #f2f3f7;
                        --text2: #aeaeb6;
                        --muted: #858896;
                        --background: #121216;
                        --foreground: #ebedf3;
                      }
                      html, body { color: var(--rv-text); background: transparent; }
                    </style>
                    """.trimIndent()
                } else {
                    """
                    <style data-belnenix-host-theme="light">
                      :root {
                        color-scheme: light;
                        --rv-text: #101114;
                        --rv-muted: #6b7080;
                        --rv-line: rgba(16,17,20,0.085);
                        --rv-accent: #3b63e8;
                        --rv-surface: #f8f9fc;
                        --rv-chart-1: #3b63e8;
                        --rv-chart-2: #d4b49c;
                        --rv-chart-3: #16a34a;
                        --rv-chart-4: #d97706;
                        --rv-chart-5: #7c3aed;
                        --rv-chart-6: #0891b2;
                        --bg: #f6f6f8;
                        --card: #ffffff;
                        --well: #efeff4;
                        --text: #141417;
                        --text2: #48484f;
                        --muted: #8a8a93;
                        --background: #ffffff;
                        --foreground: #141518;
                      }
                      html, body { color: var(--rv-text); background: transparent; }
                    </style>
                    """.trimIndent()
                }
            """
            $vars
            <script>
              document.documentElement.classList.toggle('dark', ${if (dark) "true" else "false"});
              document.documentElement.classList.toggle('light', ${if (dark) "false" else "true"});
              window.belnenix = {
                theme: '${if (dark) "dark" else "light"}',
                sendToSession: function(msg) {
                  if (window.BelnenixHost && window.BelnenixHost.postMessage) {
                    window.BelnenixHost.postMessage(String(msg));
                  }
                }
              };
            </script>
            """.trimIndent()
        }
    // Insert the theme style directly after the opening <head ...> tag
    // so the theme intent reaches the artifact before any later <style>.
    val document =
        remember(html, dark) {
            // The tag is searched in a lowercase copy so "<HEAD" and "<head" both match, and the
            // indices are then applied to the original text.
            val lower = html.lowercase()
            // Matches the first occurrence of "<head" followed by anything.
            val headStart = lower.indexOf("<head")
            if (headStart >= 0) {
                // Finds the end of the opening tag, so any attributes stay in place. For
                // "<html><head><title>", headStart is 6 and headEnd is 11, and the theme goes
                // right after "<html><head>".
                val headEnd = lower.indexOf(">", headStart)
                if (headEnd >= 0) {
                    // Everything the artifact declares inside its head comes after the injected
                    // block, so the artifact's own later styles can override the host variables.
                    html.substring(0, headEnd + 1) + themeStyle + html.substring(headEnd + 1)
                } else {
                    // An unclosed head tag gets the theme prepended instead.
                    themeStyle + html
                }
            } else {
                // No head tag at all: the theme is prepended, so it is still parsed before the
                // artifact's content.
                themeStyle + html
            }
        }

    // The WebView's background is transparent, so the rounded paper color and hairline border
    // drawn by this Box show behind the page.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(p.paper, shape)
            .border(BelnenixMetrics.hairline, p.line, shape),
    ) {
        // The factory builds and loads the view once; `update` runs on recomposition and reloads
        // only when the document has changed.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Transparent background lets the paper color behind show through, to match
                    // the injected `background: transparent`.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // JavaScript is on so the injected script can run and the page can call
                    // `window.belnenix.sendToSession`; DOM storage and file and content access are
                    // turned off.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // Bridge exposed to the page as window.BelnenixHost
                    addJavascriptInterface(ArtifactSandboxBridge(this, onSendToSession), "BelnenixHost")
                    // The artifact stays on its own document: navigation away from it is not
                    // followed, and only the sandbox host and inline data load.
                    webViewClient = ArtifactSandboxClient()
                    // The loaded document is stored in the view's tag, so `update` can compare it
                    // against the latest one without reading it back from the page.
                    tag = document
                    loadDataWithBaseURL("https://sandbox.host.example/", document, "text/html", "utf-8", null)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                if (webView.tag != document) {
                    // The tag is updated before reloading, so the next `update` with the same
                    // document skips the load.
                    webView.tag = document
                    webView.loadDataWithBaseURL("https://sandbox.host.example/", document, "text/html", "utf-8", null)
                }
            },
        )
    }
}

/**
 * Remote pointer pad for a named machine. A drag moves a normalized cursor position shown on a
 * grid. The buttons set the hint line under the title, and the close button and primary button
 * both call `onClose`.
 */
@Composable
fun DeskTakeoverScreen(
    machineName: String,
    onClose: () -> Unit
) {
    val p = BelnenixTheme.p
    // The cursor is stored as fractions of the pad (0.5, 0.5 is the center), so it keeps its
    // relative place when the pad is resized.
    var cursorX by remember { mutableFloatStateOf(0.5f) }
    var cursorY by remember { mutableFloatStateOf(0.5f) }
    // The hint starts as usage help, and each quick action replaces it with its own message.
    var hint by remember { mutableStateOf(localizedText("Drag with one finger to move the pointer", "单指滑动精准移动远程指针")) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GlassCircleButton(icon = BelnenixGlyph.CHEVRON_LEFT, action = onClose)
                Column {
                    BasicText(
                        text = localizedText("$machineName · Remote desktop", "$machineName · 远程桌面"),
                        style = BelnenixTheme.t.bodyStrong.copy(color = p.text)
                    )
                    BasicText(
                        text = hint,
                        style = BelnenixTheme.t.caption.copy(color = p.secondary)
                    )
                }
            }
            BelnenixPrimaryButton(
                title = localizedText("Return control to the agent", "交还给助手"),
                action = onClose
            )
        }

        // Cursor pad
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .belnenixCodePaper()
                .pointerInput(Unit) {
                    // Each drag delta is consumed and applied relative to the pad size, so the
                    // pointer moves the same proportion of the pad whatever its size.
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Pixels are turned into a fraction of the width: dragging 40px on a 400px
                        // pad adds 0.1. A size floor of 1 avoids dividing by zero, and the clamp
                        // keeps the pointer between 4% and 96% of each side.
                        cursorX = (cursorX + drag.x / size.width.coerceAtLeast(1)).coerceIn(0.04f, 0.96f)
                        cursorY = (cursorY + drag.y / size.height.coerceAtLeast(1)).coerceIn(0.04f, 0.96f)
                    }
                }
        ) {
            // Draws a 48dp grid and a ringed pointer at the current fractions; it redraws whenever
            // the cursor state changes.
            Canvas(Modifier.fillMaxSize()) {
                // Grid lines
                val step = 48.dp.toPx()
                // Lines start one step in, so no line lies on the left or top edge.
                var x = step
                while (x < size.width) {
                    drawLine(
                        color = p.line,
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = 1f
                    )
                    x += step
                }
                // Horizontal lines follow the same rule as the vertical ones, stopping before the
                // bottom edge.
                var y = step
                while (y < size.height) {
                    drawLine(
                        color = p.line,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1f
                    )
                    y += step
                }
                // Cursor
                val cx = size.width * cursorX
                // Fractions are scaled to pixels here, so the dot follows the pad's current size.
                val cy = size.height * cursorY
                // A 14dp outlined ring with a 3dp filled dot at the same center.
                drawCircle(
                    color = p.violet,
                    radius = 14.dp.toPx(),
                    center = Offset(cx, cy),
                    style = Stroke(width = 2.dp.toPx())
                )
                drawCircle(
                    color = p.violet,
                    radius = 3.dp.toPx(),
                    center = Offset(cx, cy)
                )
            }
        }

        // Quick actions
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The hint reports the cursor as whole percentages truncated toward zero, so 0.5 shows
            // 50% and the clamp limits values to 4–96%.
            BelnenixKeycapButton(
                title = localizedText("Left-click", "单击左键"),
                action = {
                    val xPct = (cursorX * 100).toInt()
                    val yPct = (cursorY * 100).toInt()
                    hint = localizedText("Click sent at ($xPct%, $yPct%)", "已发送左键点击 ($xPct%, $yPct%)")
                },
                modifier = Modifier.weight(1f)
            )
            // These two buttons only replace the hint with fixed text.
            BelnenixKeycapButton(
                title = localizedText("Right-click", "右键菜单"),
                action = { hint = localizedText("Right-click sent", "已发送右键点击") },
                modifier = Modifier.weight(1f)
            )
            BelnenixKeycapButton(
                title = localizedText("Press Return", "回车确认"),
                action = { hint = localizedText("Return sent", "已发送 Return 按键") },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// ── The three Memory pages and the sections they draw ───────────────

/** A Memory tab sheet at the foot of the screen, above the root dock, as the Me tab's sheets are. */
@Composable
private fun MemorySheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Bottom padding of `dockClearance` keeps the sheet above the root dock, and the full-size Box
    // anchors it to the bottom center.
    Box(Modifier.fillMaxSize().padding(bottom = BelnenixMetrics.dockClearance), contentAlignment = Alignment.BottomCenter) {
        PorcelainBottomSheet(onDismiss = onDismiss, content = content)
    }
}

/** The soul's chat, where notes and the review are discussed. */
private const val SOUL_PRIMARY_SESSION = "rv-soul-primary"

/** Page 0: the personas with their skills, rules and pending proposals. */
@Composable
private fun CapabilitiesPage(
    store: HomeStore,
    projection: ProjectionViewData,
    onShowProposals: () -> Unit,
    onShowAllSkills: () -> Unit,
    onShowAllRules: () -> Unit,
) {
    // Portrait taps ignore the persona id and open the proposals sheet; the section headers open
    // the full lists; learning asks the store to reflect with "capabilities".
    SoulPersonaSubPage(
        store = store,
        data = projection,
        onPortraitTap = { onShowProposals() },
        onSkillsHeaderTap = onShowAllSkills,
        onTenetsHeaderTap = onShowAllRules,
        // The soul learns skills and rules by reflecting on recent chats.
        onTeachSkill = { store.reflectNow("capabilities") },
    )
}

/** Page 1: the notes the soul keeps; the Box holds a note's sheet over the list, at its foot. */
@Composable
private fun NotesPage(store: HomeStore, onOpenQuoteSession: (String) -> Unit) {
    // The Box aligns children to the bottom center; the gallery fills it, and its note sheet is
    // composed inside the gallery.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        ThreadsGallerySubPage(store, store.projection.notes, onOpenQuoteSession)
    }
}

/** Page 2: the review; a quote opens its chat, Discuss opens the soul's chat about it. */
@Composable
private fun MirrorPage(store: HomeStore, onOpenQuoteSession: (String) -> Unit) {
    // Discuss sends the current focus text, prefixed with a request to go over the review, to the
    // soul's primary session, then opens that session. The focus is read when the tap happens, not
    // when the page was composed.
    MirrorUnifiedSubPage(
        data = store.projection,
        onOpenQuoteSession = onOpenQuoteSession,
        onDiscuss = {
            val focus = store.projection.mirrorFocus
            store.sendSay(
                SOUL_PRIMARY_SESSION,
                localizedText("Let's go over my review:\n\n$focus", "围绕我的复盘聊聊：\n\n$focus"),
            )
            onOpenQuoteSession(SOUL_PRIMARY_SESSION)
        },
    )
}

/** The current persona's portrait, name and description, with a switch between personas. */
@Composable
private fun SoulPortraitStage(
    list: List<SoulPersonaItem>,
    p: BelnenixPalette,
    onTeachSkill: () -> Unit,
    current: SoulPersonaItem,
    idx: Int,
    onIndex: (Int) -> Unit,
    onPortraitTap: (String) -> Unit,
) {
    // The portrait tap reports the current persona's id to the caller.
    Column(
        modifier = Modifier.fillMaxWidth().belnenixFloating(22.dp).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Uses the persona id as the portrait value when no portrait is set.
        SoulPortraitMedallion(current.portrait ?: current.id, size = 84.dp, onClick = { onPortraitTap(current.id) })
        BasicText(current.name, style = BelnenixTheme.t.soulTitle.copy(color = p.text))
        if (current.description.isNotBlank()) {
            BasicText(current.description, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Persona chips appear only when there are two or more; the selected one is the chip
            // whose index equals `idx % size`.
            if (list.size > 1) {
                list.forEachIndexed { i, soul ->
                    BelnenixChip(soul.name, onClick = { onIndex(i) }, selected = i == idx % list.size)
                }
            }
            // The learn chip is always present, even with a single persona.
            BelnenixChip(localizedText("Learn", "学习"), onClick = onTeachSkill, glyph = BelnenixGlyph.PLUS)
        }
    }
}

/** The proposal at [start] waiting for the owner, with how many wait; a tap opens them all. */
@Composable
private fun SoulPendingInsights(
    data: ProjectionViewData,
    start: Int,
    p: BelnenixPalette,
    onPortraitTap: (String) -> Unit,
    store: HomeStore,
) {
    // Clamping keeps the index inside the list; callers only add this card when the list is
    // non-empty, so `size - 1` is at least 0.
    val item = data.proposals[start.coerceIn(0, data.proposals.size - 1)]
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabelRow(localizedText("Pending proposals", "待确认"), data.proposals.size)
        // The amber memory warning appears only when `memoryNeedsEnabling` is true, that is, in
        // paired live mode with memory unset or "off".
        if (memoryNeedsEnabling(store)) {
            BasicText(
                localizedText("Memory is off on this computer; turn it on to keep what is learned.", "这台电脑未开启记忆，开启后才会留下学到的内容。"),
                style = BelnenixTheme.t.caption.copy(color = p.amber),
            )
        }
        // Shows one proposal cut to three lines of body; the tap passes its id, which page 0 uses
        // only to open the full proposal sheet.
        ProposalRow(item, p, maxLines = 3, modifier = Modifier.belnenixSurface(20.dp).clickable { onPortraitTap(item.id) })
    }
}

/** One proposal: whether it is a skill or a rule, its title and its body. */
@Composable
private fun ProposalRow(item: MemoryProposalItem, p: BelnenixPalette, maxLines: Int = Int.MAX_VALUE, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the fill and padding, so a surface or click passed
    // in covers the padded area.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        BasicText(
            if (item.isSkill) localizedText("Skill", "技能") else localizedText("Rule", "规矩"),
            style = BelnenixTheme.t.micro.copy(color = p.violet),
        )
        BasicText(item.title, style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
        // Blank bodies are skipped rather than leaving an empty line under the title.
        if (item.body.isNotBlank()) {
            BasicText(item.body, style = BelnenixTheme.t.footnote.copy(color = p.secondary), maxLines = maxLines, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** How many rows a folded skills or rules section shows. */
private const val SOUL_FOLDED_ROWS = 3

/** The section header: a tap opens the full sheet. */
@Composable
private fun SoulSectionHeader(title: String, count: Int, onHeaderTap: () -> Unit) {
    // The whole header row is clickable, not only the chevron.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onHeaderTap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionLabelRow(title, count)
        Spacer(Modifier.weight(1f))
        BelnenixIcon(BelnenixGlyph.CHEVRON_RIGHT, BelnenixTheme.p.muted, size = 11.dp)
    }
}

/** The expand link under a folded section. */
@Composable
private fun SoulFoldLink(open: Boolean, onOpenChange: (Boolean) -> Unit, p: BelnenixPalette) {
    // The link flips the section's open flag; the parent owns that flag, so the fold state sits
    // with the persona page.
    BasicText(
        if (open) localizedText("Show less", "收起") else localizedText("Show all", "展开全部"),
        modifier = Modifier.clickable { onOpenChange(!open) }.padding(horizontal = 4.dp),
        style = BelnenixTheme.t.subtleLinkMedium.copy(color = p.violet),
    )
}

/**
 * Skills for the current persona; titles are passed through `humanizeSkillTitleAndroid`, so
 * "referral-post" shows as "Referral Post". The all-skills sheet shows the raw names instead.
 */
@Composable
private fun SoulHerSkills(
    skills: List<SkillCraftItem>,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    p: BelnenixPalette,
    onHeaderTap: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SoulSectionHeader(localizedText("Skills", "技能"), skills.size, onHeaderTap)
        // Folded, the section shows the first `SOUL_FOLDED_ROWS` skills; open, it shows them all.
        Column(Modifier.fillMaxWidth().belnenixSurface(20.dp)) {
            (if (open) skills else skills.take(SOUL_FOLDED_ROWS)).forEachIndexed { index, skill ->
                if (index > 0) RowHairline(14.dp, 14.dp)
                Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BasicText(humanizeSkillTitleAndroid(skill.name), style = BelnenixTheme.t.bodyStrong.copy(color = p.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    BasicText(skill.summary, style = BelnenixTheme.t.caption.copy(color = p.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The fold link appears only when there is more to show, so a list of three or fewer has
        // none.
        if (skills.size > SOUL_FOLDED_ROWS) SoulFoldLink(open, onOpenChange, p)
    }
}

/**
 * Rules for the page: a scope label over the statement, folded to three rows like the skills.
 */
@Composable
private fun SoulHerTenets(
    tenets: List<TenetRuleItem>,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    p: BelnenixPalette,
    onHeaderTap: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SoulSectionHeader(localizedText("Rules", "规矩"), tenets.size, onHeaderTap)
        Column(Modifier.fillMaxWidth().belnenixSurface(20.dp)) {
            (if (open) tenets else tenets.take(SOUL_FOLDED_ROWS)).forEachIndexed { index, tenet ->
                if (index > 0) RowHairline(14.dp, 14.dp)
                Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BasicText(tenet.scopeLabel, style = BelnenixTheme.t.micro.copy(color = p.violet))
                    BasicText(tenet.statement, style = BelnenixTheme.t.footnote.copy(color = p.text))
                }
            }
        }
        // Same threshold as skills: with four or more rules the link is shown.
        if (tenets.size > SOUL_FOLDED_ROWS) SoulFoldLink(open, onOpenChange, p)
    }
}

/** Shown when the persona has neither skills nor rules. */
@Composable
private fun SoulEmptyCapabilities(p: BelnenixPalette, onTeachSkill: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().belnenixSurface(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BasicText(localizedText("No skills or rules yet", "还没有技能和规矩"), style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
        BasicText(
            localizedText("They are learned from your chats and wait here for your confirmation.", "它们从你的对话中学来，先在这里等你确认。"),
            style = BelnenixTheme.t.footnote.copy(color = p.secondary),
        )
        BelnenixKeycapButton(localizedText("Learn from recent chats", "从最近对话中学习"), onTeachSkill, Modifier.fillMaxWidth())
    }
}

/** Shown under the skills when there are no rules yet. */
@Composable
private fun SoulQuietTenetLink(p: BelnenixPalette, onTeachSkill: () -> Unit, data: ProjectionViewData) {
    // Counts proposals that are not skills, that is, proposed rules. With 2 waiting the link reads
    // "No rules yet · 2 proposed".
    val waiting = data.proposals.count { !it.isSkill }
    // Either wording triggers the same learn action.
    BasicText(
        if (waiting > 0) localizedText("No rules yet · $waiting proposed", "还没有规矩 · $waiting 条待确认")
        else localizedText("No rules yet · learn from recent chats", "还没有规矩 · 从最近对话中学习"),
        modifier = Modifier.clickable(onClick = onTeachSkill).padding(horizontal = 4.dp),
        style = BelnenixTheme.t.subtleLink.copy(color = p.muted),
    )
}

/** One note as a card; a tap opens it in the sheet. */
@Composable
private fun NoteItem(list: List<ProjectionNoteItem>, onSelect: (ProjectionNoteItem) -> Unit, i: Int) {
    // Indexed access matches the `items(count)` call of the gallery that supplies `i`.
    val note = list[i]
    // The project goes in the pill and the first ten characters of `updatedAt` in the kicker; the
    // tap hands the note to the gallery's sheet state.
    TopicCuratorialCard(note.project, note.updatedAt.take(10), note.title, note.summary) { onSelect(note) }
}

/** Shown while there are no notes; asks for a fresh reflection. */
@Composable
private fun EmptyNotesItem(p: BelnenixPalette, store: HomeStore) {
    Column(
        modifier = Modifier.fillMaxWidth().belnenixSurface(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BasicText(localizedText("No notes yet", "还没有笔记"), style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
        BasicText(
            localizedText("Notes gather what your chats settled, by project.", "笔记按项目收拢对话里定下的事。"),
            style = BelnenixTheme.t.footnote.copy(color = p.secondary),
        )
        // Same reflect call, with "notes", as the page 1 header button.
        BelnenixKeycapButton(localizedText("Reflect now", "现在整理"), { store.reflectNow("notes") }, Modifier.fillMaxWidth())
    }
}

/** The review card: focus, shift and temper; the blind spot and question and the quotes fold. */
@Composable
private fun MirrorUnifiedCardContent(
    data: ProjectionViewData,
    p: BelnenixPalette,
    onOpenQuoteSession: (String) -> Unit,
    coachExpanded: MutableState<Boolean>,
    onDiscuss: () -> Unit,
    quotesExpanded: MutableState<Boolean>,
) {
    // Focus is required: without it the card shows only a prompt. Shift and style follow when
    // present, then the blind spot and question behind one toggle, then the quotes behind another.
    Column(
        modifier = Modifier.fillMaxWidth().belnenixFloating(22.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank focus counts as no review at all, even if other mirror fields have text.
        if (data.mirrorFocus.isBlank()) {
            BasicText(
                localizedText("No review yet. Tap the sparkle to reflect on recent chats.", "还没有复盘。点右上角的星光整理最近的对话。"),
                style = BelnenixTheme.t.footnote.copy(color = p.secondary),
            )
            // Returns from the Column content lambda only, so the rest of the card is not drawn.
            return@Column
        }
        BasicText(localizedText("Focus", "重心"), style = BelnenixTheme.t.micro.copy(color = p.violet))
        BasicText(data.mirrorFocus, style = BelnenixTheme.t.mirrorLead.copy(color = p.text))
        // Shift and style use the catalog row, which emphasizes text up to the first full-width
        // punctuation mark.
        if (data.mirrorShift.isNotBlank()) MirrorCatalogRow(localizedText("Shift", "转向"), p.unread, data.mirrorShift)
        if (data.mirrorTemper.isNotBlank()) MirrorCatalogRow(localizedText("Style", "脾性"), p.green, data.mirrorTemper)
        // The toggle appears when either part has text; once expanded, each part is drawn only if
        // it is non-blank.
        if (data.mirrorBlindSpot.isNotBlank() || data.mirrorQuestion.isNotBlank()) {
            val coachOpen = isCoachExpanded(coachExpanded)
            Row(
                modifier = Modifier.clickable { setCoachExpanded(coachExpanded, !coachOpen) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                BasicText(localizedText("Blind spot and question", "盲区与追问"), style = BelnenixTheme.t.captionMedium.copy(color = p.muted))
                BelnenixIcon(if (coachOpen) BelnenixGlyph.CHEVRON_DOWN else BelnenixGlyph.CHEVRON_RIGHT, p.muted, size = 10.dp)
            }
            // "Talk it through" appears only under a question and uses the same discuss action as
            // the floating row.
            if (coachOpen) {
                if (data.mirrorBlindSpot.isNotBlank()) MirrorCatalogRow(localizedText("Blind", "盲区"), p.amber, data.mirrorBlindSpot)
                if (data.mirrorQuestion.isNotBlank()) {
                    BasicText(data.mirrorQuestion, style = BelnenixTheme.t.mirrorQuestion.copy(color = p.text))
                    BasicText(
                        localizedText("Talk it through", "聊聊这个"),
                        modifier = Modifier.clickable(onClick = onDiscuss),
                        style = BelnenixTheme.t.subtleLinkMedium.copy(color = p.violet),
                    )
                }
            }
        }
        // The trigger shows the quote count; the drawer is added only while expanded.
        if (data.mirrorQuotes.isNotEmpty()) {
            val quotesOpen = isQuotesExpanded(quotesExpanded)
            QuoteToggleTrigger(data.mirrorQuotes.size, quotesOpen) { setQuotesExpanded(quotesExpanded, !quotesOpen) }
            if (quotesOpen) CompactQuotesDrawer(data.mirrorQuotes, onOpenQuoteSession)
        }
    }
}

/** What the review and the state were compiled from, when known. */
@Composable
private fun MirrorFooterContent(data: ProjectionViewData, p: BelnenixPalette) {
    // Either row is drawn only when its session count is positive, so with both counts at zero the
    // footer is empty.
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        // The review line names how many chats and spaces it covers, for example 12 chats across 3
        // spaces.
        if (data.mirrorSessions > 0) {
            MirrorTraitRow(
                localizedText("Review", "复盘"),
                p.violet,
                localizedText("${data.mirrorSessions} chats across ${data.mirrorSpread} spaces", "${data.mirrorSessions} 场对话 · ${data.mirrorSpread} 个空间"),
            )
        }
        if (data.stateSessions > 0) {
            MirrorTraitRow(
                localizedText("State", "状态"),
                p.green,
                localizedText("${data.stateSessions} chats in ${data.stateSlices} slices", "${data.stateSessions} 场对话 · ${data.stateSlices} 段"),
            )
        }
    }
}
