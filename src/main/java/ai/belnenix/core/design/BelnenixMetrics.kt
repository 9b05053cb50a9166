/*
 * Fixed dp sizes and corner radii, read through BelnenixTheme.m; as plain vals they hold no
 * composition state.
 */
package ai.belnenix.core.design

import androidx.compose.ui.unit.dp

/** 度量 token */
object BelnenixMetrics {
    val keyHeight = 44.dp
    val decideHeight = 38.dp
    /**
     * Corner radii span 9dp (chipRadius) to 28dp (stageRadius); sheetRadius and composerRadius
     * come after chipRadius, out of size order.
     */
    val cardRadius = 24.dp
    val stageRadius = 28.dp
    val surfaceRadius = 18.dp
    val liftedRadius = 16.dp
    val paperRadius = 12.dp
    val innerRadius = 10.dp
    val chipRadius = 9.dp
    val sheetRadius = 26.dp
    val composerRadius = 22.dp
    /** 卡片内边距 */
    val cardPad = 16.dp
    val sideInset = 16.dp
    val rowHeight = 54.dp
    val barHeight = 34.dp
    val segmentHeight = 36.dp
    val circleButtonSize = 34.dp
    val dockHeight = 52.dp
    val dockClearance = 108.dp
    /** 0.5dp 细线 */
    val hairline = 0.5.dp
}
