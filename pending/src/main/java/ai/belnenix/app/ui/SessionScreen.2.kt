/*
 * Helpers behind the session screen read and write Compose MutableState flags for menus and
 * sheets, build the top-tray menu of session actions, fill a lazy list with stream rows followed
 * by inline cards, send queue and message actions to HomeStore, and format message timestamps. The
 * action helpers share one pattern: they clear the error state, call the store, and let the
 * store's failure callback write its message back into that same state for the screen to show.
 * Menu actions only flip state flags such as rename or turns-sheet open, and the screen reacts to
 * those flags. The time helpers turn ISO-8601 strings into epoch millis and then into relative
 * labels.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.TrayAction
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.ModelSelection
import ai.belnenix.core.store.SessionRow
import ai.belnenix.core.store.SessionStreamState
import ai.belnenix.core.store.StreamItem
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These are thin accessors over MutableState. A write through them recomposes any composable that
 * reads the same state.
 */
private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isTurnsSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTurnsSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isRenameOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setRenameOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readRenameText(state: MutableState<String>): String = state.value

private fun readOpenArtifact(state: MutableState<StreamItem.InteractiveArtifact?>): StreamItem.InteractiveArtifact? =
    state.value

private fun readOpenedRemoteFile(state: MutableState<HomeStore.RemoteFileOpened?>): HomeStore.RemoteFileOpened? =
    state.value

private fun isExtraPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setExtraPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readSayMode(state: MutableState<String>): String = state.value

private fun readInputText(state: MutableState<String>): String = state.value

private fun readSayError(state: MutableState<String?>): String? = state.value

/** Closes the header menu and shows the row's actions in the top tray. */
private fun buildRowMenu(
    controller: OverlayController,
    menuOpen: MutableState<Boolean>,
    row: SessionRow?,
    turns: List<StreamItem>,
    onRemoteDesktop: (() -> Unit)?,
    store: HomeStore,
    renameText: MutableState<String>,
    renameOpen: MutableState<Boolean>,
    turnsOpen: MutableState<Boolean>,
    context: Context,
    briefItems: List<StreamItem>,
) {
    // The header menu is closed first so it does not stay open under the tray.
    setMenuOpen(menuOpen, false)
    // List order is tray order. Row actions (auto-allow, pin, rename) come only when a row exists,
    // then the turns entry only when there are turns, then copy brief always, then remote desktop
    // only when a handler is given. With a null row the tray holds at most the last three.
    val actions = buildList {
        if (row != null) {
            // Remote web sessions have no auto-allow toggle.
            if (row.web == null) {
                val autoAllowTitle = if (row.autoAllow) {
                    localizedText("Turn off Auto-Allow All", "关闭完全放行")
                } else {
                    localizedText("Auto-Allow All", "完全放行")
                }
                add(TrayAction(autoAllowTitle, glyph = BelnenixGlyph.CHECK, onClick = { store.toggleAutoAllowSession(row) }))
            }
            val pinTitle = if (row.pinned) {
                localizedText("Unpin", "取消置顶")
            } else {
                localizedText("Pin this chat", "置顶这条对话")
            }
            add(TrayAction(pinTitle, glyph = BelnenixGlyph.PIN, onClick = { store.togglePinSession(row) }))
            // The rename text is seeded with the current title before the dialog flag is set, so
            // the dialog opens on the existing name.
            add(
                TrayAction(
                    localizedText("Rename chat", "重命名标题"),
                    glyph = BelnenixGlyph.DOCK_SPARKLE,
                    onClick = {
                        setRenameText(renameText, row.displayTitle())
                        setRenameOpen(renameOpen, true)
                    },
                )
            )
        }
        // The title carries the count. For example, 12 turns gives "Conversation turns (12)".
        if (turns.isNotEmpty()) {
            add(
                TrayAction(
                    localizedText("Conversation turns (${turns.size})", "对话轮尺 (${turns.size} 轮)"),
                    glyph = BelnenixGlyph.SEARCH,
                    onClick = { setTurnsSheetOpen(turnsOpen, true) },
                )
            )
        }
        // Copying uses briefItems, not turns, so the brief and the turn count can come from
        // different lists.
        add(
            TrayAction(
                localizedText("Copy brief", "复制本条简报"),
                glyph = BelnenixGlyph.COPY,
                onClick = { copyBriefToClipboard(context, row, briefItems) },
            )
        )
        if (onRemoteDesktop != null) {
            add(TrayAction(localizedText("View remote desktop", "查看电脑桌面"), glyph = BelnenixGlyph.DESKTOP, onClick = onRemoteDesktop))
        }
    }
    controller.showTopMenu(actions)
}

