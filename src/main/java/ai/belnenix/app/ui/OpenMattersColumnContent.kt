/*
 * Draws the open matters as one full-width surface column with a row per matter, in list order,
 * and hairline dividers between neighbouring rows. Clicking a row passes that matter's slug to the
 * callback.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.store.MatterCanvasState
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OpenMattersColumnContent(
    private val openMatters: List<MatterCanvasState>,
    private val onOpenMatter: (String) -> Unit
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .belnenixSurface(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Three matters give two hairlines, one above each of the second and third rows. An
            // empty list leaves only the bare surface.
            openMatters.forEachIndexed { index, state ->
                // Divider between rows, not before the first one
                if (index > 0) {
                    RowHairline(indent = 60.dp, bottomPadding = 14.dp)
                }
                // Each click lambda captures its own row's state, so every row reports the slug of
                // the matter it shows.
                MatterListRow(
                    state = state,
                    reverseOrder = true,
                    onClick = { onOpenMatter(state.slug) }
                )
            }
        }
    }
}
