/*
 * Sends each given message as a say to the captured session through the store.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.HomeStore

private class SendSayAction(
    private val store: HomeStore,
    private val sessionId: String,
) : (String) -> Unit {
    override operator fun invoke(msg: String) {
        store.sendSay(sessionId, msg)
    }
}
