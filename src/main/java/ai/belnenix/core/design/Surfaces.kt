/*
 * Draws the app's painted backgrounds, vendor tiles, bot avatars and the animated soul sphere on
 * Compose canvases coloured from BelnenixTheme. For the sphere, SoulSphereView remembers three
 * pieces of state: a frame clock that a LaunchedEffect advances on each frame, the clock time of
 * the last tap, and a tap count. Its Canvas wraps these and the other parameters in a
 * SoulSphereDrawer, which hands them to drawSoulSphereFrame. Because the draw reads the clock
 * state, each clock write redraws the sphere. Colours cross that boundary as packed Long bits and
 * are unpacked inside the frame drawer.
 */
package ai.belnenix.core.design

import ai.belnenix.core.store.vendorDisplayName
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/** Soft aurora blobs over the aurora base, behind the pairing screen. */
@Composable
fun AuroraBackdrop() {
    val p = BelnenixTheme.p
    // Each blob pairs a palette colour with a centre given as fractions of the canvas, so (0.15,
    // 0.08) on a 400 by 800 canvas lands at (60, 64).
    val blobs = listOf(
        p.aurora1 to Offset(0.15f, 0.08f), p.aurora3 to Offset(0.9f, 0.18f), p.aurora4 to Offset(0.1f, 0.55f),
        p.aurora5 to Offset(0.85f, 0.7f), p.aurora6 to Offset(0.4f, 0.95f), p.aurora2 to Offset(0.55f, 0.35f),
    )
    Canvas(Modifier.fillMaxSize()) {
        drawRect(p.auroraBase)
        // Every blob uses one radius, 45% of the longer side: 360 px on that 400 by 800 canvas, so
        // neighbouring blobs overlap and blend.
        val r = size.maxDimension * 0.45f
        for ((color, at) in blobs) {
            val c = Offset(size.width * at.x, size.height * at.y)
            // The gradient runs from 55% alpha at the centre to clear at r, and the circle has the
            // same radius, so each blob ends without a visible rim.
            drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.55f), color.copy(alpha = 0f)), c, r), r, c)
        }
    }
}

/** A faint aurora glow at the top of the Now screen. */
@Composable
fun NowTopGlow(modifier: Modifier) {
    val p = BelnenixTheme.p
    Canvas(modifier.fillMaxWidth().height(320.dp)) {
        val c = Offset(size.width / 2, 0f)
        // The main glow is centred on the top edge with a radius equal to the canvas height, so
        // only its lower half shows and it fades out at the bottom.
        drawCircle(Brush.radialGradient(listOf(p.aurora2, p.aurora2.copy(alpha = 0f)), c, size.height), size.height, c)
        val v = Offset(size.width * 0.8f, size.height * 0.1f)
        // A second, weaker glow sits 80% across and 10% down, with half the radius.
        drawCircle(Brush.radialGradient(listOf(p.aurora3.copy(alpha = 0.35f), Color.Transparent), v, size.height * 0.5f), size.height * 0.5f, v)
    }
}

/**
 * The vendor's tile: the jade mark for our own agent, else the vendor's initial, with an optional
 * status dot. The fill is [tileColor] or [background], else the palette's lift.
 */
