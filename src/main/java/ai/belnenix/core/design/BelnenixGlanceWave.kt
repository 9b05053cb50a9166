package ai.belnenix.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** glance-wave：280ms 升至 1，再以弹簧回落至 0 */
suspend fun playGlanceWave(glanceWave: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends until done, so the spring fall starts after the rise.
    glanceWave.animateTo(1f, tween(280))
    glanceWave.animateTo(0f, spring(dampingRatio = 0.78f, stiffness = 400f))
}
