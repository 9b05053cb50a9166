package ai.belnenix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Google "G" at 17dp. */
internal val ComposableSingletonsAccountSheetsKt1: @Composable () -> Unit = {
    AndroidGoogleGlyph(size = 17.dp)
}
