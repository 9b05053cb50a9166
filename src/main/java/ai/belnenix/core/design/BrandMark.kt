/*
 * Draws brand artwork as vectors with Compose `Canvas`: the jade symbol, a launcher-style emblem
 * around it, the wordmark and the Google and GitHub sign-in glyphs. For the jade symbol,
 * `BrandMark.computeJadeGeometry` builds two flat outlines (a stadium stem and a circular dot) in
 * a tangent plane. It wraps each outline onto a unit sphere at two fixed eye frames, rotates them
 * by a pitch/yaw/roll quaternion and projects them orthographically to pixels. `drawJadeMark` then
 * draws an open ring arc around them and fills the results. The geometry is recomputed on every
 * draw from constants alone, with no state shared between calls. The wordmark and provider glyphs
 * are drawn directly from coordinates in their own design grids, scaled to the canvas.
 */
package ai.belnenix.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * All `*_RATIO` values are fractions of `scaleBox`. The outer span equals the ring diameter plus
 * its stroke: 2 × 0.3055 + 0.0917 = 0.7027. Because `drawJadeMark` sets `scaleBox` to the shorter
 * canvas side divided by 0.7027, the ring's outer edge touches that side.
 */
object BrandMark {
    val lapisTop = Color(0xFF60A5FA)
    val lapisBottom = Color(0xFF2563EB)
    val porcelain = Color(0xFFF4F5F8)
    val obsidian = Color(0xFF0E0F12)

    /**
     * The wordmark's design frame is 157.3 × 52 units, an aspect of 3.025, which is the width
     * factor `BelnenixWordmark` applies to its height.
     */
    const val WORDMARK_DESIGN_W = 157.3f
    const val WORDMARK_DESIGN_H = 52f

    /**
     * Example for a 24 px canvas: `scaleBox` ≈ 34.15, ring radius ≈ 10.43 px, ring width ≈ 3.13
     * px, so the outer edge sits at ≈ 12.0 px from centre.
     */
    const val RING_RADIUS_RATIO = 0.3055f
    const val RING_WIDTH_RATIO = 0.0917f
    const val OUTER_SPAN_RATIO = 0.7027f
    /**
     * Moves the sphere centre used for the stems and dots left and down, since screen y grows
     * downward, while the ring stays on the canvas centre.
     */
    const val INNER_SHIFT_RATIO = 0.0167f
    /**
     * Compose measures arc angles clockwise from three o'clock. The arc runs from −12° to 281.8°,
     * leaving a 66.2° gap that the round caps partly fill.
     */
    const val ARC_START_DEG = -12f
    const val ARC_SWEEP_DEG = 293.8f

    /**
     * Read by position as `pose[0..2]` in `computeJadeGeometry`.
     */
    val defaultPose = doubleArrayOf(-10.8, 19.5, 19.5) // pitch, yaw, roll (degrees)

    /**
     * In `projectPolygon` after rotation, `m` is where the tangent-plane origin lands on the
     * sphere, `c` is scaled by the u coordinate and `t` by the v coordinate.
     */
    private data class EyeFrame(val m: DoubleArray, val t: DoubleArray, val c: DoubleArray)

    /**
     * Index 0 and index 1 are the only frames, and `computeJadeGeometry` loops over exactly these.
     * The two `m` vectors differ only in the sign of their first two components, placing the eyes
     * on either side of the z axis.
     */
    private val eyeFrames = arrayOf(
        EyeFrame(
            m = doubleArrayOf(-0.3153457572898143, 0.000413547232064401, 0.948976755425548),
            t = doubleArrayOf(-0.0012276245071586862, 0.9999988905346685, -0.000843722407896131),
            c = doubleArrayOf(-0.948976051487804, -0.0014310514033447285, -0.31534489974391217)
        ),
        EyeFrame(
            m = doubleArrayOf(0.3153457572898147, -0.000413547232064142, 0.948976755425548),
            t = doubleArrayOf(0.0012179979536934692, 0.9999992577584695, 3.1040210269326975e-05),
            c = doubleArrayOf(0.9489760638921817, -0.0011460633475971695, -0.31534602692677954)
        )
    )

