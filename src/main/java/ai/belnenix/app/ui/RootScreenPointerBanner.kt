/*
 * Shows a tappable banner for a session pointer, given as an id and label pair, and draws nothing
 * while the pointer is null. A tap writes the id into the shared selection state, asks the store
 * to open and watch that session, then asks the store to dismiss the banner.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Banner pointing at a session: tapping it selects, opens and watches the
 * session, then dismisses the banner.
 */
@Composable
internal fun AnimatedVisibilityScope.RootScreenPointerBanner(
    pointer: Pair<String, String>?,
    store: HomeStore,
    selectedSessionId: MutableState<String?>,
    palette: BelnenixPalette,
) {
    if (pointer != null) {
        // The click lambda is rebuilt only when the pointer or store changes; selectedSessionId is
        // not a key, so the lambda keeps the state holder it first captured.
        val onClick = remember(pointer, store) {
            {
                // Selection is written before the two store calls, and dismissal comes last.
                selectedSessionId.value = pointer.first
                store.openAndWatchSession(pointer.first)
                store.dismissPointerBanner()
            }
        }
        // Padding before belnenixFloating sets the outer margin, while padding after clickable
        // lies inside the card, so the whole card, inner padding included, takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .belnenixFloating(20.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 7dp circle filled with the palette's unread colour, placed before the label.
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(palette.unread),
                )
                // The pair's second value is the visible label.
                BasicText(
                    pointer.second,
                    style = BelnenixTheme.t.footnoteMedium.copy(color = palette.text),
                )
            }
            // SpaceBetween pushes this localized trailing label to the row's far end.
            BasicText(
                localizedText("Open ›", "打开 ›"),
                style = BelnenixTheme.t.captionStrong.copy(color = palette.violet),
            )
        }
    }
}
