/*
 * Draws a soul's portrait inside a rounded square, or falls back to SoulSphereView in its idle
 * mood when SoulPortraitCatalog has no drawable for the id. The fallback gets the same size,
 * modifier and click handler. For a listed id, the box stacks a vertical gradient fill, a radial
 * glow drawn only in dark theme, a hairline border and an optional click target, then crops the
 * portrait to fill it. All colours are picked from the theme's dark flag.
 */
package ai.belnenix.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Soul 头像用方纹章容器。
 *
 * 立绘铺满统一的圆角方框，深色主题下在背后叠一层径向光晕。
 *
 * @param portraitId soul id；命中 catalog 走立绘，miss 走
 *   [SoulSphereView] 程序纹章作 fallback
 * @param size 方块边长
 * @param cornerFraction 圆角占边长比例，限制在 0..0.5
 * @param onClick 非 null 时容器可点
 */
@Composable
fun SoulPortraitMedallion(
    portraitId: String,
    modifier: Modifier = Modifier,
    size: Dp = 94.dp,
    cornerFraction: Float = 0.27f,
    onClick: (() -> Unit)? = null,
) {
    // The catalog trims and lowercases the id, so " Amara " finds the same drawable as "amara".
    val resId = SoulPortraitCatalog.drawableRes(portraitId)
    if (resId == null) {
        // 未收录的 id → 回落程序纹章
        SoulSphereView(mood = SoulSphereEngine.Mood.IDLE, size = size, soulId = portraitId, onClick = onClick, modifier = modifier)
        // Returning here keeps the portrait box below from being composed as well.
        return
    }

    val dark = BelnenixTheme.p.isDark
    // With the default 94.dp and 0.27, the corner radius is about 25.4.dp; a fraction of 0.8 is
    // clamped to 0.5, giving a 47.dp radius, which turns the box into a circle.
    val shape = RoundedCornerShape(size * cornerFraction.coerceIn(0f, 0.5f))
    val bg = if (dark) Color(0xFF3C4251) else Color(0xFFFBFCFE)
    // The fill runs from bg at the top to bgDeep at the bottom.
    val bgDeep = if (dark) Color(0xFF272B36) else Color(0xFFEDF0F5)
    val stroke = if (dark) Color.White.copy(alpha = 0.14f) else Color(0xFF0F1117).copy(alpha = 0.085f)
    val bgBrush = Brush.verticalGradient(listOf(bg, bgDeep))
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(bgBrush, shape)
            .drawBehind {
                if (dark) {
                    // The glow centre sits slightly above the middle: on a 100-pixel box it is at
                    // y = 46 rather than 50.
                    val c = center.copy(y = this.size.height * 0.46f)
                    // This sits above the gradient fill and below the border and image. The
                    // gradient and the circle share one radius, so the glow fades to transparent
                    // at the circle's edge, and the earlier clip trims it to the rounded shape.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color(0xFFD6E0F2).copy(alpha = 0.22f),
                                Color(0xFF8C99B2).copy(alpha = 0.08f),
                                Color.Transparent,
                            ),
                            center = c,
                            radius = this.size.width * 0.54f,
                        ),
                        radius = this.size.width * 0.54f,
                        center = c,
                    )
                }
            }
            .border(BelnenixMetrics.hairline, stroke, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // 立绘铺满容器并按比例裁切
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