    /**
     * `stems` and `dots` each hold one pixel polygon per eye. The dot bounds span both dot
     * polygons but not the stems, and serve as the gradient endpoints in `drawJadeMark`.
     */
    data class ProjectedJadeGeometry(
        val stems: List<List<Pair<Float, Float>>>,
        val dots: List<List<Pair<Float, Float>>>,
        val dotsMinX: Float,
        val dotsMinY: Float,
        val dotsMaxX: Float,
        val dotsMaxY: Float,
        val ringRadius: Float,
        val ringWidth: Float
    )

    /**
     * Returns the quaternion [w, x, y, z] for a rotation of `angle` radians about the axis. The
     * result is a unit quaternion only if the axis is unit length, which holds for every caller
     * here.
     */
    private fun quatAxis(ax: Double, ay: Double, az: Double, angle: Double): DoubleArray {
        val ha = angle * 0.5
        val s = sin(ha)
        return doubleArrayOf(cos(ha), ax * s, ay * s, az * s)
    }

    /**
     * Hamilton product. When rotating a vector with `a·b`, `b` acts first and `a` second.
     */
    private fun quatMul(a: DoubleArray, b: DoubleArray): DoubleArray {
        val aw = a[0]; val ax = a[1]; val ay = a[2]; val az = a[3]
        val bw = b[0]; val bx = b[1]; val by = b[2]; val bz = b[3]
        return doubleArrayOf(
            aw * bw - ax * bx - ay * by - az * bz,
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw
        )
    }

    /**
     * `quatMul(qRoll, quatMul(qYaw, qPitch))` applies pitch about x first, then yaw about y, then
     * roll about z.
     */
    private fun eulerQuat(pitchDeg: Double, yawDeg: Double, rollDeg: Double): DoubleArray {
        val qPitch = quatAxis(1.0, 0.0, 0.0, pitchDeg * PI / 180.0)
        val qYaw = quatAxis(0.0, 1.0, 0.0, yawDeg * PI / 180.0)
        val qRoll = quatAxis(0.0, 0.0, 1.0, rollDeg * PI / 180.0)
        return quatMul(qRoll, quatMul(qYaw, qPitch))
    }

    /**
     * Rotation matrix of a unit quaternion, returned row by row so that `matVec` can use it
     * directly.
     */
    private fun quatToMat3(q: DoubleArray): Array<DoubleArray> {
        val w = q[0]; val x = q[1]; val y = q[2]; val z = q[3]
        val xx = x * x; val yy = y * y; val zz = z * z
        val xy = x * y; val xz = x * z; val yz = y * z
        val wx = w * x; val wy = w * y; val wz = w * z
        return arrayOf(
            doubleArrayOf(1 - 2 * (yy + zz), 2 * (xy - wz), 2 * (xz + wy)),
            doubleArrayOf(2 * (xy + wz), 1 - 2 * (xx + zz), 2 * (yz - wx)),
            doubleArrayOf(2 * (xz - wy), 2 * (yz + wx), 1 - 2 * (xx + yy))
        )
    }

