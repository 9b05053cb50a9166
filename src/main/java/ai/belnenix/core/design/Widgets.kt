/*
 * Holds small shared widgets: list dividers, section captions, a swipe-to-reveal row, shell
 * commands set in mono, the tab dock and its fade, and a segmented control. Each takes its colours
 * from BelnenixTheme.p and its text styles from BelnenixTheme.t, so all of them follow the current
 * palette. The swipe row keeps its position in an Animatable that the drag snaps and the release
 * animates. The segment track animates its thumb toward a fractional progress that callers pass
 * in.
 */
package ai.belnenix.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** A list divider starting [inset] (also called [indent]) from the start and ending [endInset] before the end. */
@Composable
fun RowHairline(inset: Dp = 0.dp, endInset: Dp = 0.dp, indent: Dp? = null, bottomPadding: Dp = 0.dp) {
    // Padding comes before fillMaxWidth, so the insets shorten the drawn line itself; indent
    // replaces inset whenever it is given.
    Box(
        Modifier
            .padding(start = indent ?: inset, end = endInset, bottom = bottomPadding)
            .fillMaxWidth()
            .height(BelnenixMetrics.hairline)
            .background(BelnenixTheme.p.line),
    )
}

/** A section caption with an optional count after it. */
@Composable
fun SectionLabelRow(title: String, count: Int?) {
    val p = BelnenixTheme.p
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(title, style = BelnenixTheme.t.sectionLabel.copy(color = p.secondary))
        // A count of 0 is still shown; only null hides it.
        if (count != null) BasicText("$count", style = BelnenixTheme.t.sectionLabel.copy(color = p.muted))
    }
}

/**
 * A row that slides left to uncover [actionLabel]. Tapping the uncovered action commits; so does a
 * swipe past half the width when [allowFullSwipe].
 */
@Composable
fun HandSwipeBox(
    actionLabel: String,
    icon: BelnenixGlyph?,
    allowFullSwipe: Boolean,
    onCommitted: () -> Unit,
    content: @Composable () -> Unit,
) {
    val p = BelnenixTheme.p
    val scope = rememberCoroutineScope()
    // Horizontal offset of the content in pixels; the drag keeps it at or below 0, so the row only
    // slides left.
    val offset = remember { Animatable(0f) }
    // Width of the uncovered action when the row rests open, converted to pixels for this density.
    val revealPx = with(LocalDensity.current) { 96.dp.toPx() }
    // The row's measured width, 0 until the first layout; the full-swipe threshold is half of it.
    val width = remember { mutableIntStateOf(0) }
    // Slides the row shut and calls onCommitted at once; the close animation runs in its own
    // coroutine and is not waited for.
    val commit = {
        scope.launch { offset.animateTo(0f) }
        onCommitted()
    }
    Box(Modifier.fillMaxWidth().onSizeChanged { width.intValue = it.width }) {
        // The action layer fills the box beneath the content, so it shows only where the content
        // has slid aside.
        Row(
            modifier = Modifier.matchParentSize().background(p.violetSoft).clickable(role = Role.Button, onClick = commit),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { BelnenixIcon(it, p.violet, size = 15.dp) }
            BasicText(actionLabel, style = BelnenixTheme.t.footnoteStrong.copy(color = p.violet), modifier = Modifier.padding(end = 16.dp))
        }
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .background(p.floating)
                .draggable(
                    rememberDraggableState { delta -> scope.launch { offset.snapTo((offset.value + delta).coerceAtMost(0f)) } },
                    Orientation.Horizontal,
                    onDragStopped = {
                        when {
                            // The cases are checked in order on release. At 2.5x density the
                            // reveal is 240 px. In a 1000 px row with full swipes allowed, a
                            // release at -600 commits, one at -300 passes 120 and opens to -240,
                            // and one at -100 closes to 0. Without allowFullSwipe, the -600
                            // release opens to -240.
                            allowFullSwipe && -offset.value > width.intValue / 2f -> commit()
                            -offset.value > revealPx / 2 -> offset.animateTo(-revealPx)
                            else -> offset.animateTo(0f)
                        }
                    },
                ),
        ) { content() }
    }
}

/**
 * A shell command set in mono: the program name stands out, flags recede. [tone] (or
 * [isDestructive]) marks a risky command in red.
 */
