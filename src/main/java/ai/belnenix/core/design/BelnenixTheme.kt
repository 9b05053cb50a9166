/*
 * Only p reads composition, via LocalBelnenixPalette, so only its getter is @Composable; t and m
 * return fixed objects.
 */
package ai.belnenix.core.design

import androidx.compose.runtime.Composable

// 调用侧读取点：BelnenixTheme.p（调色板）/ .t（字阶）/ .m（度量）

object BelnenixTheme {
    @get:Composable
    val p: BelnenixPalette get() = LocalBelnenixPalette.current
    val t get() = BelnenixTypography
    val m get() = BelnenixMetrics
}
