package ai.belnenix.app.ui

import ai.belnenix.core.store.CardButton
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import androidx.fragment.app.FragmentActivity

private class DenyCardAction(
    private val store: HomeStore,
    private val card: CardView,
    private val deny: CardButton,
    private val activity: FragmentActivity,
    private val onError: (String) -> Unit,
) : () -> Unit {
    /**
     * Binds the card and its deny button, so the UI gets a no-argument click handler.
     */
    override operator fun invoke() {
        store.answerCard(card, deny, activity = activity, onError = onError)
    }
}
