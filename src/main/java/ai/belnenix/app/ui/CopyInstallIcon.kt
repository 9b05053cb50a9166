package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixPalette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/** Shows a check once the install command was copied, a copy glyph otherwise. */
@Composable
internal fun CopyInstallIcon(
  palette: BelnenixPalette,
  copiedInstallCmd: MutableState<Boolean>,
) {
  // This never resets the flag; the check shows until the caller sets it back to false.
  BelnenixIcon(
    if (copiedInstallCmd.value) BelnenixGlyph.CHECK else BelnenixGlyph.COPY,
    palette.porcelainText,
    size = 14.dp,
  )
}
