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
     * Holds the Animatables themselves, not their values, and reads them here, so each frame draws
     * their current values: rev is the active progress, scan the glance wave.
     */
    override fun invoke(drawScope: DrawScope) = drawScope.drawBelnenixGlyph(
        glyph, ink, accent, glow, shade, rev.value, scan.value, 0f, drawLockup,
    )
}
