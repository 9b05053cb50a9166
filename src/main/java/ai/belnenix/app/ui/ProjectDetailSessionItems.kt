/*
 * Draws one session row of a lazy list that follows the matter rows, and reports a tap on it to
 * onOpenSession with that session's id.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.store.MatterCanvasState
import ai.belnenix.core.store.SessionRow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class ProjectDetailSessionItems(
    private val filteredMatters: List<MatterCanvasState>,
    private val filteredRows: List<SessionRow>,
    private val onOpenSession: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Separate sessions from each other and from any matter rows above them.
        if (index > 0 || filteredMatters.isNotEmpty()) {
            RowHairline(62.dp, 16.dp)
        }
        SessionLineRow(
            filteredRows[index],
            { onOpenSession(filteredRows[index].id) },
            true,
        )
    }
}
