/*
 * Draws one approval card for a lazy list: the card at the given index picks a red or amber status
 * line, an optional impact note, an optional command block and up to two action buttons. The
 * store, activity and onError passed to the constructor are not used for drawing. They go to
 * sessionDenyAction and sessionAllowAction, which build the click handlers for the chosen buttons.
 * Whether streamItems is empty only sets the first card's top gap.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.LexicalCommandText
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

/**
 * Renders one pending card per list index. streamItems is read only to decide whether the first
 * card gets a top gap.
 */
internal class SessionCardItemContent(
    private val items: List<CardView>,
    private val streamItems: List<StreamItem>,
    private val palette: BelnenixPalette,
    private val store: HomeStore,
    private val activity: FragmentActivity,
    private val onError: (String) -> Unit,
) {
    /**
     * Being an operator, an instance is called like a function with a list scope and an index. The
     * index must be a valid position in items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException before anything is drawn.
        val card = items[index]
        // The top padding is applied before belnenixFloating, so the gap sits outside the floating
        // surface, while the 15dp padding after it insets the content. With no stream items, index
        // 0 gets 0dp and index 1 gets 16dp. If streamItems has any entry, index 0 also gets 16dp.
        Column(
            // The first card sits flush only when no stream items precede it; every other
            // card is separated by a 16dp top gap.
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (streamItems.isEmpty() && index <= 0) 0.dp else 16.dp)
                .belnenixFloating(22.dp)
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Status row — a dot plus caption. High-risk cards use red, others amber.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A 6.5dp dot clipped to a circle, filled red for high-risk cards and amber
                // otherwise.
                Box(
                    modifier = Modifier
                        .size(6.5.dp)
                        .clip(CircleShape)
                        .background(if (card.isHighRisk) palette.red else palette.amber),
                )
                // localizedText is given English first and Chinese second. For high-risk cards the
                // caption uses redText rather than the dot's red. Other cards use amber for both
                // dot and caption.
                BasicText(
                    text = localizedText(
                        if (card.isHighRisk) "High Risk · Verify to continue" else "Needs You",
                        if (card.isHighRisk) "高风险操作 · 需本人当面验证" else "等你拍板",
                    ),
                    style = BelnenixTheme.t.captionStrong.copy(
                        color = if (card.isHighRisk) palette.redText else palette.amber,
                    ),
                )
            }

            // Impact explanation, shown in footnote style when present.
            card.impact?.takeIf(String::isNotBlank)?.let { impact ->
                BasicText(
                    text = impact,
                    style = BelnenixTheme.t.footnote.copy(color = palette.text),
                )
            }

            // The action itself — the literal command or tool name — on the inset card well.
            card.commandText?.let { command ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .belnenixCardWell()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The command is flagged as destructive exactly when the card is high risk.
                    LexicalCommandText(command, isDestructive = card.isHighRisk)
                }
            }

            // Actions — a keycap for Deny and a primary button for Allow, danger-styled when
            // the card is high risk.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Deny is the first button whose action equals "deny" exactly. The match is
                // case-sensitive, so "Deny" would not match.
                val denyButton = card.buttons.firstOrNull { it.action == "deny" }
                // Allow is the first button whose action is not "deny". If every button is a deny,
                // the fallback picks the first button, so both slots hold the same deny button.
                // With buttons [deny, allow], each slot gets its own button. With no buttons,
                // neither is drawn.
                val allowButton = card.buttons.firstOrNull { it.action != "deny" }
                    ?: card.buttons.firstOrNull()
                if (denyButton != null) {
                    // The handler is rebuilt only when the store, card, button, activity or
                    // onError changes between recompositions. Otherwise the same lambda is reused.
                    val onDeny = remember(store, card, denyButton, activity, onError) {
                        sessionDenyAction(
                            store = store,
                            card = card,
                            button = denyButton,
                            activity = activity,
                            onError = onError,
                        )
                    }
                    BelnenixKeycapButton(
                        label = denyButton.label,
                        onClick = onDeny,
                        glyph = BelnenixGlyph.XMARK,
                    )
                }
                if (allowButton != null) {
                    // The allow handler is built from whichever button the fallback chose, with
                    // the same rebuild keys as the deny handler.
                    val onAllow = remember(store, card, allowButton, activity, onError) {
                        sessionAllowAction(
                            store = store,
                            card = card,
                            button = allowButton,
                            activity = activity,
                            onError = onError,
                        )
                    }
                    // For high-risk cards the button's own label is replaced by fixed "Confirm to
                    // allow" text, and the button is drawn with danger styling.
                    BelnenixPrimaryButton(
                        label = if (card.isHighRisk) {
                            localizedText("Confirm to allow", "验证放行")
                        } else {
                            // Cards that are not high risk show the button's own label.
                            allowButton.label
                        },
                        onClick = onAllow,
                        danger = card.isHighRisk,
                    )
                }
            }
        }
    }
}
