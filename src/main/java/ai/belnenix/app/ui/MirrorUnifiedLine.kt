package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.ProjectionViewData

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Unified narrow hero line for the Memory surface.
 *
 * Shows when the mirror was last updated (falling back to the reflection
 * stamp), or a generic "compiled from your recent chats" line when neither
 * stamp is available.
 */
@Composable
internal fun LazyItemScope.MirrorUnifiedLine(
    proj: ProjectionViewData,
    p: BelnenixPalette,
) {
    // The mirror stamp wins even when blank: a blank mirrorAt becomes null here without falling
    // back to reflectedAt.
    val stamp = (proj.mirrorAt ?: proj.reflectedAt)
        ?.takeIf { it.isNotBlank() }
    val relative = stamp?.let {
        // The "Just now" text is passed in already localized.
        formatRelativeStamp(it, localizedText("Just now", "刚刚"))
    }
    // With no usable stamp the generic line is shown, so the caption is never empty.
    val line = if (relative != null) {
        localizedText("Updated $relative from recent chats", "照于 $relative · 基于最近对话整理")
    } else {
        localizedText("Compiled from your recent chats", "基于最近对话整理")
    }
    BasicText(
        text = line,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        style = BelnenixTheme.t.caption.copy(
            color = p.muted,
            textAlign = TextAlign.Center,
        ),
    )
}
