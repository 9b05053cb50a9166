/*
 * Draws a fixed 14 dp share icon, with the palette supplying only its tint.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixPalette
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Share-up glyph tinted with the porcelain text colour. */
@Composable
internal fun PairShareIcon(
  palette: BelnenixPalette,
) {
  // This uses the same 14 dp size as the copy icon.
  BelnenixIcon(BelnenixGlyph.SHARE_UP, palette.porcelainText, size = 14.dp)
}
