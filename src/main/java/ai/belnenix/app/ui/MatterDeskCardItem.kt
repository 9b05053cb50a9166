/*
 * Renders one lazy-list card that asks the user to decide on a pending action: an amber caption, a
 * subject line and a row of answer buttons. Each button is sorted by its action string into an
 * allowing or a non-allowing kind. Allowing buttons on a card that is not high-risk, and all
 * non-allowing buttons, answer through store.answerCard with the card and that button. On a
 * high-risk card, an allowing button becomes a localized Review button that passes card.sessionId
 * to onOpenSession. Content is an extension on LazyItemScope, so it can only be called inside a
 * lazy list item.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MatterDeskCardItem(
    private val palette: BelnenixPalette,
    private val card: CardView,
    private val store: HomeStore,
    private val onOpenSession: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .belnenixSurface(18.dp)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                text = localizedText("Needs You", "待拍板"),
                style = BelnenixTheme.t.captionStrong.copy(color = palette.amber),
            )
            // The subject falls back in order: card.subject, then card.toolName, then a localized
            // default. For example, a null subject with toolName "x" shows "x", and both null
            // shows the default text.
            BasicText(
                text = card.subject ?: card.toolName
                    ?: localizedText("Action requires your decision", "有一项操作等你确认"),
                style = BelnenixTheme.t.bodyMedium.copy(color = palette.text),
            )
            // At most two buttons; a high-risk approval opens the session instead of answering directly.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Buttons after the first two are silently dropped. An empty button list leaves an
                // empty row under the text.
                for (button in card.buttons.take(2)) {
                    // Only a prefix match or one exact value counts as allowing: "allow_once" and
                    // "approve_plan" qualify, while "deny" or "approve" fall through to the keycap
                    // branch.
                    val allow = button.action.startsWith("allow") || button.action == "approve_plan"
                    when {
                        // This branch must stay before the bare allow branch, so that the later
                        // branch only catches allowing buttons on high-risk cards.
                        allow && !card.isHighRisk -> BelnenixPrimaryButton(
                            text = button.label,
                            onClick = { store.answerCard(card, button) },
                        )
                        // The button's own label is replaced here, and the card is not answered
                        // from this screen.
                        allow -> BelnenixPrimaryButton(
                            text = localizedText("Review", "去确认"),
                            onClick = { onOpenSession(card.sessionId) },
                        )
                        else -> BelnenixKeycapButton(
                            text = button.label,
                            onClick = { store.answerCard(card, button) },
                        )
                    }
                }
            }
        }
    }
}
