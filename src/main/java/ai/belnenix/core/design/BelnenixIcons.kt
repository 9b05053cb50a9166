/*
 * Draws a set of line-art glyphs on a Compose Canvas, each laid out either as fractions of the
 * canvas width and height or in units of a 24-unit grid. BelnenixIcon renders a glyph at rest.
 * BelnenixAnimatedIcon turns an active flag into a sprung progress value and, for DOCK_MEMORY and
 * BOT_FACE, also a glance wave and a lid amount. Both hand their values to drawBelnenixGlyph,
 * which dispatches on the glyph. The two eye glyphs draw outlines projected by SoulSphereEngine:
 * at rest they reuse a projection computed when the file is first loaded, and any nonzero glance
 * or lid re-projects the pose on every frame. Many of the dock and facet glyphs switch from
 * outline to fill once progress passes one half, while their rotations, scales and growth follow
 * the progress value continuously.
 */
package ai.belnenix.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

// Resting pose of the jade eyes shared by DOCK_MEMORY and BOT_FACE. The resting projections
// are computed once; only a glance or blink re-projects the sphere.
private val JADE_EYES_REST_POSE = SoulSphereEngine.V3(-14.8, 30.0, 23.5)

/**
 * Rest projection for DOCK_MEMORY. Its offset pair and its 0.65000004f argument are repeated in
 * that branch's live projection, so changing one without the other makes the eyes jump when a
 * glance starts or settles.
 */
private val CACHED_MEMORY_SPHERE = SoulSphereEngine.projectToBox(
    SoulSphereEngine.PoseFrame(JADE_EYES_REST_POSE, SoulSphereEngine.V2(-0.057692307692307696, -0.057692307692307696)),
    24f,
    0.65000004f,
)

/**
 * Rest projection for BOT_FACE, built with no offset pair and with 0.675f. The BOT_FACE branch
 * builds its live pose the same way, so the two must change together.
 */
private val CACHED_BOT_SPHERE = SoulSphereEngine.projectToBox(
    SoulSphereEngine.PoseFrame(JADE_EYES_REST_POSE),
    24f,
    0.675f,
)

