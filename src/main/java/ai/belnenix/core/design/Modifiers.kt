package ai.belnenix.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Surface modifiers: each clips to its rounded shape, fills it and draws a hairline edge.

/** Fills, clips and edges the shape with one palette pair. */
@Composable
private fun Modifier.paletteShape(radius: Dp, fill: Color, edge: Color): Modifier {
    val shape = RoundedCornerShape(radius)
    return clip(shape).background(fill, shape).border(BelnenixMetrics.hairline, edge, shape)
}

/** A card resting on the page. */
@Composable
fun Modifier.belnenixSurface(radius: Dp): Modifier = BelnenixTheme.p.let { paletteShape(radius, it.surface, it.surfaceEdge) }

/** The same, for callers that pass the modifier as the first argument. */
@JvmName("belnenixSurfaceOf")
@Composable
fun belnenixSurface(modifier: Modifier, radius: Dp): Modifier = modifier.belnenixSurface(radius)

/** A recessed well inside a card, for read-only text such as commands and plans. */
@Composable
fun Modifier.belnenixCardWell(radius: Dp = BelnenixMetrics.paperRadius): Modifier =
    BelnenixTheme.p.let { paletteShape(radius, it.cardWell, it.cardWellEdge) }

/** The same, for callers that pass the modifier as the first argument. */
@Composable
fun belnenixCardWell(modifier: Modifier): Modifier = modifier.belnenixCardWell()

/** A card lifted off the page with a soft shadow; some callers name the radius [corner]. */
@Composable
fun Modifier.belnenixFloating(radius: Dp = BelnenixMetrics.cardRadius, corner: Dp? = null): Modifier {
    val p = BelnenixTheme.p
    val r = corner ?: radius
    return shadow(elevation = if (p.isDark) 0.dp else 10.dp, shape = RoundedCornerShape(r), spotColor = Color.Black.copy(alpha = 0.12f))
        .paletteShape(r, p.floating, p.floatEdge)
}

/** Translucent glass over whatever lies behind, with a light rim. */
@Composable
fun Modifier.belnenixGlass(cornerRadius: Dp): Modifier = BelnenixTheme.p.let { paletteShape(cornerRadius, it.glass, it.glassEdge) }

/** The paper a code block or a diff is set on. */
@Composable
fun Modifier.belnenixCodePaper(radius: Dp = BelnenixMetrics.paperRadius): Modifier =
    BelnenixTheme.p.let { paletteShape(radius, it.codePaper, it.line) }