    /**
     * Multiplies a row-major 3×3 matrix by a column vector.
     */
    private fun matVec(m: Array<DoubleArray>, v: DoubleArray): DoubleArray {
        val x = m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2]
        val y = m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2]
        val z = m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]
        return doubleArrayOf(x, y, z)
    }

    /**
     * Builds a stadium outline from 42 points. The first 21 trace the upper semicircle from angle
     * 0 to π around `upperCenterY`, ending at (−halfW, upper). The next 21 trace the lower
     * semicircle from π to 2π around `lowerCenterY`, ending at (halfW, lower). Closing the path
     * back to (halfW, upper) supplies the two straight sides.
     */
    private fun stadiumTangentPoints(lowerCenterY: Double, upperCenterY: Double, halfW: Double): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>(42)
        for (i in 0..20) {
            val th = PI * i / 20.0
            out.add(cos(th) * halfW to sin(th) * halfW + upperCenterY)
        }
        for (i in 0..20) {
            val th = PI + PI * i / 20.0
            out.add(cos(th) * halfW to sin(th) * halfW + lowerCenterY)
        }
        return out
    }

    /**
     * Builds 36 evenly spaced points with no repeated endpoint; the caller's `close()` draws the
     * last edge.
     */
    private fun circleTangentPoints(cy: Double, r: Double): List<Pair<Double, Double>> {
        val n = 36
        val out = ArrayList<Pair<Double, Double>>(n)
        for (i in 0 until n) {
            val th = (2 * PI * i) / n
            out.add(cos(th) * r to sin(th) * r + cy)
        }
        return out
    }

    // Wraps tangent-plane points onto the unit sphere around the eye frame, rotates them
    // by the pose and projects orthographically onto screen space.
    private fun projectPolygon(
        pts2d: List<Pair<Double, Double>>,
        eyeIdx: Int,
        rot: Array<DoubleArray>,
        cx: Float,
        cy: Float,
        radius: Float
    ): List<Pair<Float, Float>> {
        // Rotates the eye frame rather than each point, so one `matVec` per vector applies the
        // pose to the whole outline.
        val eye = eyeFrames[eyeIdx]
        val m = matVec(rot, eye.m)
        val c = matVec(rot, eye.c)
        val t = matVec(rot, eye.t)

        val out = ArrayList<Pair<Float, Float>>(pts2d.size)
        for ((u0, v0) in pts2d) {
            // Uses the exponential map: a point at tangent distance n lands at m·cos n + (c·u +
            // t·v)·sin n / n. At the origin, where sin(n)/n would be 0/0, the limit 1 is used, so
            // (0, 0) maps exactly to `m`.
            val n = hypot(u0, v0)
            val sinc = if (n > 1.0e-12) sin(n) / n else 1.0
            val cosn = cos(n)
            val vx = m[0] * cosn + (c[0] * u0 + t[0] * v0) * sinc
            val vy = m[1] * cosn + (c[1] * u0 + t[1] * v0) * sinc
            // Drops z for the orthographic projection and subtracts y because screen y grows
            // downward. For example, a rotated point (0.3, 0.1) with radius 10 lands at (cx + 3,
            // cy − 1).
            out += (cx + vx.toFloat() * radius) to (cy - vy.toFloat() * radius)
        }
        return out
    }

    /**
     * Tangent-plane values are angles on the unit sphere, and the sphere is scaled to `ringRadius`
     * pixels around the shifted centre. `compact` selects wider stems and larger dots.
     */
    fun computeJadeGeometry(
        centerX: Float,
        centerY: Float,
        scaleBox: Float,
        pose: DoubleArray = defaultPose,
        compact: Boolean = false,
        lid: Double = 0.0
    ): ProjectedJadeGeometry {
        val ringRadius = scaleBox * RING_RADIUS_RATIO
        val ringWidth = scaleBox * RING_WIDTH_RATIO
        val innerShift = scaleBox * INNER_SHIFT_RATIO
        val innerCenterX = centerX - innerShift
        val innerCenterY = centerY + innerShift

        val stemHalfWidth = if (compact) 0.150 else 0.128
        val stemTop = if (compact) -0.270 else -0.260
        val stemBottom = if (compact) -0.075 else -0.068
        // Values of `lid` outside 0..1 are clamped, so they act like fully open or fully closed.
        val lidC = lid.coerceIn(0.0, 1.0)
        val lidMid = (stemTop + stemBottom) * 0.5
        // `lid` shrinks the stem about its midpoint and lowers the dot. For the non-compact stem
        // at `lid` = 1, the half-height drops from 0.096 to 0.0336 around −0.164, and the dot
        // centre moves from 0.268 to 0.218.
        val halfH = ((stemBottom - stemTop) * 0.5) * (1.0 - 0.65 * lidC)

        val dotR = if (compact) 0.144 else 0.124
        val dotCy = (if (compact) 0.285 else 0.268) - lidC * 0.050

        val stemPts = stadiumTangentPoints(lidMid - halfH, lidMid + halfH, stemHalfWidth)
        val dotPts = circleTangentPoints(dotCy, dotR)

        // `pose` must hold at least three values, in degrees.
        val q = eulerQuat(pose[0], pose[1], pose[2])
        val rot = quatToMat3(q)

        val stems = ArrayList<List<Pair<Float, Float>>>(2)
        val dots = ArrayList<List<Pair<Float, Float>>>(2)

        // The bounds start at infinities. Each dot polygon has 36 points, so they always end
        // finite.
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY

        // Both eyes share the same rotation, centre and radius, so they keep their fixed relative
        // placement on the sphere.
        for (eyeIdx in 0..1) {
            val stem = projectPolygon(stemPts, eyeIdx, rot, innerCenterX, innerCenterY, ringRadius)
            stems += stem

            val dot = projectPolygon(dotPts, eyeIdx, rot, innerCenterX, innerCenterY, ringRadius)
            dots += dot
            for ((x, y) in dot) {
                if (x < minX) minX = x
                if (y < minY) minY = y
                if (x > maxX) maxX = x
                if (y > maxY) maxY = y
            }
        }

        return ProjectedJadeGeometry(
            stems = stems,
            dots = dots,
            dotsMinX = minX,
            dotsMinY = minY,
            dotsMaxX = maxX,
            dotsMaxY = maxY,
            ringRadius = ringRadius,
            ringWidth = ringWidth
        )
    }
}