@Composable
fun AgentTile(vendor: String, size: Dp, tileColor: Color? = null, statusDotColor: Color? = null, background: Color? = null) {
    val p = BelnenixTheme.p
    // Corners scale with the tile: a 34 dp tile gets corners of about 9.5 dp.
    val shape = RoundedCornerShape(size * 0.28f)
    Box(Modifier.size(size)) {
        Box(
            Modifier.size(size).background(tileColor ?: background ?: p.lift, shape).border(BelnenixMetrics.hairline, p.tileEdge, shape),
            contentAlignment = Alignment.Center,
        ) {
            val key = vendor.trim().lowercase()
            // The vendor is trimmed and lower-cased before this check, so " Own " or "Belnenix"
            // also take the jade mark, and so does an empty or blank vendor.
            if (key.isEmpty() || key == "belnenix" || key == "own") {
                BelnenixJadeGlyph(size = size * 0.62f)
            } else {
                // Only the first character of the display name is used, upper-cased; an empty
                // display name gives an empty letter.
                val letter = vendorDisplayName(vendor).take(1).uppercase()
                // The font size scales by the plain ratio size / 34 dp: a 34 dp tile uses the
                // style's own size and a 68 dp tile doubles it.
                BasicText(letter, style = BelnenixTheme.t.bodyStrong.copy(color = p.text, fontSize = BelnenixTheme.t.bodyStrong.fontSize * (size / 34.dp)))
            }
        }
        statusDotColor?.let {
            // The dot is 30% of the tile and pinned to the bottom-end corner; its 1.5 dp ring in
            // the page background separates it from the tile.
            Box(Modifier.align(Alignment.BottomEnd).size(size * 0.3f).background(it, CircleShape).border(1.5.dp, p.bg, CircleShape))
        }
    }
}

/**
 * A bot's avatar: the soul sphere for the primary bot, else its [shape] ("diamond", otherwise a
 * round blob) in its hex [color], with eyes cut out in the backdrop colour [bg].
 */
@Composable
fun BotAvatar(primary: Boolean, shape: String, color: String, running: Boolean, size: Dp, bg: Color) {
    if (primary) {
        // The primary bot shows the sphere instead, animated only while running, so an idle
        // primary bot is a still face.
        SoulSphereView(if (running) SoulSphereEngine.Mood.WORKING else SoulSphereEngine.Mood.IDLE, size = size, animated = running)
        return
    }
    val fallback = BelnenixTheme.p.violet
    // The colour is parsed once per colour string; a string the platform parser rejects becomes
    // null, and the palette violet is drawn instead.
    val body = remember(color) { runCatching { Color(android.graphics.Color.parseColor(color.trim())) }.getOrNull() }
    Canvas(Modifier.size(size)) {
        // s is the shorter side, so every size below fits a square of s.
        val s = this.size.minDimension
        if (shape == "diamond") {
            // A square of 0.66 s starting at 0.17 s leaves 0.17 s on each side, so it is centred;
            // rotating it 45 degrees about the canvas centre turns it into a diamond.
            rotate(45f) { drawRoundRect(body ?: fallback, Offset(s * 0.17f, s * 0.17f), Size(s * 0.66f, s * 0.66f), CornerRadius(s * 0.12f)) }
        } else {
            drawCircle(body ?: fallback, s * 0.46f)
        }
        // The eyes sit 40% and 60% across, each 0.09 s wide and 0.2 s tall, starting 0.38 s down.
        // Their corners are half the width, so they are pills. They are drawn outside the rotate,
        // so they stay upright on the diamond, and they are painted in bg so they read as holes.
        for (x in listOf(0.4f, 0.6f)) {
            drawRoundRect(bg, Offset(s * x - s * 0.045f, s * 0.38f), Size(s * 0.09f, s * 0.2f), CornerRadius(s * 0.045f))
        }
    }
}

/**
 * The soul's sphere face, posed by [SoulSphereEngine] for [mood]. Its diameter is [faceSize],
 * [diameter] or [size] (whichever is given). With [title] it is a stage: the sphere on a glow of
 * [backdropSize], at most [glyphMaxHeight] tall, with the title and [assessment] under it. A tap
 * makes it glance aside and calls [onTap] or [onClick]. [mascot] false hides the eyes; [soulId]
 * offsets the phase so neighbouring spheres don't blink in step.
 */
