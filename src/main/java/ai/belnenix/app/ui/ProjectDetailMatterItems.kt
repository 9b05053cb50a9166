/*
 * Draws one matter row of a lazy list from filteredMatters and reports a tap on it to onOpenMatter
 * with that matter's slug.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.store.MatterCanvasState

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class ProjectDetailMatterItems(
    private val filteredMatters: List<MatterCanvasState>,
    private val onOpenMatter: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Row 0 has no divider above it, so hairlines sit only between matters.
        if (index > 0) RowHairline(62.dp, 16.dp)
        val matter = filteredMatters[index]
        MatterListRow(
            matter,
            true,
            { onOpenMatter(filteredMatters[index].slug) },
        )
    }
}