// =====================================================================================
// BrandMark — Belnenix brand artwork and sign-in provider glyphs, drawn as vectors on Canvas.
// =====================================================================================

/** The Belnenix jade symbol on its own. */
@Composable
fun BelnenixJadeGlyph(size: Dp = 24.dp, modifier: Modifier = Modifier) {
  val isDark = BelnenixTheme.p.isDark
  val density = LocalDensity.current
  // Canvases of 20 dp or smaller switch to the compact stem and dot proportions.
  val compact = size <= 20.dp
  Canvas(modifier = modifier.size(size)) {
    drawJadeMark(
      isDark = isDark,
      compact = compact,
    )
  }
}

/**
 * Launcher-style emblem: the jade glyph centred on a rounded gradient tile
 * with a soft shadow and a thin edge.
 */
@Composable
fun BelnenixAppEmblem(size: Dp = 72.dp, modifier: Modifier = Modifier) {
  val c = BelnenixTheme.p
  // The tile corner is 22.4% of the side, for example about 16.1 dp on the 72 dp default.
  val r = RoundedCornerShape(size * 0.224f) // launcher corner radius
  // The tile gradient follows the theme's dark flag, so the glyph's stroke colour and its
  // background switch together.
  val brush = if (c.isDark) {
    Brush.verticalGradient(listOf(Color(0xFF1E2028), Color(0xFF13151B)))
  } else {
    Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF9FBFF)))
  }
  Box(
    modifier = modifier
      .size(size)
      .shadow(elevation = 8.dp, shape = r) // soft ground shadow under the tile
      .background(brush, r)
      .border(0.6.dp, c.tileEdge, r),
    contentAlignment = Alignment.Center,
  ) {
    // The glyph fills 60.4% of the tile, about 43.5 dp at the default size, and is centred by the
    // `Box`.
    BelnenixJadeGlyph(size = size * 0.604f)
  }
}