@Composable
fun SoulSphereView(
    mood: SoulSphereEngine.Mood,
    modifier: Modifier = Modifier,
    title: String? = null,
    assessment: String? = null,
    onTap: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    offline: Boolean = false,
    mascot: Boolean = true,
    glyphMaxHeight: Dp? = null,
    backdropSize: Dp? = null,
    faceSize: Dp? = null,
    diameter: Dp? = null,
    onClick: (() -> Unit)? = null,
    size: Dp? = null,
    animated: Boolean = true,
    soulId: String? = null,
) {
    val p = BelnenixTheme.p
    // The first size given wins; with none, the sphere is 94 dp.
    val face = faceSize ?: diameter ?: size ?: 94.dp
    // The canvas takes the backdrop size or the face, whichever is larger, so a backdrop smaller
    // than the face has no effect.
    val box = maxOf(backdropSize ?: face, face)
    // Holds nanoseconds since the first animation frame; it stays 0 if the sphere never runs.
    val clock = remember { mutableLongStateOf(0L) }
    // -1 means no tap yet; drawSoulSphereFrame skips the glance until a tap sets this.
    val glanceAt = remember { mutableLongStateOf(-1L) }
    // Counts taps so that successive glances alternate sides.
    val taps = remember { mutableIntStateOf(0) }
    val running = animated && !LocalCreaturesPaused.current
    if (running) {
        // Because the effect is keyed on Unit, the loop starts once when running turns true and is
        // cancelled when running turns false and the effect leaves composition. The clock then
        // keeps its last value, so the pose freezes rather than resets.
        LaunchedEffect(Unit) {
            val start = withInfiniteAnimationFrameNanos { it }
            // Each frame writes the elapsed time, which invalidates the Canvas below because its
            // draw reads clock.
            while (true) withInfiniteAnimationFrameNanos { clock.longValue = it - start }
        }
    }
    // Takes the low 12 bits of the id's hash, 0 to 4095, passed on as milliseconds; the frame
    // drawer turns them into seconds, up to about 4.1 s. Without a soulId the seed is 0.
    val seed = ((soulId?.hashCode() ?: 0) and 0xFFF).toLong()
    // onTap is preferred; onClick is used only when onTap is null.
    val tap = onTap ?: onClick
    // With no callbacks, no pointer handler is installed and taps pass through. The handler is
    // keyed on both callbacks, so the detector restarts when either changes. A tap stamps the
    // glance start with the current clock and bumps the count before the callback runs.
    val touch = if (tap == null && onLongPress == null) Modifier else Modifier.pointerInput(tap, onLongPress) {
        detectTapGestures(
            onLongPress = onLongPress?.let { { _ -> it() } },
            onTap = {
                glanceAt.longValue = clock.longValue
                taps.intValue++
                tap?.invoke()
            },
        )
    }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // heightIn caps the height at glyphMaxHeight (or the box), and the drawer fits the sphere
        // to the shorter side, so a capped canvas shrinks the sphere instead of clipping it.
        Canvas(Modifier.heightIn(max = glyphMaxHeight ?: box).size(box).then(touch)) {
            // fill is the face's share of the canvas scaled by 0.93, so a 94 dp face in a 150 dp
            // backdrop gives about 0.58. Offline adds 0.3 of eye closure, and the glow is drawn
            // only when backdropSize was given.
            SoulSphereDrawer(
                clock, glanceAt, running, mood, if (offline) 0.3 else 0.0, face / box * 0.93f, backdropSize != null, offline,
                seed, mascot, p.porcelain.packed(), p.porcelainText.packed(), p.violetSoft.packed(), taps, p.tileEdge.packed(),
            ).invoke(this)
        }
        // The title and the assessment are independent; either can appear without the other.
        if (title != null) {
            Spacer(Modifier.height(14.dp))
            BasicText(title, style = BelnenixTheme.t.nowHero.copy(color = p.text, textAlign = TextAlign.Center))
        }
        if (assessment != null) {
            Spacer(Modifier.height(6.dp))
            BasicText(assessment, style = BelnenixTheme.t.footnote.copy(color = p.secondary, textAlign = TextAlign.Center))
        }
    }
}

/**
 * Keeps the raw bits of Color.value in a Long; drawSoulSphereFrame turns them back with toULong,
 * so the round trip keeps every bit.
 */
