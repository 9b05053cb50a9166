package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGitHubGlyph
import ai.belnenix.core.design.BelnenixPalette
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** GitHub mark at 17dp. */
internal class AndroidAccountSheetGlyphLambda(private val p: BelnenixPalette) {
    @Composable
    operator fun invoke() {
        // Tinted with the palette text color; the 17dp size matches the Google glyph.
        BelnenixGitHubGlyph(color = p.text, size = 17.dp)
    }
}