fun DrawScope.drawJadeMark(isDark: Boolean, compact: Boolean = false) {
  // Scales the geometry so the ring's outer edge fits the shorter canvas side.
  val scale = minOf(size.width, size.height) / BrandMark.OUTER_SPAN_RATIO
  val cx = size.width * 0.5f
  val cy = size.height * 0.5f
  val geom =
    BrandMark.computeJadeGeometry(
      centerX = cx, centerY = cy, scaleBox = scale, compact = compact,
    )
  // Uses porcelain strokes on dark themes and obsidian on light themes.
  val strokeColor = if (isDark) BrandMark.porcelain else BrandMark.obsidian
  // Open ring with its gap at the upper right.
  drawArc(
    color = strokeColor,
    startAngle = BrandMark.ARC_START_DEG,
    sweepAngle = BrandMark.ARC_SWEEP_DEG,
    useCenter = false,
    topLeft = Offset(cx - geom.ringRadius, cy - geom.ringRadius),
    size = Size(geom.ringRadius * 2f, geom.ringRadius * 2f),
    style = Stroke(
      width = geom.ringWidth,
      cap = StrokeCap.Round,
      join = StrokeJoin.Round,
    ),
  )
  // All stem polygons share one filled path.
  val path = Path().apply {
    // Each eye's polygon becomes its own subpath, opened with `moveTo` and sealed with `close()`,
    // so the two stems never join.
    geom.stems.forEach { poly ->
      poly.forEachIndexed { i, pt ->
        if (i == 0) moveTo(pt.first, pt.second) else lineTo(pt.first, pt.second)
      }
      close()
    }
  }
  drawPath(path, strokeColor)
  // The dots carry a lapis diagonal gradient across their bounding box.
  val dotsPath = Path().apply {
    geom.dots.forEach { poly ->
      poly.forEachIndexed { i, pt ->
        if (i == 0) moveTo(pt.first, pt.second) else lineTo(pt.first, pt.second)
      }
      close()
    }
  }
  // Stretches one gradient over the box covering both dots, so the colour runs from top-left of
  // one dot to bottom-right of the other instead of repeating per dot.
  drawPath(
    dotsPath,
    brush = Brush.linearGradient(
      colors = listOf(BrandMark.lapisTop, BrandMark.lapisBottom),
      start = Offset(geom.dotsMinX, geom.dotsMinY),
      end = Offset(geom.dotsMaxX, geom.dotsMaxY),
    ),
  )
}

