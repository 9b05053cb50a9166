/*
 * Renders the standalone chat sessions as one lazy-list item, drawing each session with
 * SessionLineRow and reporting taps to the caller by session id. Rows past the cap are simply not
 * drawn, and nothing signals that more exist.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.SessionRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** List item showing up to 20 standalone chats in a surface card under a localized caption. */
@Composable
internal fun LazyItemScope.StandaloneChatsItem(
    palette: BelnenixPalette,
    standaloneRows: List<SessionRow>,
    onOpenSession: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            localizedText("Standalone Chats", "独立对话"),
            style = BelnenixTheme.t.captionStrong.copy(color = palette.label),
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        // With an empty list, the caption and an empty surface card still render.
        Column(
            modifier = Modifier.fillMaxWidth().belnenixSurface(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A list of 35 rows shows the first 20 in list order. The hairline goes before every
            // row except the first, so 20 rows get 19 dividers.
            standaloneRows.take(20).forEachIndexed { index, row ->
                if (index > 0) RowHairline(60.dp, 14.dp)
                // The lambda captures this row, so a tap reports its id rather than its position.
                SessionLineRow(row, { onOpenSession(row.id) })
            }
        }
    }
}
