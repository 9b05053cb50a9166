/*
 * Renders a model picker into the caller's column: a title, a caption whose wording depends on
 * catalog.apply, one card per catalog model with a row of chips for each parameter, and a Done
 * button. All selection state lives in the caller-owned currentSelection. Each card or chip tap
 * builds a new ModelSelection, passes it through ModelSelectionResolver.normalize and writes the
 * result back. Recomposition then redraws every highlight from that single value. showModelSheet
 * is only ever set to false, by Done.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.ModelCatalogState
import ai.belnenix.core.store.ModelSelection
import ai.belnenix.core.store.ModelSelectionResolver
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver means this must be called inside a Column, and everything it emits
 * lands directly in that column. Both MutableState parameters are shared with the caller, so
 * writes here recompose the caller too.
 */
@Composable
internal fun ColumnScope.ModelSheetContent(
    palette: BelnenixPalette,
    catalog: ModelCatalogState,
    currentSelection: MutableState<ModelSelection?>,
    showModelSheet: MutableState<Boolean>,
) {
    BasicText(
        localizedText("Choose model and reasoning effort", "选择模型与思考强度"),
        style = BelnenixTheme.t.headline.copy(color = palette.text)
    )
    Spacer(Modifier.height(6.dp))
    // Only the exact value "immediate" gives the this-turn wording; any other value shows the
    // next-turn text.
    BasicText(
        localizedText(
            if (catalog.apply == "immediate") "Apply to this turn" else "Apply from the next turn",
            if (catalog.apply == "immediate") "本条立即生效" else "下一轮对话起生效"
        ),
        style = BelnenixTheme.t.caption.copy(color = palette.secondary)
    )
    Spacer(Modifier.height(12.dp))
    // With an empty model list no cards appear, only the header and the Done button.
    catalog.models.forEach { model ->
        // Without an explicit selection the first catalog model counts as selected.
        val selectedModelId = currentSelection.value?.model ?: catalog.models.firstOrNull()?.id
        // For example, with no stored selection and a first model of id "a", card "a" is
        // highlighted even though currentSelection is still null.
        val selected = selectedModelId == model.id
        val shape = RoundedCornerShape(BelnenixMetrics.innerRadius + 2.dp)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(shape)
                .background(if (selected) palette.selected else palette.lift, shape)
                .border(BelnenixMetrics.hairline, if (selected) palette.violet else palette.tileEdge, shape)
                .clickable {
                    // The params chosen so far are carried over unchanged to the tapped model,
                    // even if they were picked on another card, and normalize receives them
                    // together with the new model id.
                    currentSelection.value = ModelSelectionResolver.normalize(
                        catalog,
                        ModelSelection(model.id, currentSelection.value?.params.orEmpty())
                    )
                }
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                BasicText(model.name, style = BelnenixTheme.t.bodyStrong.copy(color = palette.text))
                if (selected) BelnenixIcon(BelnenixGlyph.CHECK, palette.violet, size = 16.dp)
            }
            model.params.forEach { param ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    param.values.forEach { value ->
                        // Only the selected model's chips show its values as chosen.
                        val valueSelected = selected && currentSelection.value?.params?.get(param.id) == value.value
                        // The handler copies the current params into a new map instead of mutating
                        // the stored one, overwrites this parameter's entry and pairs it with this
                        // card's model id. As a result, tapping a chip on an unselected card also
                        // switches the model. For example, (m1, {effort: low}) followed by tapping
                        // "high" under effort on m2 calls normalize(catalog, (m2, {effort:
                        // high})).
                        BelnenixChip(
                            value.label,
                            onClick = {
                                val params = currentSelection.value?.params.orEmpty().toMutableMap()
                                params[param.id] = value.value
                                currentSelection.value = ModelSelectionResolver.normalize(
                                    catalog,
                                    ModelSelection(model.id, params)
                                )
                            },
                            tint = if (valueSelected) palette.violet else palette.text2
                        )
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    // Done only closes the sheet; every tap has already written the selection, so closing does not
    // revert anything.
    BelnenixKeycapButton(localizedText("Done", "完成"), onClick = { showModelSheet.value = false }, modifier = Modifier.fillMaxWidth())
}
