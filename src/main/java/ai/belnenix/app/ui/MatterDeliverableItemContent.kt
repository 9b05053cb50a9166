/*
 * Draws one deliverable card in a lazy list, showing its title, its path and, when present, a
 * preview excerpt of up to three lines. A tap launches a coroutine in the caller's scope. For
 * artifacts that are not scratch text and have a blank body, it first asks the store for the
 * shared file's text and writes any non-blank result into remotePreviewContent. It then sets
 * previewingDeliverable. Both MutableState holders belong to the caller and are only written here,
 * never read.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MatterDeliverable
import ai.belnenix.core.store.SurfaceArtifactKind
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.MatterDeliverableItemContent(
    items: List<MatterDeliverable>,
    index: Int,
    coroutineScope: CoroutineScope,
    store: HomeStore,
    ownerSid: String?,
    previewingDeliverable: MutableState<MatterDeliverable?>,
    remotePreviewContent: MutableState<String?>,
    palette: BelnenixPalette,
) {
    // The index must lie within items, or the lookup throws.
    val artifact = items[index]
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .belnenixSurface(18.dp)
                // Opens the preview, loading the file contents from the shared store when needed.
                .clickable {
                    coroutineScope.launch {
                        // Scratch-text artifacts, and artifacts whose body already has text, skip
                        // the store lookup and go straight to the plain open below.
                        if (artifact.kind != SurfaceArtifactKind.ROVIO_SCRATCH_TEXT &&
                            artifact.body.isBlank()
                        ) {
                            val resolved = store.resolveSharedFile(ownerSid, artifact.path)
                            // A null or blank result falls through to the plain open, and
                            // remotePreviewContent keeps whatever value it had.
                            if (!resolved.isNullOrBlank()) {
                                remotePreviewContent.value = resolved
                                // The content is written before the deliverable, so
                                // remotePreviewContent already holds the text when
                                // previewingDeliverable becomes non-null. The return then skips
                                // the duplicate assignment below.
                                previewingDeliverable.value = artifact
                                return@launch
                            }
                        }
                        previewingDeliverable.value = artifact
                    }
                }
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BasicText(artifact.title, style = BelnenixTheme.t.bodyStrong.copy(color = palette.text))
        BasicText(artifact.path, style = BelnenixTheme.t.monoMicro.copy(color = palette.muted))
        // When previewContent is blank, the excerpt row is left out, so cards can differ in
        // height.
        if (artifact.previewContent.isNotBlank()) {
            BasicText(
                artifact.previewContent,
                style = BelnenixTheme.t.footnote.copy(color = palette.secondary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
}
