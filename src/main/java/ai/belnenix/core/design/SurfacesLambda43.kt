package ai.belnenix.core.design

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * 保存绘制所需的参数，并在 DrawScope 回调时交给 [drawSurface]。
 */
class SurfacesLambda43(
    val longState: MutableLongState,
    val longState1: MutableLongState,
    val flag: Boolean,
    val mood: SoulSphereEngine.Mood,
    val amount: Double,
    val scale: Float,
    val flag1: Boolean,
    val flag2: Boolean,
    val time: Long,
    val flag3: Boolean,
    val value: Long,
    val value1: Long,
    val value2: Long,
    val intState: MutableIntState,
    val value3: Long
) : Function1<DrawScope, Any?> {
    /**
     * Arguments go to drawSurface in constructor order, with drawScope last. Many share a type
     * (Long, Boolean), so swapping two still compiles but passes the wrong values.
     */
    override fun invoke(drawScope: DrawScope): Any? {
        return drawSurface(
            longState,
            longState1,
            flag,
            mood,
            amount,
            scale,
            flag1,
            flag2,
            time,
            flag3,
            value,
            value1,
            value2,
            intState,
            value3,
            drawScope
        )
    }
}
