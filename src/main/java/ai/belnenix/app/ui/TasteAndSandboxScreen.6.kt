package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.QuoteAnchor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Compact quotes drawer: tapping a quote passes its session id to [onSelect]. */
@Composable
private fun CompactQuotesDrawer(
    list: List<QuoteAnchor>,
    onSelect: (String) -> Unit,
) {
    val palette = BelnenixTheme.p
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // An empty list renders an empty column. Each row clips to its rounded shape before the
        // click handler, so the press ripple stays inside the corners, and the padding comes after
        // the click so the whole padded row is tappable.
        list.forEach { anchor ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(palette.codeWell, RoundedCornerShape(11.dp))
                    .clickable { onSelect(anchor.sessionId) }
                    .padding(horizontal = 11.dp, vertical = 8.dp),
            ) {
                // The bar is 2.5dp by 32dp and clipped to a circle, which rounds its ends. Its
                // height is fixed, so it does not grow with a wrapping excerpt.
                Box(
                    modifier = Modifier
                        .width(2.5.dp)
                        .height(32.dp)
                        .clip(CircleShape)
                        .background(palette.quoteBar),
                )
                // The weight gives the text the remaining width beside the bar.
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    BasicText(
                        text = anchor.excerpt,
                        style = BelnenixTheme.t.footnote.copy(color = palette.quoteText),
                    )
                    // The English and Chinese forms both show the same turn number and label.
                    BasicText(
                        text = localizedText(
                            "Turn ${anchor.turnNumber} · ${anchor.atLabel}",
                            "第 ${anchor.turnNumber} 轮 · ${anchor.atLabel}",
                        ),
                        style = BelnenixTheme.t.microRegular.copy(color = palette.muted),
                    )
                }
            }
        }
    }
}