private fun copyBriefToClipboard(
    context: Context,
    row: SessionRow?,
    turns: List<StreamItem>,
) {
    val sb = StringBuilder()
    // The heading uses the row's title, or a fixed fallback when the row is null.
    sb.appendLine(
        localizedText(
            "# ${row?.displayTitle() ?: "Chat brief"}",
            "# ${row?.displayTitle() ?: "对话简报"}"
        )
    )
    // This takes the last six items of any kind. Items other than user turns and assistant prose
    // count toward the six but are skipped, so the brief can hold fewer entries. For example, if
    // the last six include two other items, only four blocks are written.
    val recent = turns.takeLast(6)
    for (item in recent) {
        when (item) {
            is StreamItem.UserTurn -> sb.appendLine("\n> ${item.text}")
            is StreamItem.AssistantProse -> sb.appendLine("\n${item.markdown}")
            else -> {}
        }
    }
    val text = sb.toString()
    // If the service is not a ClipboardManager, the safe cast gives null and the copy is skipped
    // without any error.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboard?.setPrimaryClip(ClipData.newPlainText("session-brief", text))
}

private fun LazyListScope.populateStreamList(
    stream: List<StreamItem>,
    inlineCards: List<CardView>,
    renderTurns: List<StreamItem>,
    isReview: Boolean,
    isBranch: Boolean,
    mirrorDepth: Int,
    streamState: SessionStreamState,
    sayError: MutableState<String?>,
    speakingItemId: String?,
    store: HomeStore,
    scope: CoroutineScope,
    currentTip: SessionRow?,
    showPtySheet: MutableState<Boolean>,
    activeTerminalId: MutableState<String?>,
    palette: BelnenixPalette,
    activity: FragmentActivity?,
    onShowPty: (String) -> Unit,
) {
    // Stream items come first, then inline cards, in one list. Keys must be unique across both
    // groups, so item ids must not repeat within the stream.
    itemsIndexed(
        stream,
        key = { _, item -> item.id },
    ) { _, item ->
        StreamRow(
            item = item,
            isMirror = isReview || isBranch,
            mirrorDepth = mirrorDepth,
            streamState = streamState,
            sayError = sayError,
            speakingItemId = speakingItemId,
            store = store,
            scope = scope,
            currentTip = currentTip,
            reviewItems = renderTurns,
            onShowPty = { terminalId ->
                activeTerminalId.value = terminalId
                showPtySheet.value = true
            },
        )
    }
    // Card keys get a prefix so a card id equal to a stream item id does not collide. Stream rows
    // open the PTY sheet by setting the two states, while cards call onShowPty instead.
    itemsIndexed(
        inlineCards,
        key = { _, card -> "inline-card-${card.id}" },
    ) { _, card ->
        SessionTrayCard(
            card = card,
            activeSession = stream,
            palette = palette,
            store = store,
            activity = activity,
            onShowPty = onShowPty,
        )
    }
}

/** Moves a queued item to the front of the queue. */
private fun promoteItem(store: HomeStore, sid: String, err: MutableState<String?>, itemId: String) {
    // Clearing first drops any stale error, so only this operation's failure is shown.
    err.value = null
    store.queueOp(sid, "promote", itemId, onErr = { err.value = it })
}

/** Interrupts the current turn and sends the queued item right away. */
private fun interruptAndSendItem(store: HomeStore, sid: String, err: MutableState<String?>, itemId: String) {
    err.value = null
    store.queueOp(sid, "interrupt_and_send", itemId, onErr = { err.value = it })
}

/** Recalls a queued item; on success its text goes back into the input field. */
private fun recallItem(
    store: HomeStore,
    sid: String,
    err: MutableState<String?>,
    input: MutableState<String>,
    itemId: String,
) {
    err.value = null
    // On success the returned body replaces the input text, so the user can edit and resend it.
    store.queueOp(
        sid,
        "recall",
        itemId,
        onOk = { body -> setInputText(input, body) },
        onErr = { err.value = it },
    )
}

private fun dropItem(store: HomeStore, sid: String, err: MutableState<String?>, itemId: String) {
    err.value = null
    store.queueOp(sid, "drop", itemId, onErr = { err.value = it })
}

private fun resumeSession(
    store: HomeStore,
    sid: String,
    err: MutableState<String?>,
) {
    err.value = null
    // Resume and clear act on the whole session, so no item id is passed.
    store.queueOp(sid, "resume", onErr = { err.value = it })
}

private fun clearSession(
    store: HomeStore,
    sid: String,
    err: MutableState<String?>,
) {
    err.value = null
    store.queueOp(sid, "clear", onErr = { err.value = it })
}

/**
 * Sends a message. While the session is running, a say mode other than "auto" is sent along;
 * a one-shot "interrupt_and_say" falls back to "auto" afterwards.
 */
