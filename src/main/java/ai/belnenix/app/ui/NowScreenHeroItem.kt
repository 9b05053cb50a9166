/*
 * Renders the top item of a lazy list: a tappable mood sphere, a centred headline, and at most one
 * status line beneath them. Every input comes through the constructor, so the item mostly reads
 * state. Its one write is the manual-away chip asking the store to switch that mode off. The
 * status line is picked in priority order: the link-down chip first, then the manual-away chip,
 * then the secondary summary. So a down link hides the other two.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.SoulSphereEngine
import ai.belnenix.core.design.SoulSphereView
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Soul Sphere + status-aware headline item. */
class NowScreenHeroItem(
    private val sphereMood: SoulSphereEngine.Mood,
    private val onOpenSoulStage: () -> Unit,
    private val heroTitle: String,
    private val palette: BelnenixPalette,
    private val linkDown: Boolean,
    private val onOpenDevicesTab: () -> Unit,
    private val store: HomeStore,
    private val secondarySummary: String?,
) {
    /**
     * Declared on LazyItemScope so it can only be called from inside a lazy list item block; the
     * body uses no members of that scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            // Hero: a status-aware headline.
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The sphere reflects the current mood; tapping it opens the soul stage.
            SoulSphereView(
                mood = sphereMood,
                diameter = 94.dp,
                onClick = onOpenSoulStage,
            )
            // Gap between the 94dp sphere and the headline; the later spacers are smaller (6 or
            // 8dp), so the status line sits closer to the headline.
            Spacer(Modifier.height(16.dp))
            BasicText(
                text = heroTitle,
                style = BelnenixTheme.t.nowHero.copy(color = palette.text, textAlign = TextAlign.Center),
            )
            // Affordance back to the DEVICES tab when linkDown.
            if (linkDown) {
                // Each branch adds its own spacer before its content, so when no branch applies
                // the column ends right after the headline with no trailing gap.
                Spacer(Modifier.height(6.dp))
                // Clip comes before clickable so the press ripple follows the pill shape. Padding
                // comes after clickable, so it lies inside the tap area and enlarges the touch
                // target around the text.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onOpenDevicesTab)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    BasicText(
                        localizedText("View your computer", "看看电脑"),
                        style = BelnenixTheme.t.footnoteMedium.copy(color = palette.amber),
                    )
                    BelnenixIcon(BelnenixGlyph.CHEVRON_RIGHT, palette.amber, size = 11.dp)
                }
            } else if (store.manualAway) {
                // Mirror of the amber "View your computer" chip: a one-tap
                // way back out of manual away.
                Spacer(Modifier.height(8.dp))
                // Height is fixed at 28dp rather than following the text. Background and border
                // both take CircleShape to match the clip. Tapping passes false to
                // toggleManualAway to leave away mode.
                Row(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(CircleShape)
                        .background(palette.lift, CircleShape)
                        .border(BelnenixMetrics.hairline, palette.tileEdge, CircleShape)
                        .clickable { store.toggleManualAway(false) }
                        .padding(horizontal = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Small 6dp violet dot shown ahead of the away label.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(palette.violet),
                    )
                    BasicText(
                        localizedText(
                            "Away from computer",
                            "离开电脑中 · 切回电脑前",
                        ),
                        style = BelnenixTheme.t.captionMedium.copy(color = palette.text2),
                    )
                }
            } else if (!secondarySummary.isNullOrBlank()) {
                // Reached only when the link is up, manual away is off, and the summary has
                // non-whitespace text; null, empty or blank summaries show nothing.
                Spacer(Modifier.height(6.dp))
                // The isNullOrBlank check smart-casts secondarySummary to non-null here, so it can
                // be passed as a plain String.
                BasicText(
                    text = secondarySummary,
                    style = BelnenixTheme.t.footnote.copy(color = palette.secondary, textAlign = TextAlign.Center),
                )
            }
        }
    }
}
