/*
 * Draws a single lazy-list item: the localized word for Today in the strong caption style, tinted
 * with the palette's muted colour.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Dim caption row labelling the "Today" group.
internal class ProjectDetailTodayLabel(
    private val palette: BelnenixPalette,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Padding adds 18dp on each side and 6dp above and below, so the item is 12dp taller than
        // the bare text.
        BasicText(
            localizedText("Today", "\u4eca\u5929"),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            style = BelnenixTheme.t.captionStrong.copy(color = palette.muted),
        )
    }
}
