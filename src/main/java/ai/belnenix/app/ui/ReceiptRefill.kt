/*
 * Refills the draft with a user turn's text when invoked; the cast throws for any other stream
 * item.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.StreamItem
import androidx.compose.runtime.MutableState

internal class ReceiptRefill(
    private val item: StreamItem,
    private val refillDraft: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        refillDraft.value = (item as StreamItem.UserTurn).text
    }
}
