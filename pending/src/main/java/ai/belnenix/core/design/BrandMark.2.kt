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
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// =====================================================================================
// BrandMark — Belnenix brand artwork and sign-in provider glyphs, drawn as vectors on Canvas.
// =====================================================================================

/** The Belnenix jade symbol on its own. */
@Composable
fun BelnenixJadeGlyph(size: Dp = 24.dp, modifier: Modifier = Modifier) {
  val isDark = BelnenixTheme.p.isDark
  val density = LocalDensity.current
  // Glyphs of 20 dp or smaller use the compact geometry.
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
  // At the default 72 dp the corner radius is about 16.1 dp.
  val r = RoundedCornerShape(size * 0.224f) // launcher corner radius
  val brush = if (c.isDark) {
    Brush.verticalGradient(listOf(Color(0xFF1E2028), Color(0xFF13151B)))
  } else {
    Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF9FBFF)))
  }
  // shadow comes first and clips to r, so background and border are drawn inside the rounded tile.
  Box(
    modifier = modifier
      .size(size)
      .shadow(elevation = 8.dp, shape = r) // soft ground shadow under the tile
      .background(brush, r)
      .border(0.6.dp, c.tileEdge, r),
    contentAlignment = Alignment.Center,
  ) {
    // At 72 dp the glyph is about 43.5 dp; an emblem of about 33.1 dp or less gets a compact
    // glyph.
    BelnenixJadeGlyph(size = size * 0.604f)
  }
}

fun DrawScope.drawJadeMark(isDark: Boolean, compact: Boolean = false) {
  // scale maps 0.7027 geometry units onto the shorter side; a 48 px canvas gives scale ≈ 68.3.
  val scale = minOf(size.width, size.height) / 0.7027f
  val cx = size.width * 0.5f
  val cy = size.height * 0.5f
  val geom =
    BrandMark.computeJadeGeometry(
      cx = cx, cy = cy, scale = scale, compact = compact,
    )
  val strokeColor = if (isDark) BrandMark.porcelain else BrandMark.obsidian
  // Open ring with its gap at the upper right.
  drawArc(
    color = strokeColor,
    startAngle = -12f,
    sweepAngle = 293.8f,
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
    geom.stems.forEach { poly ->
      poly.forEachIndexed { i, pt ->
        if (i == 0) moveTo(pt.first, pt.second) else lineTo(pt.first, pt.second)
      }
      // Each polygon is closed as its own subpath before the next begins.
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
  // The gradient spans the dots' bounding box, not the canvas, so its ends fall on the dots at any
  // size.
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
  Canvas(
    modifier =
      modifier
        .size(
          width = size * 3.025f,
          height = size,
        )
        .semantics { contentDescription = "Belnenix" },
  ) {
    // The canvas is 3.025 × 52 ≈ 157.3 units wide, matching the unit coordinates below.
    val u = this.size.height / 52f // one unit of the 52-unit-high frame in px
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
        // The arch starts inside the stem (x 6 to 13.2), so its round cap joins the stem without a
        // gap.
        moveTo(9.6f * u, 26.6f * u)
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
    // 10.4 and 9.85 are half the diagonal's run, and (137.4, 30.65) is its midpoint; len ≈ 14.32,
    // so the offset has length 5.4 and is about (3.92, -3.71).
    val ox = 10.4f / len * 5.4f
    val oy = -9.85f / len * 5.4f
    // Each bar runs from beside the midpoint to one end of the diagonal, and half-width 3.5
    // matches the 7-unit stroke.
    drawPath(halfRoundBar((137.4f + ox) * u, (30.65f + oy) * u, 147.8f * u, 20.8f * u, 3.5f * u), ink)
    drawPath(halfRoundBar((137.4f - ox) * u, (30.65f - oy) * u, 127f * u, 40.5f * u, 3.5f * u), ink)
    // Dots: r 4.3, cy 9.6, cx 98.0 & 113.4, filled with the lapis diagonal gradient
    val r = 4.3f * u
    val dotsPath =
      Path().apply {
        // Dot centres 98 and 113.4 are the stem centres (94.4 + 3.6 and 109.8 + 3.6), so each dot
        // sits over a stem.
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
    // The control point sits 0.347·w below the top, so the curve dips 0.1735·w at its middle:
    // about 1.25 units for a 7.2-unit stem.
    quadraticTo(x + w * 0.5f, y + w * 0.347f, x + w, y)
    // Only the bottom corners are rounded, with radius r; the top corners stay square.
    lineTo(x + w, y + h - r)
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
    // The floor keeps the divisions finite when a and b coincide; the offset is then zero and only
    // the cap has area.
    val len = hypot(dx, dy).coerceAtLeast(0.0001f)
    val angle = atan2(dy.toDouble(), dx.toDouble())
    val nx = -dy / len * w
    val ny = dx / len * w
    moveTo(ax + nx, ay + ny)
    lineTo(bx + nx, by + ny)
    // Round cap at b, approximated in 16 steps
    val steps = 16
    for (i in 1..steps) {
      val a = angle + Math.PI / 2 - Math.PI * i / steps
      lineTo(bx + w * cos(a).toFloat(), by + w * sin(a).toFloat())
    }
    // The end at a is left square.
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
  androidx.compose.foundation.Canvas(modifier = Modifier.size(size)) {
    val s = minOf(this.size.width, this.size.height)
    // Ring stroke — 20.5% of the bounding square
    val stroke = s * 0.205f
    // r is the stroke's centre-line radius, so the outer edge is s/2 from the centre; with s = 100
    // the stroke is 20.5 and r is 39.75.
    val r = (s - stroke) / 2f
    // Centres the arc square when the canvas is not square.
    val tl = Offset((this.size.width - (s - stroke)) / 2f, (this.size.height - (s - stroke)) / 2f)
    val sz = Size(s - stroke, s - stroke)
    // The arcs cover 20° to 315°, leaving 65° open at the upper right; Compose angles run
    // clockwise, so 45° to 135° is the bottom.
    val sw = Stroke(width = stroke)

    // Four arc segments around the canvas centre, angles clockwise from the right (0°)
    drawArc(Color(0xFF4285F4), startAngle = 20f, sweepAngle = 25f, useCenter = false, topLeft = tl, size = sz, style = sw)  // blue  (lower right)
    drawArc(Color(0xFF34A853), startAngle = 45f, sweepAngle = 90f, useCenter = false, topLeft = tl, size = sz, style = sw)  // green (bottom)
    drawArc(Color(0xFFFBBC05), startAngle = 135f, sweepAngle = 90f, useCenter = false, topLeft = tl, size = sz, style = sw)  // yellow(left)
    drawArc(Color(0xFFEA4335), startAngle = 225f, sweepAngle = 90f, useCenter = false, topLeft = tl, size = sz, style = sw)  // red   (top)

    // Blue horizontal bar: from centre to the ring's outer edge, same stroke width
    val cx = this.size.width * 0.5f
    val cy = this.size.height * 0.5f
    val halfW = stroke * 0.5f
    // The width r + halfW reaches the ring's outer edge: 39.75 + 10.25 = 50 for s = 100.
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
    val s = minOf(this.size.width, this.size.height) / 24f
    // x0 and y0 centre the 24 × 24 grid when the canvas is not square.
    val x0 = (this.size.width - 24f * s) * 0.5f
    val y0 = (this.size.height - 24f * s) * 0.5f
    fun px(v: Float) = x0 + v * s
    fun py(v: Float) = y0 + v * s
    val p =
      Path().apply {
        // A single closed outline starting at the top centre of the grid.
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
