/*
 * Renders a lazy-list item: a row with a section label on the left and a button on the right that
 * opens the new-routine sheet. The class writes to state holders that its caller owns and shares
 * with the sheet. On click it resets the draft fields first and only then sets
 * showNewRoutineSheet, so the sheet opens with defaults instead of values left from an earlier
 * draft.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Header row: "Schedules & Event Triggers" label + "+ New Schedule" creation button. */
internal class NewScheduleItemContent(
    private val palette: BelnenixPalette,
    private val newRoutineTitle: MutableState<String>,
    private val newRoutineInstruction: MutableState<String>,
    private val newRoutineRepeat: MutableState<String>,
    private val newRoutineAtOrEvery: MutableState<String>,
    private val newRoutineSourceName: MutableState<String>,
    private val newRoutineWhen: MutableState<String>,
    private val showNewRoutineSheet: MutableState<Boolean>,
) {
    /**
     * Because this is an extension operator on LazyItemScope, an instance can only be invoked
     * inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            BasicText(localizedText("Schedules & Event Triggers", "定时与通知安排"), style = BelnenixTheme.t.captionStrong.copy(color = palette.secondary))
            // The repeat and time drafts are seeded with daily and 09:00, and the remaining drafts
            // are cleared to empty strings.
            BelnenixKeycapButton(localizedText("+ New Schedule", "+ 新建安排"), onClick = {
                newRoutineTitle.value = ""
                newRoutineInstruction.value = ""
                newRoutineRepeat.value = "daily"
                newRoutineAtOrEvery.value = "09:00"
                newRoutineSourceName.value = ""
                newRoutineWhen.value = ""
                showNewRoutineSheet.value = true
            })
        }
    }
}