/** Both projected eye outlines as closed polygons, scaled from the 24-unit grid by [u]. */
private fun projectedEyesPath(proj: SoulSphereEngine.ProjectedSphere, u: Float): Path = Path().apply {
    // Left eye first, then right. Each becomes its own subpath, so both polygons are filled by a
    // single drawPath call.
    for (eye in listOf(proj.leftEye, proj.rightEye)) {
        // An outline of two or fewer points encloses no area and is skipped, so an empty or
        // degenerate eye simply draws nothing.
        if (eye.size > 2) {
            eye.forEachIndexed { i, p ->
                val x = p.x.toFloat() * u
                val y = p.y.toFloat() * u
                // The first point starts the subpath, and every later point extends it.
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
            // Closing links the last point back to the first, so the fill covers the whole
            // outline.
            close()
        }
    }
}

/** Renders a single [BelnenixGlyph] at [size], tinted with [tint]. */
@Composable
fun BelnenixIcon(
    glyph: BelnenixGlyph,
    /** Falls back to [color], then to the theme's text colour, when null. */
    tint: Color? = null,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    /** Only used by [BelnenixGlyph.SPARKLES_ACCENT] — its warm gradient stop. Falls back to the theme's sparkleWarm when null. */
    color: Color? = null,
) {
    val p = BelnenixTheme.p
    // ac is read only by SPARKLES_ACCENT, where it is the warm end of that glyph's gradient.
    val ac = color ?: p.sparkleWarm
    val vi = p.violet
    val cutout = p.lift
    Canvas(modifier.size(size)) {
        // All motion inputs are zero, so active is false inside the drawing code. Glyphs that have
        // a filled active form are drawn as outlines, and the eye glyphs take their cached rest
        // projections.
        drawBelnenixGlyph(glyph, tint ?: color ?: p.text, ac, vi, cutout, activeProgress = 0f, glanceWave = 0f, lidAmount = 0f, accentEnabled = true)
    }
}

/**
 * The animated variant — expresses a glyph's active state from a single [active] flag:
 * the active progress springs between 0 and 1, and DOCK_MEMORY / BOT_FACE glance and wink
 * each time they become active.
 */
@Composable
fun BelnenixAnimatedIcon(
    glyph: BelnenixGlyph,
    active: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 21.dp,
    /** Fill for cutouts (eyes, dots, notches) drawn over a filled active glyph. */
    cutoutColor: Color = BelnenixTheme.p.dockThumb,
    /** Whether active dock glyphs may use the blue accent gradient. */
    accentEnabled: Boolean = true,
    /** Warm gradient stop for [BelnenixGlyph.SPARKLES_ACCENT]; falls back to the theme's sparkleWarm when null. */
    color: Color? = null,
) {
    val p = BelnenixTheme.p
    val ac = color ?: p.sparkleWarm
    val vi = p.violet
    // A damping ratio of 0.72 is below 1, so the spring briefly overshoots past 1, and below 0 on
    // the way back. The drawing code clamps only DOCK_NOW's notch radius; the other transforms
    // follow the overshoot.
    val progress by animateFloatAsState(
        if (active) 1f else 0f,
        spring(dampingRatio = 0.72f, stiffness = 400f),
        label = "glyphActiveProgress",
    )
    // Held across recompositions without a key. A different glyph passed at the same call site
    // therefore keeps whatever value is in flight until the effect below next runs.
    val glanceWave = remember { Animatable(0f) }
    val lidAmount = remember { Animatable(0f) }
    // Restarts whenever [active] changes; snaps back to rest when the glyph turns inactive.
    LaunchedEffect(active) {
        // Only the two eye glyphs glance and wink. Every other glyph, and any glyph turning
        // inactive, takes the else branch and is held at rest.
        if (active && (glyph == BelnenixGlyph.DOCK_MEMORY || glyph == BelnenixGlyph.BOT_FACE)) {
            // Started as a child of the effect's coroutine, so the wink below runs at the same
            // time. When active changes, the effect is cancelled and this child is cancelled with
            // it.
            launch { glanceWave.glanceWaveLoop() }
            // Wink: squeeze the lid shut, pause, then spring it back open.
            lidAmount.animateTo(0.96f, tween(75, easing = FastOutLinearInEasing))
            // Each animateTo suspends until it finishes, so the steps run strictly in order.
            // Counting the 75 ms close above, that is 75 + 85 + 30 + 70 = 260 ms of tweens before
            // the final spring. If cancelled midway, lidAmount keeps its partial value until the
            // next effect snaps it.
            lidAmount.animateTo(0.04f, tween(85))
            delay(30)
            lidAmount.animateTo(0.9f, tween(70, easing = FastOutLinearInEasing))
            // Stiffness 1500 with damping 0.72 settles quickly but can dip slightly below zero.
            // The draw code treats any lidAmount under 0.0001 as rest, so the cached projection
            // returns during that dip, provided the glance is also near zero.
            lidAmount.animateTo(0f, spring(dampingRatio = 0.72f, stiffness = 1500f))
        } else {
            // snapTo jumps without animating, so the eye glyphs return to the cached rest
            // projection on the next frame.
            glanceWave.snapTo(0f)
            lidAmount.snapTo(0f)
        }
    }
    // progress and both Animatable values are read inside the draw lambda, so each animation frame
    // redraws the canvas instead of recomposing it.
    Canvas(modifier.size(size)) {
        drawBelnenixGlyph(
            glyph,
            tint,
            ac,
            vi,
            cutoutColor,
            activeProgress = progress,
            glanceWave = glanceWave.value,
            lidAmount = lidAmount.value,
            accentEnabled = accentEnabled,
        )
    }
}

// ────────────────────────────────────────────────────────────────────
//  Canvas drawing — every glyph shares the same stroke recipe: round
//  caps + round joins, 1.68 units on the 24-unit grid (scaled linearly
//  with the render size), never below 1.3dp.
// ────────────────────────────────────────────────────────────────────

internal fun DrawScope.drawBelnenixGlyph(
    glyph: BelnenixGlyph,
    tint: Color,
    accent: Color,
    violet: Color,
    cutoutColor: Color,
    activeProgress: Float,
    glanceWave: Float,
    lidAmount: Float,
    accentEnabled: Boolean,
) {
    // Four-point star centred on (cx, cy); [depth] pulls the curved sides toward the centre.
    fun fourPointStarPath(cx: Float, cy: Float, outer: Float, depth: Float = 0.24f): Path {
        // k places the control points at (cx ± k, cy ± k). For example, outer = 10 and depth =
        // 0.24 give k = 2.4, and the top-to-right side passes through (cx + 3.7, cy − 3.7),
        // because a quadratic's midpoint is a quarter of each end plus half the control point. A
        // depth of 0.5 makes the sides straight, giving a diamond.
        val k = depth * outer
        return Path().apply {
            // Traces the top, right, bottom and left points clockwise on screen, since y grows
            // downward.
            moveTo(cx, cy - outer)
            quadraticTo(cx + k, cy - k, cx + outer, cy)
            quadraticTo(cx + k, cy + k, cx, cy + outer)
            quadraticTo(cx - k, cy + k, cx - outer, cy)
            quadraticTo(cx - k, cy - k, cx, cy - outer)
            close()
        }
    }
    val w = this.size.width
    val h = this.size.height
    // u is one grid unit, taken from width alone. The grid-based glyphs therefore assume a square
    // canvas, which both composables guarantee through Modifier.size.
    val u = w / 24f
    // The stroke scales with size but has a floor. At 18 dp on a density-1 screen, u = 0.75 and
    // 1.68u = 1.26 px, so the 1.3 px floor wins. At 21 dp on density 3, w = 63 px and sw = 4.41
    // px, which is above the 3.9 px floor.
    val sw = (1.68f * u).coerceAtLeast(1.3.dp.toPx())
    val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Runs from the top-left to the bottom-right corner of the canvas. Only DOCK_SPACES,
    // FACET_LIBRARY and DOCK_MEMORY paint with it, and only when active and accentEnabled.
    val accentBrush = Brush.linearGradient(listOf(BrandMark.lapisTop, BrandMark.lapisBottom), Offset.Zero, Offset(w, h))
    // Fill choices flip at the spring's midpoint, while rotations, scales and growth use
    // activeProgress directly. For example, at progress 0.4 DOCK_NOW is already turned 7.2° but is
    // still drawn as an outline.
    val active = activeProgress > 0.5f
    when (glyph) {
        BelnenixGlyph.QR_VIEWFINDER -> {
            // l is the inset of the frame from every edge, r is how far each corner bracket runs
            // along its edges, and cr is the rounding of each bracket's bend.
            val l = w * 0.12f; val r = w * 0.22f; val cr = w * 0.1f
            val right = w - l; val bottom = h - l
            // Four separate subpaths, one per corner. Each starts on one edge, bends through a
            // quadratic whose control point is the corner itself, and ends on the other edge.
            val corners = Path().apply {
                moveTo(l, l + r); lineTo(l, l + cr)
                quadraticTo(l, l, l + cr, l); lineTo(l + r, l)
                moveTo(right - r, l); lineTo(right - cr, l)
                quadraticTo(right, l, right, l + cr); lineTo(right, l + r)
                moveTo(right, bottom - r); lineTo(right, bottom - cr)
                quadraticTo(right, bottom, right - cr, bottom); lineTo(right - r, bottom)
                moveTo(l + r, bottom); lineTo(l + cr, bottom)
                quadraticTo(l, bottom, l, bottom - cr); lineTo(l, bottom - r)
            }
            drawPath(corners, tint, style = stroke)
            // Three rounded modules sit at the top-left, top-right and bottom-left of the inner
            // grid. The fourth quadrant gets a dot centred where a module would be, at 0.55 + 0.14
            // / 2 = 0.62.
            val mk = w * 0.14f; val mr = w * 0.035f
            drawRoundRect(tint, Offset(w * 0.31f, h * 0.31f), Size(mk, mk), CornerRadius(mr, mr))
            drawRoundRect(tint, Offset(w * 0.55f, h * 0.31f), Size(mk, mk), CornerRadius(mr, mr))
            drawRoundRect(tint, Offset(w * 0.31f, h * 0.55f), Size(mk, mk), CornerRadius(mr, mr))
            drawCircle(tint, mk * 0.46f, Offset(w * 0.62f, h * 0.62f))
        }
        BelnenixGlyph.SPARKLES_ACCENT -> {
            // Painted entirely with an accent-to-violet gradient along the canvas diagonal, so
            // tint does not affect this glyph.
            val gradient = Brush.linearGradient(listOf(accent, violet), Offset.Zero, Offset(w, h))
            val big = fourPointStarPath(w * 0.42f, h * 0.54f, outer = 0.36f * w, depth = 0.22f)
            val small = fourPointStarPath(w * 0.76f, h * 0.24f, outer = 0.17f * w, depth = 0.25f)
            drawPath(big, gradient, style = Fill)
            drawPath(small, gradient, style = Fill)
        }
        BelnenixGlyph.SEARCH -> {
            // The handle starts 0.72 of the radius along each axis from the lens centre. That is
            // about 1.02 radii out on the diagonal, just outside the ring, and the handle runs
            // from there to (0.84, 0.84).
            val c = w * 0.29f; val cx = w * 0.44f; val cy = h * 0.44f
            drawCircle(tint, c, Offset(cx, cy), style = stroke)
            drawLine(
                tint,
                Offset(cx + c * 0.72f, cy + c * 0.72f), Offset(w * 0.84f, h * 0.84f),
                strokeWidth = sw, cap = StrokeCap.Round,
            )
        }
        BelnenixGlyph.PLUS -> {
            // Both bars are inset 22% from each edge, so the plus spans 0.22 to 0.78 in both
            // directions.
            val inset = w * 0.22f
            drawLine(tint, Offset(w * 0.5f, inset), Offset(w * 0.5f, h - inset), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(inset, h * 0.5f), Offset(w - inset, h * 0.5f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.CHEVRON_LEFT -> {
            val p = Path().apply {
                moveTo(w * 0.62f, h * 0.22f); lineTo(w * 0.34f, h * 0.5f); lineTo(w * 0.62f, h * 0.78f)
            }
            drawPath(p, tint, style = stroke)
        }
        BelnenixGlyph.CHEVRON_RIGHT -> {
            val p = Path().apply {
                moveTo(w * 0.38f, h * 0.22f); lineTo(w * 0.66f, h * 0.5f); lineTo(w * 0.38f, h * 0.78f)
            }
            drawPath(p, tint, style = stroke)
        }
        BelnenixGlyph.CHEVRON_DOWN -> {
            val p = Path().apply {
                moveTo(w * 0.24f, h * 0.36f); lineTo(w * 0.5f, h * 0.64f); lineTo(w * 0.76f, h * 0.36f)
            }
            drawPath(p, tint, style = stroke)
        }
        BelnenixGlyph.ELLIPSIS -> {
            // Dot radius is 7.8% of the width, never below 1.4 dp, so the dots stay visible at
            // small sizes.
            val d = (w * 0.078f).coerceAtLeast(1.4f.dp.toPx())
            drawCircle(tint, d, Offset(w * 0.24f, h * 0.5f))
            drawCircle(tint, d, Offset(w * 0.5f, h * 0.5f))
            drawCircle(tint, d, Offset(w * 0.76f, h * 0.5f))
        }
        BelnenixGlyph.ARROW_UP -> {
            // The arrow uses its own heavier stroke, 0.115 w and at least 1.8 dp, and the shaft
            // borrows heavy.width. The shaft stops at 0.23 h, just below the chevron tip at 0.21
            // h, so the round caps merge without a gap.
            val heavy = Stroke(width = (w * 0.115f).coerceAtLeast(1.8.dp.toPx()), cap = StrokeCap.Round, join = StrokeJoin.Round)
            drawLine(tint, Offset(w * 0.5f, h * 0.78f), Offset(w * 0.5f, h * 0.23f), strokeWidth = heavy.width, cap = StrokeCap.Round)
            val chev = Path().apply {
                moveTo(w * 0.25f, h * 0.47f); lineTo(w * 0.5f, h * 0.21f); lineTo(w * 0.75f, h * 0.47f)
            }
            drawPath(chev, tint, style = heavy)
        }
        BelnenixGlyph.ARROW_RIGHT -> {
            drawLine(tint, Offset(w * 0.18f, h * 0.5f), Offset(w * 0.8f, h * 0.5f), strokeWidth = sw, cap = StrokeCap.Round)
            val chev = Path().apply {
                moveTo(w * 0.55f, h * 0.26f); lineTo(w * 0.82f, h * 0.5f); lineTo(w * 0.55f, h * 0.74f)
            }
            drawPath(chev, tint, style = stroke)
        }
        BelnenixGlyph.ARROW_UP_RIGHT -> {
            drawLine(tint, Offset(w * 0.24f, h * 0.76f), Offset(w * 0.76f, h * 0.24f), strokeWidth = sw, cap = StrokeCap.Round)
            val head = Path().apply {
                moveTo(w * 0.4f, h * 0.24f); lineTo(w * 0.76f, h * 0.24f); lineTo(w * 0.76f, h * 0.6f)
            }
            drawPath(head, tint, style = stroke)
        }
        BelnenixGlyph.ARROW_DOWN_CIRCLE -> {
            drawCircle(tint, w * 0.4f, Offset(w * 0.5f, h * 0.5f), style = stroke)
            drawLine(tint, Offset(w * 0.5f, h * 0.29f), Offset(w * 0.5f, h * 0.68f), strokeWidth = sw, cap = StrokeCap.Round)
            val chev = Path().apply {
                moveTo(w * 0.34f, h * 0.53f); lineTo(w * 0.5f, h * 0.69f); lineTo(w * 0.66f, h * 0.53f)
            }
            drawPath(chev, tint, style = stroke)
        }
        BelnenixGlyph.STOP_SQUARE -> {
            val side = w * 0.44f
            // Centres the square at (w − 0.44w) / 2 = 0.28w. The same value is used for both axes,
            // so the square is centred only on a square canvas.
            val offset = (w - side) / 2
            drawRoundRect(tint, Offset(offset, offset), Size(side, side), CornerRadius(w * 0.09f, w * 0.09f))
        }
        BelnenixGlyph.WAVEFORM -> {
            val bar = (w * 0.085f).coerceAtLeast(1.4.dp.toPx())
            val xs = floatArrayOf(0.18f, 0.34f, 0.5f, 0.66f, 0.82f)
            val amps = floatArrayOf(0.24f, 0.52f, 0.74f, 0.48f, 0.26f)
            for (i in 0 until 5) {
                // Each bar is drawn around the vertical centre. For example, the middle bar with
                // amplitude 0.74 runs from 0.13 h to 0.87 h.
                val half = h * amps[i] * 0.5f
                drawLine(
                    tint, Offset(w * xs[i], h * 0.5f - half), Offset(w * xs[i], h * 0.5f + half),
                    strokeWidth = bar, cap = StrokeCap.Round,
                )
            }
        }
        BelnenixGlyph.CHECK -> {
            val p = Path().apply {
                moveTo(w * 0.2f, h * 0.53f); lineTo(w * 0.41f, h * 0.74f); lineTo(w * 0.8f, h * 0.28f)
            }
            // The check has its own stroke of 0.11 w, at least 1.6 dp, which is heavier than the
            // shared stroke.
            drawPath(p, tint, style = Stroke(
                width = (w * 0.11f).coerceAtLeast(1.6.dp.toPx()),
                cap = StrokeCap.Round, join = StrokeJoin.Round,
            ))
        }
        BelnenixGlyph.XMARK -> {
            // i is the inset of both diagonals from every edge, and x is the bar width, at least
            // 1.5 dp.
            val i = w * 0.26f; val x = (w * 0.1f).coerceAtLeast(1.5.dp.toPx())
            drawLine(tint, Offset(i, i), Offset(w - i, h - i), strokeWidth = x, cap = StrokeCap.Round)
            drawLine(tint, Offset(w - i, i), Offset(i, h - i), strokeWidth = x, cap = StrokeCap.Round)
        }
        BelnenixGlyph.PIN -> {
            drawPath(Path().apply {
                // The pin head is one closed hexagon: a narrow top, a waist at 0.46 h and a wider
                // base at 0.58 h. The needle hangs from the middle of that base.
                moveTo(w * 0.34f, h * 0.18f); lineTo(w * 0.66f, h * 0.18f); lineTo(w * 0.62f, h * 0.46f)
                lineTo(w * 0.74f, h * 0.58f); lineTo(w * 0.26f, h * 0.58f); lineTo(w * 0.38f, h * 0.46f); close()
            }, tint, style = stroke)
            drawLine(tint, Offset(w * 0.5f, h * 0.58f), Offset(w * 0.5f, h * 0.86f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.PIN_ANGLED -> {
            // Redraws the pin with slightly shifted points, rotated 42° clockwise about the canvas
            // centre. Everything inside the block rotates with it.
            withTransform({ rotate(degrees = 42f, pivot = Offset(w * 0.5f, h * 0.5f)) }) {
                drawPath(Path().apply {
                    moveTo(w * 0.35f, h * 0.16f); lineTo(w * 0.65f, h * 0.16f); lineTo(w * 0.61f, h * 0.46f)
                    lineTo(w * 0.73f, h * 0.57f); lineTo(w * 0.27f, h * 0.57f); lineTo(w * 0.39f, h * 0.46f); close()
                }, tint, style = stroke)
                drawLine(tint, Offset(w * 0.5f, h * 0.57f), Offset(w * 0.5f, h * 0.86f), strokeWidth = sw, cap = StrokeCap.Round)
            }
        }
        BelnenixGlyph.SCOPE_TARGET -> {
            val c = Offset(w * 0.5f, h * 0.5f)
            drawCircle(tint, w * 0.35f, c, style = stroke)
            // The centre dot's radius follows the stroke width rather than the canvas, so it keeps
            // its weight relative to the ring.
            drawCircle(tint, sw * 0.85f, c)
            // Four ticks cross the ring, which spans 0.15 to 0.85, at the top, bottom, left and
            // right.
            drawLine(tint, Offset(w * 0.5f, h * 0.08f), Offset(w * 0.5f, h * 0.21f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.5f, h * 0.79f), Offset(w * 0.5f, h * 0.92f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.08f, h * 0.5f), Offset(w * 0.21f, h * 0.5f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.79f, h * 0.5f), Offset(w * 0.92f, h * 0.5f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.BOT_FACE -> {
            // Round face outline, filled when active, with the projected jade eyes on top.
            val faceR = u * 8.1f
            val faceCenter = Offset(u * 12f, u * 12f)
            if (active) {
                // Stroking over the fill adds half a stroke outside the radius, so the filled face
                // stays the same size as the outlined one. The other active glyphs below use the
                // same fill-then-stroke pair for the same reason.
                drawCircle(tint, faceR, faceCenter, style = Fill)
                drawCircle(tint, faceR, faceCenter, style = stroke)
            } else {
                drawCircle(tint, faceR, faceCenter, style = stroke)
            }
            // Rest means both values are under 0.0001. Only lidAmount's upper side is tested, so a
            // lid spring dipping slightly below zero also counts as rest.
            val proj = if (abs(glanceWave) < 0.0001f && lidAmount < 0.0001f) {
                CACHED_BOT_SPHERE
            } else {
                val w0 = glanceWave.toDouble()
                // The glance moves each pose component linearly with the wave. For example, a wave
                // of 1 turns the rest pose (−14.8, 30.0, 23.5) into (−11.0, 22.5, 18.5). No offset
                // pair is passed, matching CACHED_BOT_SPHERE.
                SoulSphereEngine.projectToBox(
                    SoulSphereEngine.PoseFrame(
                        SoulSphereEngine.V3(JADE_EYES_REST_POSE.x + 3.8 * w0, JADE_EYES_REST_POSE.y - 7.5 * w0, JADE_EYES_REST_POSE.z - w0 * 5.0),
                        lidAmount = lidAmount.toDouble(),
                    ),
                    24f,
                    0.675f,
                )
            }
            // On the filled face the eyes take the cutout colour so they stay visible; on the
            // outlined face they use the tint.
            val eyeFill = if (active) cutoutColor else tint
            drawPath(projectedEyesPath(proj, u), eyeFill, style = Fill)
        }
        BelnenixGlyph.CHATS_STACK -> {
            drawPath(Path().apply {
                // The front bubble is a rounded rectangle, and its tail is two strokes meeting at
                // (0.2, 0.74).
                addRoundRect(RoundRect(Rect(w * 0.12f, h * 0.16f, w * 0.74f, h * 0.62f), CornerRadius(w * 0.14f, w * 0.14f)))
            }, tint, style = stroke)
            drawLine(tint, Offset(w * 0.26f, h * 0.62f), Offset(w * 0.2f, h * 0.74f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.2f, h * 0.74f), Offset(w * 0.38f, h * 0.62f), strokeWidth = sw, cap = StrokeCap.Round)
            // The back bubble is an open outline. It starts just below the front bubble, rounds
            // its lower corner, forms a small tail at (0.86, 0.91), and ends at (0.8, 0.34), to
            // the right of the front bubble's edge at 0.74.
            drawPath(Path().apply {
                moveTo(w * 0.44f, h * 0.68f); lineTo(w * 0.44f, h * 0.76f); quadraticTo(w * 0.44f, h * 0.84f, w * 0.54f, h * 0.84f)
                lineTo(w * 0.76f, h * 0.84f); lineTo(w * 0.86f, h * 0.91f); lineTo(w * 0.84f, h * 0.82f)
                quadraticTo(w * 0.9f, h * 0.8f, w * 0.9f, h * 0.72f); lineTo(w * 0.9f, h * 0.42f)
                quadraticTo(w * 0.9f, h * 0.34f, w * 0.8f, h * 0.34f)
            }, tint, style = stroke)
        }
        BelnenixGlyph.DOCK_SPARKLE, BelnenixGlyph.DOCK_SPARKLE_FILL -> {
            val star = fourPointStarPath(w * 0.5f, h * 0.5f, outer = 0.43f * w, depth = 0.23f)
            // The _FILL glyph and the outline glyph share one path; only the style differs, and
            // activeProgress plays no part.
            if (glyph == BelnenixGlyph.DOCK_SPARKLE_FILL) drawPath(star, tint, style = Fill) else drawPath(star, tint, style = stroke)
        }
        BelnenixGlyph.DOCK_FOLDER, BelnenixGlyph.DOCK_FOLDER_FILL -> {
            val f = Path().apply {
                // Every corner is rounded by w × 0.11 on both axes, with each quadratic's control
                // point on the sharp corner. The tab steps down from (0.39, 0.20) to (0.48, 0.32),
                // so the right part of the top edge sits lower.
                moveTo(w * 0.10f + w * 0.11f, h * 0.20f)
                lineTo(w * 0.39f, h * 0.20f); lineTo(w * 0.48f, h * 0.32f); lineTo(w * 0.90f - w * 0.11f, h * 0.32f)
                quadraticTo(w * 0.90f, h * 0.32f, w * 0.90f, h * 0.32f + w * 0.11f)
                lineTo(w * 0.90f, h * 0.82f - w * 0.11f)
                quadraticTo(w * 0.90f, h * 0.82f, w * 0.90f - w * 0.11f, h * 0.82f)
                lineTo(w * 0.10f + w * 0.11f, h * 0.82f)
                quadraticTo(w * 0.10f, h * 0.82f, w * 0.10f, h * 0.82f - w * 0.11f)
                lineTo(w * 0.10f, h * 0.20f + w * 0.11f)
                quadraticTo(w * 0.10f, h * 0.20f, w * 0.10f + w * 0.11f, h * 0.20f)
                close()
            }
            if (glyph == BelnenixGlyph.DOCK_FOLDER_FILL) drawPath(f, tint, style = Fill) else drawPath(f, tint, style = stroke)
        }
        BelnenixGlyph.DOCK_RHOMBUS, BelnenixGlyph.DOCK_RHOMBUS_FILL -> {
            // The vertical half-height of 0.42 h is slightly larger than the horizontal 0.4 w, so
            // the rhombus is taller than it is wide on a square canvas.
            val c = Offset(w * 0.5f, h * 0.5f); val ex = w * 0.4f; val ey = h * 0.42f
            val d = Path().apply { moveTo(c.x, c.y - ey); lineTo(c.x + ex, c.y); lineTo(c.x, c.y + ey); lineTo(c.x - ex, c.y); close() }
            if (glyph == BelnenixGlyph.DOCK_RHOMBUS_FILL) drawPath(d, tint, style = Fill) else drawPath(d, tint, style = stroke)
        }
        BelnenixGlyph.DOCK_PERSON, BelnenixGlyph.DOCK_PERSON_FILL -> {
            val hr = w * 0.185f; val hc = Offset(w * 0.5f, h * 0.31f)
            val torso = Path().apply {
                // The torso is an open curve from the bottom-left, through the shoulder top at
                // (0.5, 0.56), to the bottom-right.
                moveTo(w * 0.17f, h * 0.84f); cubicTo(w * 0.18f, h * 0.62f, w * 0.33f, h * 0.56f, w * 0.5f, h * 0.56f)
                cubicTo(w * 0.67f, h * 0.56f, w * 0.82f, h * 0.62f, w * 0.83f, h * 0.84f)
            }
            if (glyph == BelnenixGlyph.DOCK_PERSON_FILL) {
                // The filled form closes the torso with a straight bottom edge. Its head has no
                // stroke around it, so the 5% larger radius keeps it nearer the outlined head's
                // outer size.
                torso.close(); drawCircle(tint, hr * 1.05f, hc); drawPath(torso, tint, style = Fill)
            } else { drawCircle(tint, hr, hc, style = stroke); drawPath(torso, tint, style = stroke) }
        }
        BelnenixGlyph.ARCHIVE_SHELF -> {
            // The lid is a thin rounded bar across the top. Below it hangs the box as an open U,
            // with a handle line at mid-height.
            drawRoundRect(tint, Offset(w * 0.12f, h * 0.18f), Size(w * 0.76f, h * 0.18f), CornerRadius(w * 0.06f, w * 0.06f), style = stroke)
            val box = Path().apply {
                moveTo(w * 0.17f, h * 0.36f); lineTo(w * 0.17f, h * 0.76f); quadraticTo(w * 0.17f, h * 0.84f, w * 0.25f, h * 0.84f)
                lineTo(w * 0.75f, h * 0.84f); quadraticTo(w * 0.83f, h * 0.84f, w * 0.83f, h * 0.76f); lineTo(w * 0.83f, h * 0.36f)
            }
            drawPath(box, tint, style = stroke)
            drawLine(tint, Offset(w * 0.38f, h * 0.55f), Offset(w * 0.62f, h * 0.55f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.SLIDERS -> {
            val ys = floatArrayOf(0.27f, 0.5f, 0.73f); val kx = floatArrayOf(0.64f, 0.34f, 0.7f); val r = w * 0.088f
            for (i in 0 until 3) {
                // Each track is split around its knob, leaving 1.2 r on either side of the knob
                // centre, and the clamps keep each segment within 0.16 to 0.84. For example, the
                // top row (knob at 0.64, r = 0.088 w) runs to 0.534 w and resumes at 0.746 w.
                drawLine(tint, Offset(w * 0.16f, h * ys[i]), Offset((w * kx[i] - r * 1.2f).coerceAtLeast(w * 0.16f), h * ys[i]), strokeWidth = sw, cap = StrokeCap.Round)
                drawLine(tint, Offset((w * kx[i] + r * 1.2f).coerceAtMost(w * 0.84f), h * ys[i]), Offset(w * 0.84f, h * ys[i]), strokeWidth = sw, cap = StrokeCap.Round)
                drawCircle(tint, r, Offset(w * kx[i], h * ys[i]), style = stroke)
            }
        }
        BelnenixGlyph.STACK_3D -> {
            // The top layer is a closed diamond. The two layers below are open V shapes, each 0.16
            // h lower than the one above.
            val p1 = Path().apply { moveTo(w * 0.5f, h * 0.16f); lineTo(w * 0.85f, h * 0.34f); lineTo(w * 0.5f, h * 0.52f); lineTo(w * 0.15f, h * 0.34f); close() }
            drawPath(p1, tint, style = stroke)
            drawPath(Path().apply { moveTo(w * 0.15f, h * 0.5f); lineTo(w * 0.5f, h * 0.68f); lineTo(w * 0.85f, h * 0.5f) }, tint, style = stroke)
            drawPath(Path().apply { moveTo(w * 0.15f, h * 0.66f); lineTo(w * 0.5f, h * 0.84f); lineTo(w * 0.85f, h * 0.66f) }, tint, style = stroke)
        }
        BelnenixGlyph.CHECKMARK_SHIELD -> {
            val sh = Path().apply {
                // Shield outline shared with SHIELD_LOCK: flat shoulders at 0.25 h, straight sides
                // down to 0.5 h, then two cubics meeting at the tip (0.5, 0.89).
                moveTo(w * 0.5f, h * 0.12f); lineTo(w * 0.82f, h * 0.25f); lineTo(w * 0.82f, h * 0.5f)
                cubicTo(w * 0.82f, h * 0.71f, w * 0.66f, h * 0.83f, w * 0.5f, h * 0.89f)
                cubicTo(w * 0.34f, h * 0.83f, w * 0.18f, h * 0.71f, w * 0.18f, h * 0.5f)
                lineTo(w * 0.18f, h * 0.25f); close()
            }
            drawPath(sh, tint, style = stroke)
            drawPath(Path().apply { moveTo(w * 0.35f, h * 0.5f); lineTo(w * 0.46f, h * 0.61f); lineTo(w * 0.66f, h * 0.39f) }, tint, style = stroke)
        }
        BelnenixGlyph.SQUARE_PENCIL -> {
            val sq = Path().apply {
                // The square is left open at its top-right, from (0.54, 0.2) around to (0.8,
                // 0.46). The pencil line crosses that gap diagonally.
                moveTo(w * 0.54f, h * 0.2f); lineTo(w * 0.24f, h * 0.2f); quadraticTo(w * 0.15f, h * 0.2f, w * 0.15f, h * 0.29f)
                lineTo(w * 0.15f, h * 0.76f); quadraticTo(w * 0.15f, h * 0.85f, w * 0.24f, h * 0.85f)
                lineTo(w * 0.71f, h * 0.85f); quadraticTo(w * 0.8f, h * 0.85f, w * 0.8f, h * 0.76f); lineTo(w * 0.8f, h * 0.46f)
            }
            drawPath(sq, tint, style = stroke)
            drawLine(tint, Offset(w * 0.44f, h * 0.56f), Offset(w * 0.84f, h * 0.16f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.DESKTOP -> {
            drawRoundRect(tint, Offset(w * 0.12f, h * 0.18f), Size(w * 0.76f, h * 0.5f), CornerRadius(w * 0.09f, w * 0.09f), style = stroke)
            // The stand is a short neck under the screen plus a base bar.
            drawLine(tint, Offset(w * 0.5f, h * 0.68f), Offset(w * 0.5f, h * 0.82f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.32f, h * 0.82f), Offset(w * 0.68f, h * 0.82f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.PHONE -> {
            drawRoundRect(tint, Offset(w * 0.26f, h * 0.12f), Size(w * 0.48f, h * 0.76f), CornerRadius(w * 0.1f, w * 0.1f), style = stroke)
            // Short line near the bottom edge of the phone body.
            drawLine(tint, Offset(w * 0.43f, h * 0.77f), Offset(w * 0.57f, h * 0.77f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.SHIELD_LOCK -> {
            val sh = Path().apply {
                moveTo(w * 0.5f, h * 0.12f); lineTo(w * 0.82f, h * 0.25f); lineTo(w * 0.82f, h * 0.5f)
                cubicTo(w * 0.82f, h * 0.71f, w * 0.66f, h * 0.83f, w * 0.5f, h * 0.89f)
                cubicTo(w * 0.34f, h * 0.83f, w * 0.18f, h * 0.71f, w * 0.18f, h * 0.5f)
                lineTo(w * 0.18f, h * 0.25f); close()
            }
            drawPath(sh, tint, style = stroke)
            // Keyhole dot at the shield's centre, with a radius of 7.5% of the width.
            drawCircle(tint, w * 0.075f, Offset(w * 0.5f, h * 0.5f))
        }
        BelnenixGlyph.BELL -> {
            val b = Path().apply {
                // Bell body: a flat rim at 0.68 h, flaring sides up to 0.54 h, then cubic
                // shoulders meeting at the crown (0.5, 0.18). The clapper is a separate short line
                // below.
                moveTo(w * 0.22f, h * 0.68f); lineTo(w * 0.78f, h * 0.68f); lineTo(w * 0.71f, h * 0.54f)
                lineTo(w * 0.71f, h * 0.41f); cubicTo(w * 0.71f, h * 0.26f, w * 0.62f, h * 0.18f, w * 0.5f, h * 0.18f)
                cubicTo(w * 0.38f, h * 0.18f, w * 0.29f, h * 0.26f, w * 0.29f, h * 0.41f)
                lineTo(w * 0.29f, h * 0.54f); close()
            }
            drawPath(b, tint, style = stroke)
            drawLine(tint, Offset(w * 0.43f, h * 0.8f), Offset(w * 0.57f, h * 0.8f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        // chevron prompt + underscore cursor inside a window frame
        BelnenixGlyph.TERMINAL -> {
            // The window frame spans 0.12 to 0.88 horizontally and 0.18 to 0.82 vertically.
            drawRoundRect(tint, Offset(w * 0.12f, h * 0.18f), Size(w * 0.76f, h * 0.64f), CornerRadius(w * 0.1f, w * 0.1f), style = stroke)
            drawPath(Path().apply { moveTo(w * 0.28f, h * 0.39f); lineTo(w * 0.41f, h * 0.5f); lineTo(w * 0.28f, h * 0.61f) }, tint, style = stroke)
            drawLine(tint, Offset(w * 0.49f, h * 0.61f), Offset(w * 0.68f, h * 0.61f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.GLOBE -> {
            val r = w * 0.38f; val gc = Offset(w * 0.5f, h * 0.5f)
            drawCircle(tint, r, gc, style = stroke)
            // The meridian oval is 0.96 r wide and the full diameter tall, centred on the globe.
            drawOval(tint, Offset(gc.x - r * 0.48f, gc.y - r), Size(r * 0.96f, r * 2f), style = stroke)
            // The equator uses drawLine's default butt cap, so it ends flush at the ring's centre
            // line.
            drawLine(tint, Offset(gc.x - r, gc.y), Offset(gc.x + r, gc.y), strokeWidth = sw)
        }
        BelnenixGlyph.CHAT_BUBBLE -> {
            drawPath(Path().apply {
                addRoundRect(RoundRect(Rect(w * 0.14f, h * 0.18f, w * 0.86f, h * 0.72f), CornerRadius(w * 0.16f, w * 0.16f)))
            }, tint, style = stroke)
            // Tail built like CHATS_STACK's, two strokes meeting at (0.24, 0.85).
            drawLine(tint, Offset(w * 0.32f, h * 0.72f), Offset(w * 0.24f, h * 0.85f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.24f, h * 0.85f), Offset(w * 0.46f, h * 0.72f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        // Outlined large star with a small filled companion star.
        BelnenixGlyph.BRAIN_SPARK, BelnenixGlyph.CPU_SPARK -> {
            // The same arrangement as SPARKLES_ACCENT, with slightly smaller stars, drawn in the
            // tint rather than a gradient.
            val big = fourPointStarPath(w * 0.43f, h * 0.55f, outer = 0.33f * w, depth = 0.24f)
            val small = fourPointStarPath(w * 0.77f, h * 0.24f, outer = 0.15f * w, depth = 0.25f)
            drawPath(big, tint, style = stroke)
            drawPath(small, tint, style = Fill)
        }
        BelnenixGlyph.BOLT -> {
            val b = Path().apply {
                // Closed six-point outline: the upper blade runs down-left to the step at 0.54 h,
                // the lower blade runs to the tip at (0.44, 0.88), and the outline climbs back via
                // the step at 0.46 h.
                moveTo(w * 0.56f, h * 0.12f); lineTo(w * 0.24f, h * 0.54f); lineTo(w * 0.5f, h * 0.54f)
                lineTo(w * 0.44f, h * 0.88f); lineTo(w * 0.76f, h * 0.46f); lineTo(w * 0.5f, h * 0.46f); close()
            }
            drawPath(b, tint, style = stroke)
        }
        BelnenixGlyph.BOLT_HORIZONTAL -> {
            val b = Path().apply {
                // Built like BOLT, with points pushed wider toward the sides and the steps at 0.53
                // h and 0.47 h.
                moveTo(w * 0.56f, h * 0.18f); lineTo(w * 0.16f, h * 0.53f); lineTo(w * 0.48f, h * 0.53f)
                lineTo(w * 0.44f, h * 0.82f); lineTo(w * 0.84f, h * 0.47f); lineTo(w * 0.52f, h * 0.47f); close()
            }
            drawPath(b, tint, style = stroke)
        }
        BelnenixGlyph.LOCK_CLOUD -> {
            // cloud outline, then a padlock body and shackle over its lower right
            drawPath(Path().apply {
                // The cloud path is open. It starts at the padlock's left, runs over three bumps
                // and stops at (0.78, 0.66), so it does not cross the lock body.
                moveTo(w * 0.30f, h * 0.68f); lineTo(w * 0.23f, h * 0.68f)
                cubicTo(w * 0.11f, h * 0.68f, w * 0.10f, h * 0.46f, w * 0.24f, h * 0.44f)
                cubicTo(w * 0.26f, h * 0.24f, w * 0.56f, h * 0.20f, w * 0.64f, h * 0.36f)
                cubicTo(w * 0.84f, h * 0.36f, w * 0.90f, h * 0.56f, w * 0.78f, h * 0.66f)
            }, tint, style = stroke)
            drawRoundRect(tint, Offset(w * 0.40f, h * 0.56f), Size(w * 0.30f, h * 0.24f), CornerRadius(w * 0.05f, w * 0.05f), style = stroke)
            // Starting at 180° and sweeping 180° traces the upper half of the oval, from the left
            // over the top to the right. The oval spans 0.45 to 0.65 h, so the shackle ends at
            // 0.55 h, just above the body's top at 0.56 h.
            drawArc(tint, 180f, 180f, false, Offset(w * 0.46f, h * 0.45f), Size(w * 0.18f, h * 0.20f), style = stroke)
        }
        BelnenixGlyph.KEY_RING -> {
            // The ring sits on the left. The shaft leaves its right edge at 0.34 + 0.2 = 0.54 and
            // carries two teeth of slightly different lengths.
            val rr = w * 0.2f; val kc = Offset(w * 0.34f, h * 0.5f)
            drawCircle(tint, rr, kc, style = stroke)
            drawLine(tint, Offset(w * 0.54f, h * 0.5f), Offset(w * 0.86f, h * 0.5f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.72f, h * 0.5f), Offset(w * 0.72f, h * 0.64f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, Offset(w * 0.84f, h * 0.5f), Offset(w * 0.84f, h * 0.67f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.CLOCK_ROUTINE -> {
            val rr = w * 0.38f; val cc = Offset(w * 0.5f, h * 0.5f)
            drawCircle(tint, rr, cc, style = stroke)
            // Both hands start at the centre: one runs straight up to 0.29 h, the other to the
            // lower right at (0.66, 0.56).
            drawLine(tint, cc, Offset(w * 0.5f, h * 0.29f), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(tint, cc, Offset(w * 0.66f, h * 0.56f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.PHOTO -> {
            drawRoundRect(tint, Offset(w * 0.12f, h * 0.18f), Size(w * 0.76f, h * 0.64f), CornerRadius(w * 0.11f, w * 0.11f), style = stroke)
            // Dot in the upper left; the path below is a line with two peaks.
            drawCircle(tint, w * 0.065f, Offset(w * 0.34f, h * 0.37f))
            drawPath(Path().apply {
                moveTo(w * 0.18f, h * 0.74f); lineTo(w * 0.44f, h * 0.5f); lineTo(w * 0.6f, h * 0.65f)
                lineTo(w * 0.72f, h * 0.54f); lineTo(w * 0.84f, h * 0.74f)
            }, tint, style = stroke)
        }
        BelnenixGlyph.SHARE_UP -> {
            // The shaft and arrowhead rise above an open box. The box's top edge stops at 0.26 and
            // 0.74, leaving a gap for the shaft.
            drawLine(tint, Offset(w * 0.5f, h * 0.62f), Offset(w * 0.5f, h * 0.16f), strokeWidth = sw, cap = StrokeCap.Round)
            drawPath(Path().apply { moveTo(w * 0.33f, h * 0.32f); lineTo(w * 0.5f, h * 0.15f); lineTo(w * 0.67f, h * 0.32f) }, tint, style = stroke)
            drawPath(Path().apply {
                moveTo(w * 0.26f, h * 0.46f); lineTo(w * 0.2f, h * 0.46f); quadraticTo(w * 0.15f, h * 0.46f, w * 0.15f, h * 0.53f)
                lineTo(w * 0.15f, h * 0.78f); quadraticTo(w * 0.15f, h * 0.85f, w * 0.22f, h * 0.85f)
                lineTo(w * 0.78f, h * 0.85f); quadraticTo(w * 0.85f, h * 0.85f, w * 0.85f, h * 0.78f)
                lineTo(w * 0.85f, h * 0.53f); quadraticTo(w * 0.85f, h * 0.46f, w * 0.8f, h * 0.46f); lineTo(w * 0.74f, h * 0.46f)
            }, tint, style = stroke)
        }
        // front sheet as a rounded rect, back sheet as an open outline peeking out behind it
        BelnenixGlyph.COPY -> {
            drawRoundRect(tint, Offset(w * 0.32f, h * 0.30f), Size(w * 0.52f, h * 0.54f), CornerRadius(w * 0.09f, w * 0.09f), style = stroke)
            drawPath(Path().apply {
                // The back sheet stops at (0.28, 0.66) and (0.66, 0.26), short of the front
                // sheet's edges at x 0.32 and y 0.30, so the two outlines do not overlap.
                moveTo(w * 0.28f, h * 0.66f); lineTo(w * 0.2f, h * 0.66f); quadraticTo(w * 0.15f, h * 0.66f, w * 0.15f, h * 0.6f)
                lineTo(w * 0.15f, h * 0.22f); quadraticTo(w * 0.15f, h * 0.16f, w * 0.21f, h * 0.16f)
                lineTo(w * 0.6f, h * 0.16f); quadraticTo(w * 0.66f, h * 0.16f, w * 0.66f, h * 0.22f); lineTo(w * 0.66f, h * 0.26f)
            }, tint, style = stroke)
        }
        BelnenixGlyph.INFO -> {
            val rr = w * 0.38f; val cc = Offset(w * 0.5f, h * 0.5f)
            drawCircle(tint, rr, cc, style = stroke)
            // The dot's radius tracks the stroke width, like SCOPE_TARGET's centre dot.
            drawCircle(tint, sw * 0.65f, Offset(w * 0.5f, h * 0.33f))
            drawLine(tint, Offset(w * 0.5f, h * 0.46f), Offset(w * 0.5f, h * 0.68f), strokeWidth = sw, cap = StrokeCap.Round)
        }
        BelnenixGlyph.ARROW_UTURN_LEFT -> {
            // The arrowhead tip is at (0.2, 0.42). The tail starts at 0.22, so its round cap sits
            // inside the tip.
            drawPath(Path().apply { moveTo(w * 0.4f, h * 0.24f); lineTo(w * 0.2f, h * 0.42f); lineTo(w * 0.4f, h * 0.6f) }, tint, style = stroke)
            drawPath(Path().apply {
                // The tail runs right, curves back through a cubic, and returns left to end at
                // (0.4, 0.76).
                moveTo(w * 0.22f, h * 0.42f); lineTo(w * 0.58f, h * 0.42f)
                cubicTo(w * 0.78f, h * 0.42f, w * 0.82f, h * 0.74f, w * 0.58f, h * 0.76f)
                lineTo(w * 0.4f, h * 0.76f)
            }, tint, style = stroke)
        }
        // ring with its left half filled
        BelnenixGlyph.APPEARANCE -> {
            val rr = w * 0.37f; val cc = Offset(w * 0.5f, h * 0.5f)
            drawCircle(tint, rr, cc, style = stroke)
            // Starting at 90° (six o'clock) with a 180° sweep runs clockwise through nine o'clock
            // to twelve. useCenter closes it into a filled half disc.
            drawArc(tint, 90f, 180f, useCenter = true, topLeft = Offset(cc.x - rr, cc.y - rr), size = Size(rr * 2f, rr * 2f))
        }
        BelnenixGlyph.DOCK_NOW -> {
            val c = Offset(u * 12f, u * 12f)
            // Grid-unit geometry: a star with an outer radius of 8.6 u at the grid centre.
            val star = fourPointStarPath(u * 12f, u * 12f, outer = u * 8.6f, depth = 0.24f)
            val d = activeProgress
            // Rotation and scale follow progress directly. At full progress the star is turned 18°
            // and drawn 6% larger, both about its centre, and spring overshoot above 1 carries it
            // slightly further.
            withTransform({ rotate(degrees = 18f * d, pivot = c); scale(1f + 0.06f * d, 1f + 0.06f * d, pivot = c) }) {
                if (active) {
                    drawPath(star, tint, style = Fill)
                    drawPath(star, tint, style = stroke)
                } else {
                    drawPath(star, tint, style = stroke)
                }
            }
            // small core notch in the cutout colour as the tab activates
            if (d > 0.15f) {
                // Drawn outside the transform, so the notch does not rotate or scale. Its radius
                // grows with progress and is clamped at 1.48 u: about 0.22 u at 0.15, and 1.48 u
                // from 1 on. Between 0.15 and 0.5 it sits over the still-outlined star.
                drawCircle(cutoutColor, radius = u * 1.48f * d.coerceIn(0f, 1f), center = c)
            }
        }
        BelnenixGlyph.DOCK_SPACES -> {
            // Grid-unit layout: 6.2 u squares placed at 4.3 u and 13.5 u, with 13.5 u also used as
            // the right column's x.
            val box = CornerRadius(u * 1.9f, u * 1.9f)
            val bs = Size(u * 6.2f, u * 6.2f)
            val leftX = u * 4.3f
            val topY = u * 4.3f
            val bottomY = u * 13.5f
            // These three squares never move: top-left, bottom-left and bottom-right.
            val squares = listOf(
                Offset(leftX, topY),
                Offset(leftX, bottomY),
                Offset(bottomY, bottomY),
            )
            squares.forEach { origin ->
                if (active) {
                    drawRoundRect(tint, origin, bs, box, style = Fill)
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                } else {
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                }
            }

            // The top-right square tilts and shrinks around its own centre as the tab activates.
            val pivot = Offset(u * 16.6f, u * 7.4f)
            // The pivot above is the top-right square's centre, 13.5 + 3.1 by 4.3 + 3.1. At full
            // progress the square is turned 45° and drawn at 90% size.
            val liftAngle = 45f * activeProgress
            val pull = 1f - activeProgress * 0.1f
            withTransform({ rotate(degrees = liftAngle, pivot = pivot); scale(pull, pull, pivot = pivot) }) {
                // Top-right square: its x comes from bottomY and its y from leftX, reusing the
                // other squares' coordinates.
                val origin = Offset(bottomY, leftX)
                // Three cases: the accent gradient when active and accentEnabled, a tint fill when
                // active without the accent, and an outline at rest.
                if (active && accentEnabled) {
                    drawRoundRect(accentBrush, origin, bs, box, style = Fill)
                    drawRoundRect(accentBrush, origin, bs, box, style = stroke)
                } else if (active) {
                    drawRoundRect(tint, origin, bs, box, style = Fill)
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                } else {
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                }
            }
        }
        BelnenixGlyph.DOCK_MEMORY -> {
            // At full progress the 8.2 u radius grows by 2.5% and the arc's stroke by 16%.
            val r = u * 8.2f * (1f + 0.025f * activeProgress)
            val arc = Stroke(width = sw * (1f + 0.16f * activeProgress), cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Starting at −22° and sweeping 314° leaves a 46° gap from −68° to −22°. The gap is
            // centred at −45°, which is the upper right on screen.
            drawArc(tint, -22f, 314f, false, Offset(u * 12f - r, u * 12f - r), Size(r * 2f, r * 2f), style = arc)
            // Same rest test as BOT_FACE.
            val proj = if (abs(glanceWave) < 0.0001f && lidAmount < 0.0001f) {
                CACHED_MEMORY_SPHERE
            } else {
                // Same glance offsets as BOT_FACE; only the offset pair and the scale differ, and
                // both must match CACHED_MEMORY_SPHERE.
                val w0 = glanceWave.toDouble()
                SoulSphereEngine.projectToBox(
                    SoulSphereEngine.PoseFrame(
                        SoulSphereEngine.V3(JADE_EYES_REST_POSE.x + 3.8 * w0, JADE_EYES_REST_POSE.y - 7.5 * w0, JADE_EYES_REST_POSE.z - w0 * 5.0),
                        SoulSphereEngine.V2(-0.057692307692307696, -0.057692307692307696),
                        lidAmount = lidAmount.toDouble(),
                    ),
                    24f,
                    0.65000004f,
                )
            }
            val eyesPath = projectedEyesPath(proj, u)
            // With the accent on, the eyes take the gradient while the ring keeps the tint;
            // otherwise the eyes use the tint as well.
            if (active && accentEnabled) drawPath(eyesPath, accentBrush, style = Fill)
            else drawPath(eyesPath, tint, style = Fill)
        }
        BelnenixGlyph.DOCK_ME -> {
            // Head and shoulders; the head lifts and grows slightly as the tab activates.
            val head = Offset(u * 12f, (8.2f - 0.9f * activeProgress) * u)
            // At full progress the head centre rises from 8.2 u to 7.3 u, and its radius grows
            // from 3.4 u to 3.57 u.
            val headR = u * 3.4f * (1f + 0.05f * activeProgress)
            val shoulders = Path().apply {
                // The shoulders form a closed shape: two cubics over the top meeting at (12, 14)
                // u, then rounded corners into a flat base at 20.5 u.
                moveTo(u * 5.2f, u * 19.2f)
                cubicTo(u * 5.8f, u * 15.9f, u * 8.5f, u * 14f, u * 12f, u * 14f)
                cubicTo(u * 15.5f, u * 14f, u * 18.2f, u * 15.9f, u * 18.8f, u * 19.2f)
                quadraticTo(u * 18.9f, u * 20.5f, u * 17.7f, u * 20.5f)
                lineTo(u * 6.3f, u * 20.5f)
                quadraticTo(u * 5.1f, u * 20.5f, u * 5.2f, u * 19.2f)
                close()
            }
            if (active) {
                drawCircle(tint, headR, head, style = Fill)
                drawCircle(tint, headR, head, style = stroke)
                // Only the filled form widens, by 3% horizontally about (12, 18) u; the outline
                // form keeps the plain path.
                val shoulderWiden = 1f + 0.03f * activeProgress
                withTransform({ scale(shoulderWiden, 1f, pivot = Offset(u * 12f, u * 18f)) }) {
                    drawPath(shoulders, tint, style = Fill)
                    drawPath(shoulders, tint, style = stroke)
                }
            } else {
                drawCircle(tint, headR, head, style = stroke)
                drawPath(shoulders, tint, style = stroke)
            }
        }
        BelnenixGlyph.FACET_CHAT -> {
            val bubble = Path().apply {
                // Bubble outline with 3 u corners. The tail leaves the bottom edge at 11 u, dips
                // to (7.1, 19.5) u, and rounds back up into the left side at 6.25 u.
                moveTo(u * 7.5f, u * 4.5f)
                lineTo(u * 16.5f, u * 4.5f)
                quadraticTo(u * 19.5f, u * 4.5f, u * 19.5f, u * 7.5f)
                lineTo(u * 19.5f, u * 13.7f)
                quadraticTo(u * 19.5f, u * 16.7f, u * 16.5f, u * 16.7f)
                lineTo(u * 11f, u * 16.7f)
                lineTo(u * 7.1f, u * 19.5f)
                quadraticTo(u * 6.25f, u * 19.9f, u * 6.25f, u * 19f)
                lineTo(u * 6.25f, u * 16.7f)
                quadraticTo(u * 4.5f, u * 16.5f, u * 4.5f, u * 13.7f)
                lineTo(u * 4.5f, u * 7.5f)
                quadraticTo(u * 4.5f, u * 4.5f, u * 7.5f, u * 4.5f)
                close()
            }
            if (active) {
                drawPath(bubble, tint, style = Fill)
                drawPath(bubble, tint, style = stroke)
            } else {
                drawPath(bubble, tint, style = stroke)
            }
            val dotFill = if (active) cutoutColor else tint
            // Three 1.05 u dots, 3 u apart on one line, in the cutout colour when the bubble is
            // filled.
            drawCircle(dotFill, u * 1.05f, Offset(u * 9f, u * 10.6f))
            drawCircle(dotFill, u * 1.05f, Offset(u * 12f, u * 10.6f))
            drawCircle(dotFill, u * 1.05f, Offset(u * 15f, u * 10.6f))
        }
        BelnenixGlyph.FACET_MOMENTS -> {
            // A 15 u frame placed at 4.5 u, so it spans 4.5 to 19.5 u on both axes.
            val frame = Size(u * 15f, u * 15f)
            val frameR = CornerRadius(u * 3f, u * 3f)
            if (active) {
                drawRoundRect(tint, Offset(u * 4.5f, u * 4.5f), frame, frameR, style = Fill)
                drawRoundRect(tint, Offset(u * 4.5f, u * 4.5f), frame, frameR, style = stroke)
            } else {
                drawRoundRect(tint, Offset(u * 4.5f, u * 4.5f), frame, frameR, style = stroke)
            }
            val fleckTint = if (active) cutoutColor else tint
            // The contents use a lighter stroke, 84% of the shared width.
            val fleck = Stroke(width = sw * 0.84f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // A wide rounded block near the top, then a full-width line and a shorter line beneath
            // it.
            drawRoundRect(fleckTint, Offset(u * 7.6f, u * 7.6f), Size(u * 8.8f, u * 3.6f), CornerRadius(u * 1f, u * 1f), style = fleck)
            drawLine(fleckTint, Offset(u * 7.6f, u * 14.2f), Offset(u * 16.4f, u * 14.2f), strokeWidth = fleck.width, cap = StrokeCap.Round)
            drawLine(fleckTint, Offset(u * 7.6f, u * 16.8f), Offset(u * 13f, u * 16.8f), strokeWidth = fleck.width, cap = StrokeCap.Round)
        }
        BelnenixGlyph.FACET_ACTIVITY -> {
            val frame = Size(u * 15f, u * 15f)
            val frameR = CornerRadius(u * 3.4f, u * 3.4f)
            val frameOffset = Offset(u * 4.5f, u * 4.5f)
            if (active) {
                drawRoundRect(tint, frameOffset, frame, frameR, style = Fill)
                drawRoundRect(tint, frameOffset, frame, frameR, style = stroke)
            } else {
                drawRoundRect(tint, frameOffset, frame, frameR, style = stroke)
            }

            // Checkmark inside the frame, in the cutout colour when active.
            val mark = if (active) cutoutColor else tint
            // The check runs from (8.2, 12.2) u down to its bend at (10.7, 14.7) u and up to
            // (15.9, 9.3) u, drawn 5% heavier than the shared stroke.
            val check = Path().apply {
                moveTo(u * 8.2f, u * 12.2f)
                lineTo(u * 10.7f, u * 14.7f)
                lineTo(u * 15.9f, u * 9.3f)
            }
            drawPath(check, mark, style = Stroke(width = sw * 1.05f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        BelnenixGlyph.FACET_LIBRARY -> {
            val box = CornerRadius(u * 1.8f, u * 1.8f)
            val bs = Size(u * 6.3f, u * 6.3f)
            // The DOCK_SPACES arrangement with slightly different sizes: 6.3 u tiles placed at 4.4
            // u and 13.3 u.
            val near = u * 4.4f
            val far = u * 13.3f
            listOf(
                Offset(near, near),
                Offset(near, far),
                Offset(far, far),
            ).forEach { origin ->
                if (active) {
                    drawRoundRect(tint, origin, bs, box, style = Fill)
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                } else {
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                }
            }

            // The top-right tile tilts and shrinks around its own centre as the tab activates.
            val pivot = Offset(u * 16.45f, u * 7.55f)
            // The pivot above is the moving tile's centre, 13.3 + 3.15 by 4.4 + 3.15. The tile
            // turns 45° and shrinks to 90% at full progress, with the same three-way fill choice
            // as DOCK_SPACES.
            val pull = 1f - activeProgress * 0.1f
            withTransform({ rotate(degrees = 45f * activeProgress, pivot = pivot); scale(pull, pull, pivot = pivot) }) {
                val origin = Offset(far, near)
                if (active && accentEnabled) {
                    drawRoundRect(accentBrush, origin, bs, box, style = Fill)
                    drawRoundRect(accentBrush, origin, bs, box, style = stroke)
                } else if (active) {
                    drawRoundRect(tint, origin, bs, box, style = Fill)
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                } else {
                    drawRoundRect(tint, origin, bs, box, style = stroke)
                }
            }
        }
    }
}
