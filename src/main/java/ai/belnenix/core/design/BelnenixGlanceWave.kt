package ai.belnenix.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext

/** glance-wave：280ms 升至 1，再以弹簧回落至 0 */
suspend fun playGlanceWave(glanceWave: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends until done, so the spring fall starts after the rise.
    glanceWave.animateTo(1f, tween(280))
    glanceWave.animateTo(0f, spring(dampingRatio = 0.78f, stiffness = 400f))
}

/**
 * Plays the glance wave, then again every few seconds until the caller's scope is cancelled.
 * It runs under the context's [InfiniteAnimationPolicy] when one is installed, as in UI tests.
 */
suspend fun Animatable<Float, AnimationVector1D>.glanceWaveLoop() {
    val loop: suspend () -> Unit = {
        while (true) {
            playGlanceWave(this)
            delay(3600)
        }
    }
    coroutineContext[InfiniteAnimationPolicy]?.onInfiniteOperation(loop) ?: loop()
}
