package ai.belnenix.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** `BelnenixGlyph` 的 `Canvas { }` 绘制 lambda */
internal class BelnenixGlyphDrawer(
    private val glyph: BelnenixGlyph, private val tint: Color, private val accent: Color,
    private val violet: Color, private val cutoutColor: Color,
    private val activeProgress: Animatable<Float, AnimationVector1D>,
    private val glanceWave: Animatable<Float, AnimationVector1D>,
    private val accentEnabled: Boolean, private val neutral: State<Color>,
) : (DrawScope) -> Unit {
    /**
     * Holds the Animatables themselves, not their values, and reads them here, so each frame draws
     * their current values: activeProgress is the active progress, glanceWave the glance wave.
     */
    override fun invoke(drawScope: DrawScope) = drawScope.drawBelnenixGlyph(
        glyph, tint, accent, violet, cutoutColor, activeProgress.value, glanceWave.value, 0f, accentEnabled,
    )
}
