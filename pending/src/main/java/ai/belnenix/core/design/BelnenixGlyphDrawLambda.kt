package ai.belnenix.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** `BelnenixGlyph` 的 `Canvas { }` 绘制 lambda */
internal class BelnenixGlyphDrawLambda(
    private val glyph: BelnenixGlyph, private val ink: Color, private val accent: Color,
    private val glow: Color, private val shade: Color,
    private val rev: Animatable<Float, AnimationVector1D>,
    private val scan: Animatable<Float, AnimationVector1D>,
    private val drawLockup: Boolean, private val neutral: State<Color>,
) : (DrawScope) -> Unit {
    /**
     * Passes the Animatables and the State themselves, not their values, so drawBelnenixGlyph reads
     * them only when each frame is drawn.
     */
    override fun invoke(drawScope: DrawScope) = drawScope.drawBelnenixGlyph(
        glyph, ink, accent, glow, shade, rev, scan, drawLockup, neutral,
    )
}
