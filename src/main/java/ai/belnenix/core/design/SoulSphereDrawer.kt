package ai.belnenix.core.design

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * 保存绘制所需的参数，并在 DrawScope 回调时交给 [drawSoulSphereFrame]。
 */
class SoulSphereDrawer(
    val clock: MutableLongState,
    val glanceAt: MutableLongState,
    val animated: Boolean,
    val mood: SoulSphereEngine.Mood,
    val extraEyeClose: Double,
    val fill: Float,
    val backdrop: Boolean,
    val offline: Boolean,
    val seedMillis: Long,
    val eyes: Boolean,
    val body: Long,
    val eye: Long,
    val glow: Long,
    val taps: MutableIntState,
    val edge: Long
) : (DrawScope) -> Any? {
    /**
     * Arguments go to drawSoulSphereFrame in constructor order, with drawScope last. Many share a type
     * (Long, Boolean), so swapping two still compiles but passes the wrong values.
     */
    override fun invoke(drawScope: DrawScope): Any? {
        return drawSoulSphereFrame(
            clock,
            glanceAt,
            animated,
            mood,
            extraEyeClose,
            fill,
            backdrop,
            offline,
            seedMillis,
            eyes,
            body,
            eye,
            glow,
            taps,
            edge,
            drawScope
        )
    }
}
