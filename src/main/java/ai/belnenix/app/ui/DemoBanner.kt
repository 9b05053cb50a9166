/*
 * A single composable reads the theme palette and draws a floating row; its only side effect is
 * the store call behind the trailing link.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Now tab's banner in demo mode: the data are samples, and pairing a computer leaves the demo. */
@Composable
internal fun DemoBanner(store: HomeStore) {
    val p = BelnenixTheme.p
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .belnenixFloating(20.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width the link does not need, which pushes the link
        // to the row's end.
        BasicText(
            localizedText("Demo · sample data", "演示模式 · 示例数据"),
            Modifier.weight(1f),
            style = BelnenixTheme.t.footnoteMedium.copy(color = p.text),
        )
        // Only this trailing text is clickable; its tap calls store.exitToPairScreen(), and
        // nothing else here changes state.
        BasicText(
            localizedText("Pair a computer ›", "配对电脑 ›"),
            modifier = Modifier.clickable { store.exitToPairScreen() },
            style = BelnenixTheme.t.captionStrong.copy(color = p.violet),
        )
    }
}
