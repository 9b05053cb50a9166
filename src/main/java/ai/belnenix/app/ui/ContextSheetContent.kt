/*
 * Builds the body of the context-picker sheet as a composable lambda that the caller runs inside a
 * Column. It draws a header, a capped list of session rows and a Close button. The lambda keeps no
 * state of its own: every change goes through the state objects passed in. A row click toggles its
 * id in attachedContextIds, strips a trailing "@" from text, hides the sheet through
 * showContextSheet and then calls setOpen with expanded and true. Callers must pass the same state
 * instances the rest of the screen reads so these changes reach it.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.SessionRow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

/**
 * Content of the bottom sheet that lets the user attach another chat as context
 * (at most the first 8 available sessions are listed).
 */
internal fun contextSheetContent(
    p: BelnenixPalette,
    availableSessionsForContext: List<SessionRow>,
    attachedContextIds: SnapshotStateList<String>,
    onExpandedChange: (Boolean) -> Unit,
    focusManager: FocusManager,
    text: MutableState<String>,
    showContextSheet: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    BasicText(
        localizedText("Include context from another chat", "\u5f15\u7528\u5176\u4ed6\u5bf9\u8bdd\u7684\u4e0a\u4e0b\u6587"),
        style = BelnenixTheme.t.headline.copy(color = p.text),
    )
    Spacer(Modifier.height(10.dp))
    for (row in availableSessionsForContext.take(8)) {
        // Read during composition and captured by the click lambda. Because attachedContextIds is
        // a SnapshotStateList, changing it recomposes the row, so the captured value is refreshed
        // before the next click.
        val attached = attachedContextIds.contains(row.id)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
                .background(if (attached) p.selected else p.lift)
                .border(BelnenixMetrics.hairline, p.tileEdge, RoundedCornerShape(BelnenixMetrics.innerRadius))
                .clickable {
                    // A click flips membership: an attached id is removed and any other id is
                    // added. Adding happens only when contains was false, so this path does not
                    // create duplicates.
                    if (attached) {
                        attachedContextIds.remove(row.id)
                    } else {
                        attachedContextIds.add(row.id)
                    }
                    // Drop the "@" that opened the sheet.
                    if (text.value.endsWith("@")) {
                        // Only one trailing character is removed, so "ask @" becomes "ask " and
                        // "@@" becomes "@". Text without a trailing "@" is left unchanged.
                        text.value = text.value.dropLast(1)
                    }
                    // The sheet is hidden first, then setOpen receives the expanded state and the
                    // value true.
                    showContextSheet.value = false
                    setOpen(onExpandedChange, focusManager, expanded, true)
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title column take the leftover width, so the status label on the
            // right keeps its natural size.
            Column(Modifier.weight(1f)) {
                BasicText(
                    row.displayTitle(),
                    style = BelnenixTheme.t.bodyMedium.copy(color = p.text),
                )
                // Uses the vendor when the place has no name.
                BasicText(
                    row.place.name ?: row.vendor,
                    style = BelnenixTheme.t.caption.copy(color = p.secondary),
                )
            }
            // The label pair depends on whether the row is attached, and localizedText picks one
            // string of the pair to show.
            val english: String
            val chinese: String
            if (attached) {
                english = "Selected"
                chinese = "\u5df2\u9009"
            } else {
                english = "Include"
                chinese = "\u5e26\u4e0a"
            }
            BasicText(
                localizedText(english, chinese),
                style = BelnenixTheme.t.captionStrong.copy(color = p.violet),
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    BelnenixKeycapButton(
        localizedText("Close", "\u5173\u95ed"),
        { showContextSheet.value = false },
        Modifier.fillMaxWidth(),
    )
}
