/*
 * Holds one session's stream view: ordered blocks, a live tail of raw JSON items, and a queue of
 * pending messages. mergedItems flattens the blocks in blockOrder and then appends the parsed
 * tail. It hides user turns that the queue tray is already showing, and local user turns that
 * server text has already echoed.
 */
package ai.belnenix.core.store

import kotlinx.serialization.json.JsonObject

data class SessionStreamState(
    val sessionId: String,
    val headV: Long? = null,
    val blockOrder: List<String> = emptyList(),
    val blockItems: Map<String, List<StreamItem>> = emptyMap(),
    val tailLiveId: String? = null,
    val tailRev: Long = 0,
    val tailAfterTurn: String? = null,
    val tailRawItems: List<JsonObject> = emptyList(),
    val outline: List<TurnOutlineItem> = emptyList(),
    val sayStage: String? = null,
    val queue: List<QueuedMessageItem> = emptyList(),
    val queuePaused: Boolean = false,
    val interruptStatus: String? = null,
    val interruptError: String? = null,
) {
    fun mergedItems(): List<StreamItem> {
        // The live tail is dropped when it belongs after a turn that is known but no longer the last block.
        val tailAnchored = tailAfterTurn == null || tailAfterTurn == blockOrder.lastOrNull() || !blockOrder.contains(tailAfterTurn)
        // For example, with blockOrder [a, b], a tailAfterTurn of "a" drops the tail, while "b" or
        // an id not in blockOrder keeps it.
        val tail = if (tailAnchored) {
            // Tail items get positional ids "tail-0", "tail-1" and so on, and objects that
            // parseOne maps to null are skipped.
            tailRawItems.mapIndexedNotNull { idx, obj -> StreamParser.parseOne(obj, "tail-$idx") }
        } else {
            emptyList()
        }
        // Trimmed texts of user turns in non-local blocks, used below to spot local turns the
        // server has echoed.
        val serverUserTexts = blockOrder
            .filter { !it.startsWith("local-") }
            .flatMap { id ->
                blockItems[id].orEmpty().mapNotNull { item ->
                    (item as? StreamItem.UserTurn)?.text?.trim()
                }
            }
            .toHashSet()
        // Tail user turns also count as echoes, so a local turn whose text appears in the live
        // tail is hidden.
        tail.forEach { item ->
            (item as? StreamItem.UserTurn)?.text?.trim()?.let(serverUserTexts::add)
        }
        val queuedIds = queue.map { it.id }.toHashSet()
        val queuedTexts = queue.map { it.text.trim() }.toHashSet()
        return buildList {
            blockOrder.forEach { id ->
                blockItems[id].orEmpty()
                    .filterNot { item -> item.isShownInQueueTray(queuedIds, queuedTexts) }
                    // Local user turns already echoed by the server are hidden unless they failed.
                    .filter { item ->
                        !id.startsWith("local-") ||
                            item !is StreamItem.UserTurn ||
                            item.pendingState == "failed" ||
                            item.text.trim() !in serverUserTexts
                    }
                    .forEach(::add)
            }
            // The tail always follows every block and passes only the queue filter, not the
            // local-echo filter.
            tail
                .filterNot { item -> item.isShownInQueueTray(queuedIds, queuedTexts) }
                .forEach(::add)
        }
    }

    private fun StreamItem.isShownInQueueTray(
        queuedIds: Set<String>,
        queuedTexts: Set<String>,
    ): Boolean {
        // With an empty queue nothing is treated as shown in the tray.
        if (queuedIds.isEmpty()) return false
        val user = this as? StreamItem.UserTurn ?: return false
        if (user.expired == true || user.pendingState == "failed") return false
        // Only items still pending can match; delivered, expired or failed turns stay in the
        // stream.
        val activeLocalItem = user.delivered == false || user.pendingState == "queued" || user.pendingState == "sending"
        if (!activeLocalItem) return false
        val text = user.text.trim()
        // For example, item id "you-w:q1" matches queued id "q1" after the prefix is removed.
        return user.id in queuedIds ||
            user.id.removePrefix("you-w:") in queuedIds ||
            (text.isNotEmpty() && text in queuedTexts)
    }
}
