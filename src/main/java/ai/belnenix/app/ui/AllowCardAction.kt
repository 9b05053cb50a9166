/*
 * Turns an answer to a card into a click handler: sessionAllowAction captures the store, card,
 * button, activity and error callback in a private function object, and invoking it passes them
 * all to HomeStore.answerCard.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.CardButton
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import androidx.fragment.app.FragmentActivity

private class AllowCardAction(
    private val store: HomeStore,
    private val card: CardView,
    private val allow: CardButton,
    private val activity: FragmentActivity,
    private val onError: (String) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // Nothing guards against repeats here, so each click answers the card again.
        store.answerCard(card, allow, activity = activity, onError = onError)
    }
}

/** The click handler that answers [card] with [button] from inside the chat. */
internal fun sessionAllowAction(
    store: HomeStore,
    card: CardView,
    button: CardButton,
    activity: FragmentActivity,
    onError: (String) -> Unit,
): () -> Unit = AllowCardAction(store, card, button, activity, onError)