@Composable
fun LexicalCommandText(command: String, tone: Boolean = false, isDestructive: Boolean = false) {
    val p = BelnenixTheme.p
    // tone and isDestructive act the same; either one turns the program name red.
    val lead = if (tone || isDestructive) p.redText else p.violet
    // The command is split on single spaces and joined back with one space each, so runs of spaces
    // survive as empty words: "rm  -rf" becomes rm, an empty word, and -rf.
    val words = command.split(' ')
    val text = buildAnnotatedString {
        words.forEachIndexed { i, word ->
            if (i > 0) append(' ')
            when {
                // The first word is styled as the program even if it begins with a dash.
                i == 0 -> withStyle(SpanStyle(color = lead)) { append(word) }
                // Later words that begin with a dash are muted; other arguments keep the code ink
                // from the base style.
                word.startsWith("-") -> withStyle(SpanStyle(color = p.muted)) { append(word) }
                else -> append(word)
            }
        }
    }
    BasicText(text, style = BelnenixTheme.t.mono.copy(color = p.codeInk))
}

/** The floating tab dock; [onSelect] gets the index and the key of the tapped tab. */
@Composable
fun <T> PorcelainTabDock(
    items: List<DockTabItem<T>>,
    selectedIndex: Int,
    onSelect: (Int, T) -> Unit,
    modifier: Modifier,
) {
    val p = BelnenixTheme.p
    // The dock is 8 dp taller than the dock height, set on 30 dp-radius glass, with 4 dp of inner
    // padding around the tabs.
    Row(modifier.height(BelnenixMetrics.dockHeight + 8.dp).belnenixGlass(30.dp).padding(4.dp)) {
        items.forEachIndexed { index, item ->
            val active = index == selectedIndex
            // An active tab uses its own tint or else the text colour; an inactive tab is muted
            // whatever its tint.
            val ink = if (active) item.activeTint ?: p.text else p.muted
            // Each tab takes an equal weight of the row, and a click reports both the index and
            // the item's key.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(26.dp))
                    .background(if (active) p.dockThumb else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(index, item.key) }
                    .padding(vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    // The selected tab gets the filled glyph; the others get the outline.
                    BelnenixAnimatedIcon(if (active) item.glyphFilled else item.glyphOutline, active, ink)
                    item.badgeColor?.let {
                        // The badge is ringed in the glass colour so it stands apart from the
                        // glyph.
                        Box(Modifier.align(Alignment.TopEnd).size(7.dp).background(it, CircleShape).border(1.dp, p.glass, CircleShape))
                    }
                }
                BasicText(item.title, style = BelnenixTheme.t.micro.copy(color = ink))
            }
        }
    }
}

/** Fades the page out under the dock so rows don't show hard behind it. */
@Composable
fun BottomDockFade(modifier: Modifier) {
    val bg = BelnenixTheme.p.bg
    // The gradient runs from transparent at the top to the page background at the bottom, over the
    // dock's clearance height.
    Box(modifier.fillMaxWidth().height(BelnenixMetrics.dockClearance).background(Brush.verticalGradient(listOf(bg.copy(alpha = 0f), bg))))
}

/**
 * A segmented control whose thumb sits at [progress] (a fractional page index, so it follows a
 * swipe). [badgedPages] puts a coloured dot on those segments.
 */
@Composable
fun PorcelainSegmentTrack(
    labels: List<String>,
    progress: Float,
    onPress: (Int) -> Unit,
    badgedPages: Map<Int, Color>,
) {
    val p = BelnenixTheme.p
    // Every segment is a fixed 88 dp, so the thumb's position is a plain multiple of it.
    val segment = 88.dp
    // A progress of 1.5 puts the thumb at 132 dp, halfway between the second and third segments;
    // animateDpAsState smooths jumps.
    val thumbX by animateDpAsState(segment * progress, label = "segmentThumb")
    // The 3 dp padding insets both the thumb and the labels from the track's rim.
    Box(Modifier.height(BelnenixMetrics.segmentHeight).clip(CircleShape).background(p.chip, CircleShape).padding(3.dp)) {
        Box(
            Modifier
                .offset(x = thumbX)
                .width(segment)
                .fillMaxHeight()
                .background(p.lift, CircleShape)
                .border(BelnenixMetrics.hairline, p.tileEdge, CircleShape),
        )
        Row {
            labels.forEachIndexed { index, label ->
                val current = index == progress.roundToInt()
                Row(
                    modifier = Modifier
                        .width(segment)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .clickable(role = Role.Tab) { onPress(index) },
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val style = if (current) BelnenixTheme.t.segmentLatinStrong else BelnenixTheme.t.segmentLatin
                    // maxLines = 1 keeps a long label from wrapping inside the fixed width.
                    BasicText(label, style = style.copy(color = if (current) p.text else p.secondary), maxLines = 1)
                    // A dot appears only for indexes present in badgedPages, in the mapped colour.
                    badgedPages[index]?.let { Box(Modifier.size(6.dp).background(it, CircleShape)) }
                }
            }
        }
    }
}
