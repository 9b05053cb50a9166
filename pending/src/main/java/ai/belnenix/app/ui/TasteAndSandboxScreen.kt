package ai.belnenix.app.ui

import ai.belnenix.core.design.GlassCircleButton
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.PorcelainSegmentTrack
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCodePaper
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.SkillCraftItem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun TasteScreen(
    store: HomeStore,
    overlay: OverlayController,
    initialSubPage: Int = 0,
    onOpenQuoteSession: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    val projection = store.projection
    val scope = rememberCoroutineScope()
    // The pager has exactly three pages, so any requested sub-page is clamped into 0..2: 5 opens
    // page 2 and -1 opens page 0.
    val startPage = initialSubPage.coerceIn(0, 2)
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { 3 })
    // rememberPagerState reads initialPage only on first composition, so later changes to
    // initialSubPage are applied here by animating. The check skips the animation when the pager
    // is already on the target page.
    LaunchedEffect(initialSubPage) {
        val target = initialSubPage.coerceIn(0, 2)
        if (pagerState.currentPage != target) pagerState.animateScrollToPage(target)
    }

    // These flags are held with remember, so they reset when the activity is recreated, for
    // example on rotation.
    var selectedSkill by remember { mutableStateOf<SkillCraftItem?>(null) }
    var showProposals by remember { mutableStateOf(false) }
    var showAllSkills by remember { mutableStateOf(false) }
    var showAllRules by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Progress adds the drag offset to the page index so the indicator follows a swipe:
            // page 1 dragged halfway toward page 2 gives 1.5. Page 0 carries a violet badge only
            // while there are proposals.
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
            // This weighted spacer takes up the leftover width, which pushes the action buttons to
            // the end of the row.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The trailing action follows currentPage, so it switches along with the page,
                // whether the change comes from a swipe or a segment tap.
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
                    1 -> GlassCircleButton(BelnenixGlyph.SPARKLES_ACCENT, { store.reflectNow("notes") })
                    else -> GlassCircleButton(BelnenixGlyph.SPARKLES_ACCENT, { store.reflectNow("mirror") })
                }
            }
        }

        // The pager's weight gives it all the height left below the header row.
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
                else -> MirrorPage(store = store)
            }
        }
    }

    // The sheets are drawn after the Column, so they sit above the pager. Each one has its own
    // flag, and dismissing a sheet clears only that flag.
    if (showProposals) {
        PorcelainBottomSheet(onDismiss = { showProposals = false }) {
            BasicText(
                text = localizedText("Proposals", "提案"),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
        }
    }

    if (showAllSkills) {
        PorcelainBottomSheet(onDismiss = { showAllSkills = false }) {
            BasicText(
                text = localizedText(
                    "All skills · ${projection.skills.size}",
                    "全部技能 · ${projection.skills.size}",
                ),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(10.dp))
            Column(Modifier.fillMaxWidth().belnenixSurface(20.dp)) {
                projection.skills.forEachIndexed { index, item ->
                    if (index > 0) RowHairline(52.dp, 14.dp)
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

    if (showAllRules) {
        PorcelainBottomSheet(onDismiss = { showAllRules = false }) {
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
                            BasicText(
                                text = localizedText("Remove", "移除"),
                                modifier = Modifier.clickable { store.dropTenet(item) },
                                style = BelnenixTheme.t.captionMedium.copy(color = p.muted),
                            )
                        }
                        // The title appears only when it is non-blank and differs from body. The
                        // statement line below is always shown.
                        if (item.title.isNotBlank() && item.title != item.body) {
                            BasicText(item.title, style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
                        }
                        BasicText(item.statement, style = BelnenixTheme.t.bodyMedium.copy(color = p.secondary))
                    }
                }
            }
        }
    }

    // A non-null selectedSkill opens the detail sheet. Both dismissing the sheet and pressing
    // Collapse set it back to null.
    selectedSkill?.let { sk ->
        PorcelainBottomSheet(onDismiss = { selectedSkill = null }) {
            BasicText(sk.name, style = BelnenixTheme.t.headline.copy(color = p.text))
            Spacer(Modifier.height(4.dp))
            BasicText(sk.summary, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier.fillMaxWidth().belnenixCodePaper().padding(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // BasicText does not render markdown, so the skill's markdown source appears as
                // plain monospace text.
                BasicText(text = sk.skillMarkdown, style = BelnenixTheme.t.monoSmall.copy(color = p.codeInk))
            }
            Spacer(Modifier.height(12.dp))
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
    tagSf: String,
    accent: Color,
    sessionsLabel: String,
) {
    val p = BelnenixTheme.p
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The pill gets a 14%-alpha fill of the accent colour, and the tag text uses the full
        // accent colour on top of it.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(accent.copy(alpha = 0.14f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locale.ROOT keeps the uppercasing independent of the device locale. Under a Turkish
            // locale, for example, "i" would otherwise become a dotted capital İ.
            BasicText(
                text = tagSf.uppercase(Locale.ROOT),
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
