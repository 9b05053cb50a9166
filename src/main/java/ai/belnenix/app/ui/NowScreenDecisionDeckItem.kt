/*
 * Wraps the decision deck section as a lazy-list item. It passes through a shared card list, the
 * store's session rows and the open-session callback. Each button tap goes to the store's answer
 * call, along with the hosting activity and the error callback.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.fragment.app.FragmentActivity

/** Decision deck (cards needing your answer). */
class NowScreenDecisionDeckItem(
    private val cards: SnapshotStateList<CardView>,
    private val store: HomeStore,
    private val activity: FragmentActivity,
    private val onError: (String) -> Unit,
    private val onOpenSession: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The tap lambda forwards card, btn and pastedOob unchanged, so this item keeps no state
        // of its own.
        DecisionDeckSection(
            cards = cards,
            sessions = store.rows,
            onButtonTap = { card, btn, pastedOob ->
                store.answerCard(card, btn, pastedOob = pastedOob, activity = activity, onError = onError)
            },
            onOpenSession = onOpenSession,
        )
    }
}
