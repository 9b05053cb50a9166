/*
 * Turns a tapped capsule action into a store change. It looks up the card named in the intent,
 * reads any spoken reply from the remote-input results, and lets WristActionPolicy decide what the
 * action may do. An allowed or denied card is answered through its matching button, a voice reply
 * goes to the session, and a blocked action changes nothing. Each decision ends in a receipt
 * notification with the title and message chosen here.
 */
package ai.belnenix.app

import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.pushcapsule.LiveCapsuleManager
import ai.belnenix.core.pushcapsule.WristActionPolicy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

/**
 * Takes the capsule's Allow, Deny and Reply broadcasts (from the notification shade or a watch)
 * through [WristActionPolicy] to the store, then shows a short receipt.
 */
class WristActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is dropped before anything is read or posted.
        val action = intent.action ?: return
        val store = (context.applicationContext as BelnenixApplication).store
        val cardId = intent.getStringExtra(LiveCapsuleManager.EXTRA_CARD_ID)
        val sessionId = intent.getStringExtra(LiveCapsuleManager.EXTRA_SESSION_ID)
        // A missing card id, or one no longer in the store, leaves card null; the policy still
        // runs, and the Allow and Deny branches then answer nothing.
        val card = store.cards.firstOrNull { it.id == cardId }
        val voiceText = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(LiveCapsuleManager.KEY_REMOTE_VOICE_TEXT)?.toString()
        // High risk comes from either the intent extra or the stored card, so a card that has left
        // the store still counts as risky when the extra says so.
        val decision = WristActionPolicy.evaluate(
            action,
            cardHighRisk = intent.getBooleanExtra(LiveCapsuleManager.EXTRA_HIGH_RISK, false) || card?.isHighRisk == true,
            cardAsk = card?.ask,
            voiceText = voiceText,
        )
        val (title, message) = when (decision) {
            WristActionPolicy.Decision.AllowNormal -> {
                // Allow answers with the first button whose action starts with "allow" or equals
                // "approve_plan"; with no such button the card stays unanswered, but the receipt
                // still reads Allowed.
                card?.buttons?.firstOrNull { it.action.startsWith("allow") || it.action == "approve_plan" }
                    ?.let { store.answerCard(card, it) }
                localizedText("Allowed", "已放行") to (card?.commandText ?: card?.ask.orEmpty())
            }
            WristActionPolicy.Decision.DenyCard -> {
                card?.buttons?.firstOrNull { it.action == "deny" }?.let { store.answerCard(card, it) }
                localizedText("Denied", "已拦下") to (card?.commandText ?: card?.ask.orEmpty())
            }
            is WristActionPolicy.Decision.VoiceReply -> {
                // The reply goes out only when the intent carried a session id; the receipt is
                // built either way.
                sessionId?.let { store.sendSay(it, decision.text) }
                localizedText("Reply sent", "已交代") to decision.text
            }
            is WristActionPolicy.Decision.Blocked -> localizedText("Not done", "未执行") to decision.reason
        }
        LiveCapsuleManager.postTransientReceipt(context, title, message, cardId, sessionId)
    }
}
