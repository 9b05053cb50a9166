package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixGlass
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.ProjectionViewData
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The mirror unified sub-page with its floating bottom action row.
@Composable
@Suppress("LongMethod")
internal fun MirrorUnifiedSubPage(
    data: ProjectionViewData,
    onToggleComposerTask: (String) -> Unit,
    onDiscuss: () -> Unit,
) {
    // Palette resolved here once and passed to section helpers.
    val p = BelnenixTheme.p
    // Section expand/collapse state — all cards default collapsed.
    val coachExpanded = remember { mutableStateOf(false) }
    // Both flags live above the LazyColumn rather than inside the item, so the card keeps its
    // expanded state after scrolling out of view and back.
    val usageExpanded = remember { mutableStateOf(false) }

    // Children of the Box draw in order, so the action row declared after the list paints over the
    // scrolling content rather than under it.
    Box(Modifier.fillMaxSize()) {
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
            // Keys must stay unique within this list, because a duplicate key makes LazyColumn
            // throw.
            item(key = "mirror_unified_card") {
                MirrorUnifiedCardContent(
                    data = data,
                    p = p,
                    onToggleComposerTask = onToggleComposerTask,
                    coachExpanded = coachExpanded,
                    onDiscuss = onDiscuss,
                    usageExpanded = usageExpanded,
                )
            }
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
            // The modifier order above matters. The bottom offset sits outside the 40dp glass
            // pill, and the horizontal padding sits inside the clickable area, so taps on the
            // pill's edges still trigger onDiscuss.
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
