package ai.belnenix.core.store

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal fun HomeStore.publishOfflineReply(sessionId: String, reply: Any?) {
    // A reply that is not a StateFlow is dropped silently, and null blocks are skipped.
    @Suppress("UNCHECKED_CAST")
    val inner = reply as? StateFlow<Any?> ?: return
    serviceScope.launch {
        inner.collect { block ->
            block?.let { publishPeerBlock(sessionId, it) }
        }
    }
}
