package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGoogleGlyph
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Google "G" at 17dp. */
internal val ComposableSingletonsAccountSheetsKt1: @Composable () -> Unit = {
    BelnenixGoogleGlyph(size = 17.dp)
}