private fun Color.packed(): Long = value.toLong()

/**
 * Draws one frame of the soul sphere; SoulSphereDrawer hands its arguments on in this order.
 * Colours come packed as [Color.value] bits. [clock] is the frame time in nanoseconds; a tap at
 * [glanceAt] turns the head aside for 0.6 s, to alternating sides with [taps].
 */
internal fun drawSoulSphereFrame(
    clock: MutableLongState,
    glanceAt: MutableLongState,
    animated: Boolean,
    mood: SoulSphereEngine.Mood,
    extraEyeClose: Double,
    fill: Float,
    backdrop: Boolean,
    offline: Boolean,
    seedMillis: Long,
    eyes: Boolean,
    body: Long,
    eye: Long,
    glow: Long,
    taps: MutableIntState,
    edge: Long,
    drawScope: DrawScope,
): Any? = with(drawScope) {
    // When not animated, time is held at 0, so the sphere shows the pose sampled at zero.
    val now = if (animated) clock.longValue else 0L
    // Both the time and the seed go in as seconds.
    var frame = SoulSphereEngine.sampleMoodFrame(mood, now / 1e9, seedMillis / 1000.0, extraEyeClose)
    val sinceGlance = (now - glanceAt.longValue) / 1e9
    // A glance happens only once a tap has set glanceAt, and only for the 0.6 s after it. Tapped
    // at 2.0 s and drawn at 2.3 s, sinceGlance is 0.3 and sin(π · 0.3 / 0.6) is 1, so the yaw
    // swings the full 14. At 0 s and 0.6 s the offset is 0, so the swing starts and ends smoothly.
    if (glanceAt.longValue >= 0 && sinceGlance in 0.0..0.6) {
        // After the first tap, taps is 1 and gives -1; the second tap gives +1, so glances
        // alternate sides.
        val side = if (taps.intValue % 2 == 0) 1.0 else -1.0
        val r = frame.rotation
        frame = frame.copy(rotation = SoulSphereEngine.V3(r.x, r.y + 14.0 * side * sin(PI * sinceGlance / 0.6), r.z))
    }
    // The sphere is laid out in a square of the shorter side, and the translate centres that
    // square in the canvas.
    val box = size.minDimension
    val projected = SoulSphereEngine.projectToBox(frame, box, fill)
    translate((size.width - box) / 2, (size.height - box) / 2) {
        val mid = Offset(box / 2, box / 2)
        // The backdrop glow fills the square, fading from the glow colour at the centre to clear
        // at its edge.
        if (backdrop) drawCircle(Brush.radialGradient(listOf(Color(glow.toULong()), Color.Transparent), mid, box / 2), box / 2, mid)
        // The projection gives a centre and two radii; the oval's bounding box is derived from
        // them.
        val topLeft = Offset(projected.centerX - projected.radiusX, projected.centerY - projected.radiusY)
        val oval = Size(projected.radiusX * 2, projected.radiusY * 2)
        drawOval(Color(body.toULong()), topLeft, oval)
        // A 1 dp edge stroke is drawn over the filled body.
        drawOval(Color(edge.toULong()), topLeft, oval, style = Stroke(1.dp.toPx()))
        if (eyes) {
            // One path holds both eyes as separate closed subpaths, filled by a single drawPath.
            val path = Path()
            for (outline in listOf(projected.leftEye, projected.rightEye)) {
                // An outline of fewer than three points encloses no area and is skipped.
                if (outline.size < 3) continue
                outline.forEachIndexed { i, pt -> if (i == 0) path.moveTo(pt.x.toFloat(), pt.y.toFloat()) else path.lineTo(pt.x.toFloat(), pt.y.toFloat()) }
                path.close()
            }
            // Offline eyes are drawn at half alpha.
            drawPath(path, Color(eye.toULong()).copy(alpha = if (offline) 0.5f else 1f))
        }
    }
}