private fun sendSay(
    row: SessionRow?,
    store: HomeStore,
    sid: String,
    scope: CoroutineScope,
    err: MutableState<String?>,
    sayMode: MutableState<String>,
    stream: List<StreamItem>,
    streamListState: LazyListState,
    body: String,
    model: ModelSelection,
    ctxIds: List<String>,
    imgs: List<String>,
) {
    err.value = null
    // The mode is sent only while the row is running and the chosen mode is not "auto". For
    // example, a running row with "interrupt_and_say" sends that mode, while an idle row sends
    // null whatever the choice.
    val mode = if (row?.isRunning == true && readSayMode(sayMode) != "auto") readSayMode(sayMode) else null
    store.sendSay(sid, body, model, ctxIds, imgs = imgs, mode = mode, onErr = { err.value = it })
    // The reset runs after the send call has taken the mode, so the interrupt applies to this one
    // message only.
    if (readSayMode(sayMode) == "interrupt_and_say") setSayMode(sayMode, "auto")
    // animateScrollToItem suspends, so it runs in the scope. It targets the last index of the list
    // passed in and is skipped for an empty list, where lastIndex is -1.
    scope.launch {
        if (stream.isNotEmpty()) streamListState.animateScrollToItem(stream.lastIndex)
    }
}

private fun interruptSession(
    store: HomeStore,
    sid: String,
    err: MutableState<String?>,
) {
    err.value = null
    // Only the error state is cleared here. No failure callback is passed, so a failed interrupt
    // writes nothing into err.
    store.interruptSession(sid)
}

/** Parses an ISO-8601 instant to epoch millis; blank or invalid input gives null. */
private fun parseIsoInstantMs(raw: String?): Long? {
    // Null, empty or whitespace-only input returns null before any parsing.
    if (raw.isNullOrBlank()) return null
    // A parse failure is caught by runCatching and becomes null rather than an exception.
    return runCatching {
        Instant.parse(raw.trim()).toEpochMilli()
    }.getOrNull()
}

/**
 * This gives zero-padded 24-hour time. For example, 9:05 gives "09:05".
 */
private fun formatClockHm(zdt: ZonedDateTime): String =
    "%02d:%02d".format(zdt.hour, zdt.minute)

/** Formats a timestamp relative to now: today, yesterday, weekday within the week, then date. */
private fun formatCrossDayClock(ms: Long, nowMs: Long): String {
    // Both instants use the device's default zone, so "today" and "yesterday" follow local
    // calendar days, not 24-hour spans.
    val tz = ZoneId.systemDefault()
    val msgDt = Instant.ofEpochMilli(ms).atZone(tz)
    val nowDt = Instant.ofEpochMilli(nowMs).atZone(tz)
    val msgHM = formatClockHm(msgDt)
    val msgDate = msgDt.toLocalDate()
    val nowDate = nowDt.toLocalDate()

    if (msgDate == nowDate) return localizedText("Today $msgHM", "今天 $msgHM")
    if (msgDate == nowDate.minusDays(1)) return localizedText("Yesterday $msgHM", "昨天 $msgHM")

    // The weekday form applies only within the same calendar year and 2 to 6 days back. A message
    // four days back at 9:05 shows its weekday, month/day and 09:05. A message from late last year
    // falls to the full-year form even if it is only three days back. Future dates give a negative
    // difference and fall through.
    if (msgDate.year == nowDate.year) {
        val daysDiff = ChronoUnit.DAYS.between(msgDate, nowDate)
        if (daysDiff in 2..6) {
            val week = when (msgDt.dayOfWeek) {
                DayOfWeek.MONDAY -> localizedText("Mon", "周一")
                DayOfWeek.TUESDAY -> localizedText("Tue", "周二")
                DayOfWeek.WEDNESDAY -> localizedText("Wed", "周三")
                DayOfWeek.THURSDAY -> localizedText("Thu", "周四")
                DayOfWeek.FRIDAY -> localizedText("Fri", "周五")
                DayOfWeek.SATURDAY -> localizedText("Sat", "周六")
                DayOfWeek.SUNDAY -> localizedText("Sun", "周日")
            }
            return localizedText(
                "$week ${msgDate.monthValue}/${msgDate.dayOfMonth} $msgHM",
                "${msgDate.monthValue}月${msgDate.dayOfMonth}日 $week $msgHM"
            )
        }
    }

    // Same-year messages a week or more old show month and day with the time.
    if (msgDate.year == nowDate.year) {
        return localizedText(
            "${msgDate.monthValue}/${msgDate.dayOfMonth} $msgHM",
            "${msgDate.monthValue}月${msgDate.dayOfMonth}日 $msgHM"
        )
    }
    // A different year always gets the full year-month-day form, with no zero padding on month or
    // day.
    return localizedText(
        "${msgDate.year}-${msgDate.monthValue}-${msgDate.dayOfMonth} $msgHM",
        "${msgDate.year}年${msgDate.monthValue}月${msgDate.dayOfMonth}日 $msgHM"
    )
}
