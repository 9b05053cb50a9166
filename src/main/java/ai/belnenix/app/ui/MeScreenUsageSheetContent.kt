/*
 * Builds the usage sheet body as a vertical stack of a title, the usage analytics content and a
 * full-width button, all within the caller's column. Its only state is the caller-owned
 * showUsageSheet flag, which the button clears.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Body of the activity & usage bottom sheet: wraps
 * [UsageAnalyticsScreenContent] above a [BelnenixKeycapButton] that
 * dismisses the sheet on tap.
 */
@Composable
internal fun ColumnScope.MeScreenUsageSheetContent(
    palette: BelnenixPalette,
    store: HomeStore,
    overlay: OverlayController,
    showUsageSheet: MutableState<Boolean>,
) {
    // The title passes both an English and a Chinese string to localizedText.
    BasicText(
        text = localizedText("Activity & Usage", "活动与用量"),
        style = BelnenixTheme.t.headline.copy(color = palette.text0),
    )
    // Equal 12 dp gaps set the analytics block apart from the title above and the button below.
    Spacer(Modifier.height(12.dp))
    UsageAnalyticsScreenContent(
        store = store,
        overlay = overlay,
    )
    Spacer(Modifier.height(12.dp))
    // Writing false into the caller-owned state hands the close decision back to whoever reads
    // that flag.
    BelnenixKeycapButton(
        text = localizedText("Done", "完成"),
        onClick = { showUsageSheet.value = false },
        modifier = Modifier.fillMaxWidth(),
    )
}
