package ai.belnenix.app.ui

import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.SessionRow
import ai.belnenix.core.store.SessionStreamState
import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One timeline item cell: an optional time divider above the item's block.
 *
 * An item whose timestamp row is `null` continues the minute of its predecessor; consecutive user
 * turns in chat-bubble mode dock to each other unless a time divider separates them. The top gap
 * comes from `streamItemTopGap`, and `timelineStamps` is index-aligned with `items`.
 */
internal class SessionItemContent(
    private val items: List<StreamItem>,
    private val timelineStamps: List<String?>,
    private val neighbourItems: List<StreamItem>,
    private val conversational: Boolean,
    private val chatBubbles: Boolean,
    private val lastUserIndex: Int,
    private val streamState: SessionStreamState?,
    private val refillDraft: (String) -> Unit,
    private val sessionId: String,
    private val store: HomeStore,
    private val coroutineScope: CoroutineScope,
    private val row: SessionRow?,
    private val onExpandArtifact: (StreamItem.InteractiveArtifact) -> Unit,
    private val onRemoteFileOpened: (HomeStore.RemoteFileOpened) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val timelineStamp = timelineStamps.getOrNull(index)
        // The neighbours come from `neighbourItems`, not `items`. At either end of the list
        // `getOrNull` yields `null`, so the first and last items never dock past the edge.
        val previous = neighbourItems.getOrNull(index - 1)
        val next = neighbourItems.getOrNull(index + 1)
        // A stamp on the following index means that item opens a new minute. A missing index
        // counts as no new minute.
        val nextBeginsMinute = timelineStamps.getOrNull(index + 1) != null
        val startsNewMinute = timelineStamp != null
        val gap = streamItemTopGap(previous, item, startsNewMinute, conversational, chatBubbles)
        val docked = chatBubbles && !startsNewMinute && item is StreamItem.UserTurn &&
            previous is StreamItem.UserTurn
        // `dockedBelow` mirrors `docked`: a turn followed by a new minute's time divider does not
        // dock to the neighbour below.
        val dockedBelow = chatBubbles && !nextBeginsMinute && item is StreamItem.UserTurn &&
            next is StreamItem.UserTurn
        // Only the user's own turns carry a delivery receipt — an assistant block is not "sent".
        val turn = item as? StreamItem.UserTurn
        val receiptTail = index == lastUserIndex
        // The first matching branch wins, so the order ranks the states: expired, then failed,
        // then sending, then queued.
        val receiptText = when {
            turn == null -> null
            turn.expired == true -> localizedText("Returned \u00b7 tap to refill", "\u6ca1\u9001\u5230\uff0c\u70b9\u6309\u653e\u56de\u8f93\u5165\u6846")
            turn.pendingState == "failed" -> localizedText("Couldn\u2019t send", "\u6ca1\u9001\u51fa\u53bb")
            turn.pendingState == "sending" -> localizedText("Sending\u2026", "\u53d1\u9001\u4e2d\u2026")
            // `delivered == false` is compared explicitly, so a `null` value does not read as
            // queued.
            turn.delivered == false || turn.pendingState == "queued" -> localizedText("Queued", "\u5728\u6392\u961f")
            // The last user turn still reads as queued while the stream state reports a say stage.
            receiptTail && streamState?.sayStage != null -> localizedText("Queued", "\u5728\u6392\u961f")
            // "Delivered" shows only on the last user turn, and only outside conversational mode.
            receiptTail && !conversational -> localizedText("Delivered", "\u5df2\u9001\u8fbe")
            else -> null
        }
        // Tapping the receipt of a returned or failed turn puts it back into the draft.
        val receiptAction = if (turn != null && (turn.expired == true || turn.pendingState == "failed")) {
            // Keyed on `item`, so a different turn gets a fresh refill lambda.
            remember(refillDraft, item) { { refillDraft(sessionItemReturnedTurnPrompt(item)) } }
        } else {
            null
        }
        // Opens the artifact on the screen's full-screen canvas.
        val onOpenArtifact = remember(onExpandArtifact) {
            { artifact: StreamItem.InteractiveArtifact -> onExpandArtifact(artifact) }
        }
        // Loads a remote file of this session and opens it in the file viewer.
        val onOpenRemoteFile = remember(coroutineScope, store, sessionId, row) {
            { path: String ->
                coroutineScope.launch {
                    // The viewer opens only once the request has loaded. The lambda itself returns
                    // before that.
                    store.remoteFileViewerRequest(sessionId, row, path)?.let(onRemoteFileOpened)
                }
                // Returns `Unit` rather than the launched `Job`, which matches the `(String) ->
                // Unit` shape.
                Unit
            }
        }
        // Puts the given text back into this session's composer draft.
        val onDraftRefill = remember(store, sessionId) {
            { text: String -> store.refillComposerRestoredDraft(sessionId, text) }
        }
        Column(
            // The top gap is applied as padding rather than a spacer.
            modifier = Modifier.fillMaxWidth().padding(top = gap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first item of a minute carries the time divider.
            timelineStamp?.let { StreamTimeDivider(it) }
            StreamItemBlock(
                item, sessionId, store,
                receipt = receiptText, onReceiptClick = receiptAction,
                conversational = conversational,
                bubbles = chatBubbles, groupedWithPrevious = docked, groupedWithNext = dockedBelow,
                onOpenArtifact = onOpenArtifact,
                onLinkClick = onOpenRemoteFile,
                onSandboxMessage = onDraftRefill,
            )
        }
    }
}

/** The text of a returned or failed user turn, which goes back into the composer. */
private fun sessionItemReturnedTurnPrompt(item: StreamItem): String = (item as? StreamItem.UserTurn)?.text ?: ""
