/*
 * Holds two colors, a glyph and a label as one value with structural equality.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import androidx.compose.ui.graphics.Color

internal data class AlertVisual(
    val accent: Color,
    val softBg: Color,
    val glyph: BelnenixGlyph,
    val label: String,
)
