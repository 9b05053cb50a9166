/*
 * Renders a full-width button that loads earlier runs for a matter by asking the store to watch
 * its slug again from a later runs offset.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MatterCanvasState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class MatterLoadEarlierItem(
    private val store: HomeStore,
    private val matter: MatterCanvasState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The offset is nextRunsOffset when present, otherwise the count of runs already loaded.
        // For example, a null offset with 20 runs loaded requests offset 20.
        BelnenixKeycapButton(
            text = localizedText("Load Earlier Runs", "加载更早记录"),
            onClick = {
                store.watchMatter(
                    matter.slug,
                    runsOffset = matter.nextRunsOffset ?: matter.runs.size,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