/** Belnenix wordmark in the theme's text colour with lapis-gradient dots, announced as "Belnenix". */
@Composable
fun BelnenixWordmark(size: Dp = 24.dp, modifier: Modifier = Modifier) {
  val ink = BelnenixTheme.p.text
  // A width of 3.025 × the height keeps the 157.3 × 52 design aspect.
  Canvas(
    modifier =
      modifier
        .size(
          width = size * 3.025f,
          height = size,
        )
        .semantics { contentDescription = "Belnenix" },
  ) {
    // For example, a canvas 52 px tall gives `u` = 1, so design coordinates map one-to-one to
    // pixels.
    val u = this.size.height / BrandMark.WORDMARK_DESIGN_H // one unit of the 52-unit-high frame in px
    // A 7-unit stroke is used for the arch, oval, V and diagonal so they match the 7.2-unit filled
    // stems.
    val strokeW = u * 7f
    val stroke = Stroke(width = strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // Stem: x 6→13.2, y 17.4→44
    drawRoundRect(
      ink,
      topLeft = Offset(6f * u, 17.4f * u),
      size = Size(7.2f * u, 26.6f * u),
      cornerRadius = CornerRadius(2.2f * u),
    )
    // Arch from the stem into the shoulder: (9.6, 26.6) → (21, 21.2)
    drawPath(
      Path().apply {
        moveTo(9.6f * u, 26.6f * u)
        // Curves up from inside the stem and ends at the shoulder. The stroke's round caps blend
        // it into the stem.
        cubicTo(10.6f * u, 20.8f * u, 15.8f * u, 19.8f * u, 21f * u, 21.2f * u)
      },
      ink,
      style = stroke,
    )
    // Oval: x 31.2, y 20.4, w 21.8, h 20.8
    drawOval(
      ink,
      topLeft = Offset(31.2f * u, 20.4f * u),
      size = Size(21.8f * u, 20.8f * u),
      style = stroke,
    )
    // V: (64.3, 20.8) → (75, 40.5) → (85.7, 20.8)
    drawPath(
      Path().apply {
        moveTo(64.3f * u, 20.8f * u)
        lineTo(75.0f * u, 40.5f * u)
        lineTo(85.7f * u, 20.8f * u)
      },
      ink,
      style = stroke,
    )
    // First concave-topped stem: x 94.4, y 17.4, w 7.2, h 26.6
    drawPath(
      concaveCradleStem(
        x = 94.4f * u, y = 17.4f * u,
        w = 7.2f * u, h = 26.6f * u,
        r = 2.2f * u,
      ),
      ink,
    )
    // Second concave-topped stem: x 109.8
    drawPath(
      concaveCradleStem(
        x = 109.8f * u, y = 17.4f * u,
        w = 7.2f * u, h = 26.6f * u,
        r = 2.2f * u,
      ),
      ink,
    )
    // Diagonal stroke from (127, 20.8) to (147.8, 40.5)
    drawLine(ink, Offset(127f * u, 20.8f * u), Offset(147.8f * u, 40.5f * u), strokeWidth = strokeW, cap = StrokeCap.Round)
    // Two half-round bars offset to either side along the normal of the diagonal
    val len = hypot(10.4f, 9.85f)
    // Offsets by 5.4 units along the normalised vector (10.4, −9.85), whose length is ≈ 14.32,
    // giving ox ≈ 3.92 and oy ≈ −3.71. The point (137.4, 30.65) is the diagonal's midpoint.
    val ox = 10.4f / len * 5.4f
    val oy = -9.85f / len * 5.4f
    // The first bar runs from just past the midpoint to the diagonal's upper end, the second to
    // its lower end. Each has its round cap at that end and a flat start.
    drawPath(halfRoundBar((137.4f + ox) * u, (30.65f + oy) * u, 147.8f * u, 20.8f * u, 3.5f * u), ink)
    drawPath(halfRoundBar((137.4f - ox) * u, (30.65f - oy) * u, 127f * u, 40.5f * u, 3.5f * u), ink)
    // Dots: r 4.3, cy 9.6, cx 98.0 & 113.4, filled with the lapis diagonal gradient
    val r = 4.3f * u
    val dotsPath =
      Path().apply {
        // The dot centres at x 98 and 113.4 are the horizontal centres of the two cradle stems
        // (94.4 + 3.6 and 109.8 + 3.6).
        addOval(Rect(Offset(98f * u - r, 9.6f * u - r), Size(2 * r, 2 * r)))
        addOval(Rect(Offset(113.4f * u - r, 9.6f * u - r), Size(2 * r, 2 * r)))
      }
    drawPath(
      dotsPath,
      brush = Brush.linearGradient(
        colors = listOf(BrandMark.lapisTop, BrandMark.lapisBottom),
        start = Offset(98f * u - r, 9.6f * u - r),
        end = Offset(113.4f * u + r, 9.6f * u + r),
      ),
    )
  }
}

/** Stem with a concave top edge and rounded bottom corners. */
private fun concaveCradleStem(x: Float, y: Float, w: Float, h: Float, r: Float): Path =
  Path().apply {
    moveTo(x, y)
    // The control point lies 0.347w below the top corners, so the curve's midpoint dips by half
    // that, about 0.17w (≈ 1.25u for a 7.2u stem).
    quadraticTo(x + w * 0.5f, y + w * 0.347f, x + w, y)
    lineTo(x + w, y + h - r)
    // Each bottom corner is a quadratic curve with its control at the square corner, rounding it
    // with radius `r`.
    quadraticTo(x + w, y + h, x + w - r, y + h)
    lineTo(x + r, y + h)
    quadraticTo(x, y + h, x, y + h - r)
    close()
  }

/** Bar of half-width w from (ax,ay) to (bx,by) with a round cap at b, built as a polygon. */
private fun halfRoundBar(ax: Float, ay: Float, bx: Float, by: Float, w: Float): Path =
  Path().apply {
    val dx = bx - ax
    val dy = by - ay
    // Clamping the length avoids dividing by zero when both ends coincide.
    val len = hypot(dx, dy).coerceAtLeast(0.0001f)
    val angle = atan2(dy.toDouble(), dx.toDouble())
    // (−dy, dx) rotated to a normal and scaled to the half-width `w`. The outline runs along
    // +normal to `b`, around the cap, then back along −normal to `a`.
    val nx = -dy / len * w
    val ny = dx / len * w
    moveTo(ax + nx, ay + ny)
    lineTo(bx + nx, by + ny)
    // Round cap at b, approximated in 16 steps
    val steps = 16
    for (i in 1..steps) {
      // Sweeps from angle + 90° to angle − 90°, passing through the bar's direction. The cap
      // therefore bulges beyond `b` and ends at b − normal, ready for the return edge.
      val a = angle + Math.PI / 2 - Math.PI * i / steps
      lineTo(bx + w * cos(a).toFloat(), by + w * sin(a).toFloat())
    }
    lineTo(ax - nx, ay - ny)
    close()
  }

/**
 * Google "G" glyph drawn as four coloured arcs plus a horizontal bar:
 * · #4285F4 blue  (lower right)
 * · #34A853 green (bottom)
 * · #FBBC05 yellow (left)
 * · #EA4335 red   (top)
 * Plus a #4285F4 blue horizontal bar extending from the centre to the right.
 *
 * @param size size of the drawn G icon in dp.
 */
@Composable
fun BelnenixGoogleGlyph(size: Dp = 17.dp) {
  Canvas(modifier = Modifier.size(size)) {
    val s = minOf(this.size.width, this.size.height)
    // Ring stroke — 20.5% of the bounding square
    val stroke = s * 0.205f
    // `r` is the centreline radius, so r + stroke/2 = s/2 and the ring's outer edge meets the
    // bounds. `tl` centres the arc box on the canvas.
    val r = (s - stroke) / 2f
    val tl = Offset((this.size.width - (s - stroke)) / 2f, (this.size.height - (s - stroke)) / 2f)
    val sz = Size(s - stroke, s - stroke)
    val sw = Stroke(width = stroke)

    // Four arc segments around the canvas centre, angles clockwise from the right (0°)
    drawArc(Color(0xFF4285F4), startAngle = 20f, sweepAngle = 25f, useCenter = false, topLeft = tl, size = sz, style = sw)  // blue  (lower right)
    // The four sweeps total 295°, leaving a gap from 315° to 20° on the right where the bar sits.
    drawArc(Color(0xFF34A853), startAngle = 45f, sweepAngle = 90f, useCenter = false, topLeft = tl, size = sz, style = sw)  // green (bottom)
    drawArc(Color(0xFFFBBC05), startAngle = 135f, sweepAngle = 90f, useCenter = false, topLeft = tl, size = sz, style = sw)  // yellow(left)
    drawArc(Color(0xFFEA4335), startAngle = 225f, sweepAngle = 90f, useCenter = false, topLeft = tl, size = sz, style = sw)  // red   (top)

    // Blue horizontal bar: from centre to the ring's outer edge, same stroke width
    val cx = this.size.width * 0.5f
    val cy = this.size.height * 0.5f
    val halfW = stroke * 0.5f
    // The bar is centred on the horizontal axis and runs from the centre to the ring's outer edge,
    // a length of r + stroke/2.
    drawRect(
      color = Color(0xFF4285F4),
      topLeft = Offset(cx, cy - halfW),
      size = Size(r + halfW, stroke),
    )
  }
}

/** GitHub mark silhouette on a 24-unit grid. */
@Composable
fun BelnenixGitHubGlyph(color: Color, size: Dp = 17.dp) {
  Canvas(modifier = Modifier.size(size)) {
    // `s` is pixels per grid unit, taken from the shorter side; `x0` and `y0` centre the 24 × 24
    // grid when the canvas is not square.
    val s = minOf(this.size.width, this.size.height) / 24f
    val x0 = (this.size.width - 24f * s) * 0.5f
    val y0 = (this.size.height - 24f * s) * 0.5f
    fun px(v: Float) = x0 + v * s
    fun py(v: Float) = y0 + v * s
    val p =
      Path().apply {
        // One closed outline, traced from the top centre down the left side and back up the right,
        // filled with the single given colour.
        moveTo(px(12f), py(0.5f))
        cubicTo(px(5.65f), py(0.5f), px(0.5f), py(5.78f), px(0.5f), py(12.29f))
        cubicTo(px(0.5f), py(17.5f), px(3.8f), py(21.92f), px(8.36f), py(23.48f))
        cubicTo(px(8.94f), py(23.59f), px(9.15f), py(23.22f), px(9.15f), py(22.89f))
        lineTo(px(9.15f), py(20.69f))
        cubicTo(px(5.95f), py(21.4f), px(5.28f), py(19.86f), px(4.92f), py(19.27f))
        cubicTo(px(4.7f), py(18.7f), px(4.06f), py(17.75f), px(3.55f), py(17.36f))
        cubicTo(px(3.15f), py(17.14f), px(3.26f), py(17.0f), px(3.72f), py(17.01f))
        cubicTo(px(4.35f), py(17.05f), px(5.05f), py(17.6f), px(5.55f), py(18.23f))
        cubicTo(px(6.58f), py(20.04f), px(8.24f), py(19.53f), px(9.22f), py(19.04f))
        cubicTo(px(9.33f), py(18.27f), px(9.64f), py(17.75f), px(10.02f), py(17.56f))
        cubicTo(px(7.46f), py(17.26f), px(4.78f), py(16.25f), px(4.78f), py(11.72f))
        cubicTo(px(4.78f), py(10.42f), px(5.23f), py(9.35f), px(6.0f), py(8.55f))
        cubicTo(px(5.88f), py(8.24f), px(5.47f), py(6.97f), px(6.12f), py(5.4f))
        cubicTo(px(6.12f), py(5.4f), px(7.09f), py(5.08f), px(9.28f), py(6.62f))
        cubicTo(px(10.18f), py(6.36f), px(11.09f), py(6.23f), px(12.0f), py(6.24f))
        cubicTo(px(12.91f), py(6.23f), px(13.82f), py(6.36f), px(14.72f), py(6.62f))
        cubicTo(px(16.91f), py(5.08f), px(17.88f), py(5.4f), px(17.88f), py(5.4f))
        cubicTo(px(18.53f), py(6.97f), px(18.12f), py(8.24f), px(18.0f), py(8.55f))
        cubicTo(px(18.77f), py(9.35f), px(19.22f), py(10.42f), px(19.22f), py(11.72f))
        cubicTo(px(19.22f), py(16.26f), px(16.52f), py(17.26f), px(13.96f), py(17.55f))
        cubicTo(px(14.39f), py(17.93f), px(14.88f), py(18.67f), px(14.88f), py(19.45f))
        lineTo(px(14.88f), py(22.89f))
        cubicTo(px(14.88f), py(23.22f), px(15.09f), py(23.6f), px(15.68f), py(23.48f))
        cubicTo(px(20.22f), py(21.91f), px(23.5f), py(17.5f), px(23.5f), py(12.29f))
        cubicTo(px(23.5f), py(5.78f), px(18.35f), py(0.5f), px(12f), py(0.5f))
        close()
      }
    drawPath(p, color = color)
  }
}
