/*
 * Renders one chat session as a stack of layers: a header with the title and a menu, an optional
 * details panel, and a lazily built timeline. Over these it draws an empty-chat greeting, a turn
 * rail, a jump-to-bottom pill and the bottom composer area. Each recomposition reads the session's
 * row, stream state and cards from HomeStore by sessionId, and the merged message list is cached
 * against the stream value. Local flags and nullable holders (details, outline, rename, artifact,
 * file) open panels and bottom sheets, which are emitted after the main Box so they compose above
 * it. Sending, queue actions and interrupts go through helper calls that report failures into
 * sayStatus, which feeds the error banner; deliveryMode, draftPrefill and sayStatus are keyed on
 * sessionId so switching sessions starts them fresh.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.AgentTile
import ai.belnenix.core.design.BotAvatar
import ai.belnenix.core.design.GlassCircleButton
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixCodePaper
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.SessionRow
import ai.belnenix.core.store.SessionStreamState
import ai.belnenix.core.store.StreamItem
import ai.belnenix.core.store.TurnOutlineItem
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.TrayAction
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.ModelSelection
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.Dp
import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.store.vendorDisplayName
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.State
import ai.belnenix.core.store.QueuedMessageItem

/**
 * When the store has no row for sessionId, the header falls back to a localized "Chat" title, and
 * row-driven controls stay off because their checks compare against true rather than testing for
 * null.
 */
@Composable
fun SessionScreen(
    store: HomeStore,
    overlay: OverlayController,
    sessionId: String,
    activity: FragmentActivity,
    showBack: Boolean,
    onBack: () -> Unit,
    onAction: (() -> Unit)? = null,
    onError: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    val context = LocalContext.current
    // The host view is used only for CLOCK_TICK haptics on the turn rail, the jump pill and the
    // outline rows.
    val view = LocalView.current
    // One list state is shared by the auto-scroll effect, isNearBottom, the jump pill and the
    // outline jump, so all of them see the same scroll position.
    val listState = rememberLazyListState()
    // This scope launches scroll calls from click handlers, and it is also handed to
    // sessionTimeline and send.
    val scope = rememberCoroutineScope()

    // Looked up again on every recomposition; null when no row matches, and the later "== true"
    // checks then treat the session as not running and not interruptible.
    val row: SessionRow? = store.rows.firstOrNull { it.id == sessionId }
    val stream: SessionStreamState? = store.streams[sessionId]
    // Keyed on the stream value, so mergedItems() reruns only when store.streams yields a value
    // not equal to the previous one, not on unrelated recompositions such as toggling a sheet.
    val messages: List<StreamItem> = remember(stream) { stream?.mergedItems() ?: emptyList() }
    // Cards are filtered fresh on every recomposition; they feed the timeline and also block the
    // empty-chat greeting.
    val sessionCards = store.cards.filter { it.sessionId == sessionId }
    // With no stream the outline is empty, which hides both the turn rail (it needs at least two
    // entries) and any outline rows.
    val outline: List<TurnOutlineItem> = stream?.outline ?: emptyList()
    var showDetails by remember { mutableStateOf(false) }
    var showOutline by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    // Reseeded from displayTitle() whenever row.title changes; the menu's onRename callback also
    // overwrites it just before opening the sheet.
    var renameTitle by remember(row?.title) { mutableStateOf(row?.displayTitle() ?: "") }
    // A non-null value opens the canvas bottom sheet at the end of this function; setting it back
    // to null closes it.
    var expandedArtifact by remember { mutableStateOf<StreamItem.InteractiveArtifact?>(null) }
    var expandedFile by remember { mutableStateOf<HomeStore.RemoteFileOpened?>(null) }
    // Driven by ComposerShell through onExpandedChange; while true, the turn rail and the jump
    // pill are hidden.
    var isComposing by remember { mutableStateOf(false) }
    // The code compares this against "auto", "queue" and "interrupt_and_say"; it is passed to
    // ComposerShell and send and reset by the effect below.
    var deliveryMode by remember(sessionId) { mutableStateOf("auto") }
    // Filled by the timeline's onPrefill and by a queue "edit" reply, then cleared once
    // ComposerShell calls onDraftRefillConsumed.
    var draftPrefill by remember(sessionId) { mutableStateOf<String?>(null) }
    // Holds failure text from send, queue actions and interrupts; it outranks the stream's
    // interruptError in the banner and is cleared by tapping the banner.
    var sayStatus by remember(sessionId) { mutableStateOf<String?>(null) }
    // A draft the store keeps for this session (a returned turn, a canvas message) goes to the
    // composer once and leaves the store.
    val restoredDraft = store.restoredDrafts[sessionId]
    LaunchedEffect(sessionId, restoredDraft) {
        if (restoredDraft != null) {
            draftPrefill = restoredDraft
            store.restoredDrafts.remove(sessionId)
        }
    }

    // Leaving RUNNING (turn done / cancelled) drops back to auto so a
    // mistaken "queue" choice can't linger into the next direct send.
    LaunchedEffect(row?.isRunning) {
        // The effect also runs on first composition, and with a missing row isRunning is null, so
        // the mode starts at or returns to auto in both cases.
        if (row?.isRunning != true) deliveryMode = "auto"
    }

    // Mid-reply only auto-scroll when user is near the tail.
    val isNearBottom by remember {
        // derivedStateOf notifies readers only when the boolean flips, not on every scroll frame.
        // For example, with 20 items a last visible index of 18 gives 18 >= 18, so near; 17 is
        // not. A list with 0 or 1 items always counts as near.
        derivedStateOf {
            val li = listState.layoutInfo
            val total = li.totalItemsCount
            if (total <= 1) {
                true
            } else {
                // With nothing visible the index falls back to 0.
                val lastVisible = li.visibleItemsInfo.lastOrNull()?.index ?: 0
                lastVisible >= total - 2
            }
        }
    }

    // Stick to the bottom while a turn runs. Keyed on tailRev so deltas scroll too.
    LaunchedEffect(messages.size, stream?.tailRev) {
        // isNearBottom is read when the effect starts, so a user who has scrolled up is not pulled
        // down by new deltas; an empty list has no index to scroll to.
        if (!isNearBottom || messages.isEmpty()) return@LaunchedEffect
        if (row?.isRunning != true) return@LaunchedEffect
        // Jumps without animation, using the last message's position as the list index.
        listState.scrollToItem(messages.lastIndex)
    }

    // Gives -1 when the session has no user turn yet; it is passed to the timeline as
    // lastUserIndex.
    val lastUserMessageIndex = remember(messages) {
        messages.indexOfLast { it is StreamItem.UserTurn }
    }

    // False when the row is missing, which also makes isMainResidentThread false.
    val isResidentTile = row?.isResidentPartner == true
    // Main thread of a non-Belnenix resident (not a model or sub session).
    val isMainResidentThread = isResidentTile &&
        row?.vendor != "belnenix" &&
        !sessionId.startsWith("rv-m-") &&
        !sessionId.contains(":sub:")

    // Recomputed only when the message list or the resident flag changes, not on every delta-free
    // recomposition.
    val timelineStamps = remember(messages, isResidentTile) {
        computeTimelineStamps(messages, isResidentTile)
    }

    // Children later in this Box draw on top: the column first, then the greeting, rail, pill and
    // composer area over the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.chatCanvas)
            .navigationBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header places the back button at the start, the title pill in the centre and the
            // menu at the end. The title's 52dp inset is the 36dp button plus a 16dp gap, so long
            // titles never run under the buttons.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(p.chatCanvas)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Without showBack the start slot stays empty, but the title keeps its symmetric
                // inset.
                if (showBack) {
                    GlassCircleButton(
                        glyph = BelnenixGlyph.CHEVRON_LEFT,
                        onClick = onBack,
                        modifier = Modifier.align(Alignment.CenterStart),
                        size = 36.dp,
                    )
                }
                // Soul-style residents show their bot avatar instead of the vendor tile.
                val showsBotAvatar = isResidentTile &&
                    (row?.vendor == "grokbot" || row?.id?.startsWith("rv-soul-") == true)
                // Tapping the title pill toggles the details panel; indication is null, so no
                // ripple is drawn.
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 52.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { showDetails = !showDetails }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (row != null && isResidentTile) {
                        if (showsBotAvatar) {
                            // When the row has no bot data, primary falls back to true and shape
                            // to "blob"; the row's running flag is passed through to the avatar.
                            BotAvatar(
                                row.bot?.primary ?: true,
                                row.bot?.shape ?: "blob",
                                row.bot?.color ?: "",
                                row.isRunning,
                                20.dp,
                                p.chatCanvas,
                            )
                        } else {
                            // Residents that don't use a bot avatar show their vendor tile
                            // instead.
                            AgentTile(row.vendor, size = 20.dp)
                        }
                    }
                    // The green running dot is skipped when a bot avatar is shown, since the
                    // avatar already receives isRunning.
                    if (row != null && row.isRunning && !showsBotAvatar) {
                        Box(
                            modifier = Modifier
                                .size(6.5.dp)
                                .clip(CircleShape)
                                .background(p.green),
                        )
                    }
                    // weight(1f, fill = false) lets a long title shrink and ellipsize while a
                    // short one takes only its own width, keeping the chevron next to the text.
                    BasicText(
                        text = row?.displayTitle() ?: localizedText("Chat", "对话"),
                        modifier = Modifier.weight(1f, fill = false),
                        style = BelnenixTheme.t.bodyStrong.copy(color = p.text),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    BelnenixIcon(
                        glyph = BelnenixGlyph.CHEVRON_DOWN,
                        tint = p.muted,
                        size = 11.dp,
                    )
                }
                // The menu gets the current row, outline and messages. onRename seeds renameTitle
                // before opening the rename sheet, and onCloseDetails collapses the details panel.
                GlassCircleButton(
                    glyph = BelnenixGlyph.ELLIPSIS,
                    onClick = {
                        showSessionMenu(
                            overlay = overlay,
                            onCloseDetails = { showDetails = false },
                            row = row,
                            outline = outline,
                            onAction = onAction,
                            store = store,
                            onRename = { title ->
                                renameTitle = title
                                showRename = true
                            },
                            onShowOutline = { showOutline = true },
                            context = context,
                            items = messages,
                        )
                    },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    size = 36.dp,
                )
            }
            // The panel needs both the toggle and a row; the inner null check gives
            // SessionDetailsPanel the non-null row it takes.
            AnimatedVisibility(
                visible = showDetails && row != null,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                if (row != null) {
                    SessionDetailsPanel(row, p)
                }
            }
            // weight(1f) gives the list all height left under the header. The 116dp bottom padding
            // lets the last item scroll above the composer overlay, and the 30dp end padding keeps
            // content clear of the turn rail.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 30.dp, bottom = 116.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Items are emitted into this LazyColumn. Prefill, canvas and remote-file
                // callbacks write back into this screen's state, so a timeline tap can fill the
                // composer or open a sheet.
                sessionTimeline(
                    items = messages,
                    cards = sessionCards,
                    stamps = timelineStamps,
                    isResidentTile = isResidentTile,
                    isMainResidentThread = isMainResidentThread,
                    lastUserIndex = lastUserMessageIndex,
                    stream = stream,
                    onPrefill = { draftPrefill = it },
                    sessionId = sessionId,
                    store = store,
                    scope = scope,
                    row = row,
                    onExpandArtifact = { expandedArtifact = it },
                    onOpenRemoteFile = { expandedFile = it },
                    p = p,
                    activity = activity,
                    onError = onError,
                )
            }
        }

        // Empty resident chat: avatar and greeting.
        if (messages.isEmpty() && sessionCards.isEmpty() && row?.isRunning != true &&
            sessionId.startsWith("rv-soul-")
        ) {
            // Shown only when there are no messages, no cards, no running turn and the id starts
            // with "rv-soul-". It is centred over the empty list, and the 36dp bottom padding
            // lifts it slightly toward the top.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The large greeting avatar is always drawn as not running, at 46dp.
                BotAvatar(
                    row?.bot?.primary ?: true,
                    row?.bot?.shape ?: "blob",
                    row?.bot?.color ?: "",
                    false,
                    46.dp,
                    p.chatCanvas,
                )
                // "Belnenix" is used when no row exists for this session.
                BasicText(
                    text = row?.displayTitle() ?: "Belnenix",
                    style = BelnenixTheme.t.headline.copy(color = p.secondary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                BasicText(
                    text = localizedText(
                        "Chat anytime to explore ideas, look things up, or hand off ongoing work.",
                        "随时找我聊想法、查资料，或交办需要持续跟进的事。",
                    ),
                    style = BelnenixTheme.t.footnote.copy(color = p.muted, textAlign = TextAlign.Center),
                )
            }
        }

        // A conversation with two or more turns gets a right-edge outline rail
        // (a tick per turn, tap to open the numbered outline). Hidden while composing.
        if (outline.size >= 2 && !isComposing) {
            // The whole rail is one tap target that opens the outline sheet; single ticks are not
            // separately clickable.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        showOutline = true
                    }
                    .padding(horizontal = 5.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // At most 12 ticks are drawn, and the final drawn tick is long and violet. With 3
                // turns, tick 2 is highlighted; with 20 turns, lastIndex 19 is capped to 11, so
                // tick 11 is highlighted although turns 12 to 19 have no tick.
                outline.take(12).forEachIndexed { i, _ ->
                    val last = i == outline.lastIndex.coerceAtMost(11)
                    Box(
                        modifier = Modifier
                            .width(if (last) 12.dp else 7.dp)
                            .height(2.dp)
                            .clip(CircleShape)
                            .background(if (last) p.violet else p.lineStrong),
                    )
                }
            }
        }
        // Return-to-latest pill once a long list is scrolled away from the tail.
        val showJumpAffordance = remember {
            derivedStateOf {
                val li = listState.layoutInfo
                val total = li.totalItemsCount
                val lastVisible = li.visibleItemsInfo.lastOrNull()?.index ?: 0
                total >= 6 && lastVisible < total - 2
            }
        }.value && !isComposing
        AnimatedVisibility(
            visible = showJumpAffordance,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 78.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                modifier = Modifier
                    .belnenixFloating(20.dp)
                    .clickable {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        // Jumps straight to the last message's position without animation, the
                        // same target the auto-scroll effect uses.
                        scope.launch { listState.scrollToItem(messages.lastIndex) }
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                BasicText(
                    localizedText("Jump to bottom", "回到底部"),
                    style = BelnenixTheme.t.captionStrong.copy(color = p.text),
                )
                BelnenixIcon(
                    glyph = BelnenixGlyph.CHEVRON_DOWN,
                    tint = p.violet,
                    size = 11.dp,
                )
            }
        }

        // The gradient is transparent at the top, 92% canvas by 35% of its height and opaque at
        // the bottom, so the timeline fades out behind the banners, queue tray and composer.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.35f to p.chatCanvas.copy(alpha = 0.92f),
                        1f to p.chatCanvas,
                    ),
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An interrupt status alone gives a neutral banner with no close icon.
            val interruptBanner = stream?.interruptStatus
            // Local sayStatus wins over the stream's interruptError when both are set.
            val errorBanner = sayStatus ?: stream?.interruptError
            if (!errorBanner.isNullOrBlank() || !interruptBanner.isNullOrBlank()) {
                // Error styling is chosen whenever the error text is non-blank, even if an
                // interrupt status is also present.
                val isError = !errorBanner.isNullOrBlank()
                // Tapping the banner clears only sayStatus; text coming from the stream's
                // interruptError stays until the stream changes.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isError) p.redSoft else p.well)
                        .border(
                            BelnenixMetrics.hairline,
                            if (isError) p.red.copy(alpha = 0.35f) else p.line,
                            RoundedCornerShape(14.dp),
                        )
                        .clickable { sayStatus = null }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    BasicText(
                        text = errorBanner ?: interruptBanner ?: "",
                        modifier = Modifier.weight(1f),
                        style = BelnenixTheme.t.captionMedium.copy(color = if (isError) p.redText else p.text2),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    if (isError) {
                        BelnenixIcon(
                            BelnenixGlyph.XMARK,
                            tint = p.redText, size = 12.dp,
                        )
                    }
                }
            }
            val queue = stream?.queue ?: emptyList()
            // The queue counts as paused if either the stream or the row reports it, so a stale
            // false in one source can't hide a pause in the other.
            val queuePaused = stream?.queuePaused == true || row?.queuePaused == true
            if (queue.isNotEmpty()) {
                val liveTurnActive = row?.isRunning == true
                val canInterrupt = row?.canInterrupt == true
                // Each tray action becomes a sendQueueAction call with an action string. Failures
                // land in sayStatus, "edit" also routes returned text into draftPrefill, and
                // "toggle_pause" and "clear" pass a null id because they act on the whole queue.
                AndroidQueuedTray(
                    list = queue,
                    paused = queuePaused,
                    canSteer = liveTurnActive,
                    stopAndSend = canInterrupt,
                    onSteer = { id -> sendQueueAction(store, sessionId, "promote", id, onError = { sayStatus = it }) },
                    onRemove = { id -> sendQueueAction(store, sessionId, "delete", id, onError = { sayStatus = it }) },
                    onEdit = { id ->
                        sendQueueAction(
                            store, sessionId, "edit", id,
                            onError = { sayStatus = it },
                            onText = { draftPrefill = it },
                        )
                    },
                    onStopAndSend = { id -> sendQueueAction(store, sessionId, "interrupt_and_send", id, onError = { sayStatus = it }) },
                    onResume = { sendQueueAction(store, sessionId, "toggle_pause", null, onError = { sayStatus = it }) },
                    onClear = { sendQueueAction(store, sessionId, "clear", null, onError = { sayStatus = it }) },
                )
            }
            // A blank or missing sayBlocked gives null; known reasons map to specific messages,
            // and any other non-blank value gets the generic "unavailable" text.
            val sayBlockedText: String? = row?.sayBlocked?.takeIf { it.isNotBlank() }?.let { reason ->
                when (reason) {
                    "read_only" -> localizedText(
                        "This session is read-only",
                        "当前会话为只读状态",
                    )
                    "peer_busy" -> localizedText(
                        "Another tool is editing files",
                        "另一个工具正在改文件",
                    )
                    "offline" -> localizedText(
                        "Computer offline",
                        "电脑当前不在线",
                    )
                    else -> localizedText(
                        "Unavailable right now",
                        "当前暂不可发送",
                    )
                }
            }
            // The delivery mode only changes the hint while a turn is running; when idle the plain
            // prompt shows, and the effect above has already reset the mode to auto.
            val placeholder = when {
                row?.isRunning == true && deliveryMode == "queue" ->
                    localizedText(
                        "Add to queue for after this turn…",
                        "写一句排到这一轮结束发…",
                    )
                row?.isRunning == true && deliveryMode == "interrupt_and_say" ->
                    localizedText(
                        "Stop current turn and send this…",
                        "停下当前一轮，马上改发这句…",
                    )
                row?.isRunning == true -> localizedText(
                    "Send a message while this runs…",
                    "插一句交代…",
                )
                else -> localizedText("Send a message…", "说点什么…")
            }
            // Model catalog and selection come from the row's model state, and the context choice
            // is every other row in the store. onSend forwards the current deliveryMode, messages
            // and listState to send, with errors written to sayStatus. onStop is null unless the
            // row allows interrupting.
            ComposerShell(
                placeholder = placeholder,
                isRunning = row?.isRunning == true,
                statusKey = stream?.sayStage,
                modelCatalog = row?.modelState?.catalog,
                modelSelection = row?.modelState?.requested?.selection,
                availableSessionsForContext = store.rows.filter { it.id != sessionId },
                onSend = { text, model, contextIds, images ->
                    send(
                        row, store, sessionId, scope, text, model, contextIds, images,
                        deliveryMode, messages, listState,
                    ) { sayStatus = it }
                    if (deliveryMode == "interrupt_and_say") deliveryMode = "auto"
                },
                onStop = if (row?.canInterrupt == true) {
                    { interruptTurn(store, sessionId) { sayStatus = it } }
                } else {
                    null
                },
                canInterrupt = row?.canInterrupt == true,
                sayBlockedMessage = sayBlockedText,
                deliveryMode = deliveryMode,
                onDeliveryModeChange = { deliveryMode = it },
                externalDraftRefill = draftPrefill,
                onDraftRefillConsumed = { draftPrefill = null },
                onExpandedChange = { isComposing = it },
            )
        }
    }

    // The rename sheet needs a row to exist; Save stays disabled while the title is blank, and a
    // successful tap calls renameSession before closing the sheet.
    if (showRename && row != null) {
        PorcelainBottomSheet(onDismiss = { showRename = false }) {
            BasicText(
                localizedText("Rename this chat", "重命名这条对话"),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .belnenixCardWell()
                    .padding(13.dp),
            ) {
                BasicTextField(
                    value = renameTitle,
                    onValueChange = { renameTitle = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = BelnenixTheme.t.body.copy(color = p.text),
                    singleLine = true,
                    cursorBrush = SolidColor(p.violet),
                )
            }
            Spacer(Modifier.height(12.dp))
            BelnenixPrimaryButton(
                text = localizedText("Save title", "保存标题"),
                onClick = {
                    store.renameSession(sessionId, renameTitle)
                    showRename = false
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = renameTitle.isNotBlank(),
            )
        }
    }

    // The header count uses outline.size, so it can exceed the 12 ticks shown on the rail.
    if (showOutline) {
        PorcelainBottomSheet(onDismiss = { showOutline = false }) {
            BasicText(
                localizedText(
                    "Conversation turns (${outline.size})",
                    "对话轮尺 (${outline.size} 轮)",
                ),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .belnenixSurface(BelnenixMetrics.surfaceRadius),
            ) {
                // Every row except the first gets a hairline divider above it, inset 16dp from the
                // start.
                outline.forEachIndexed { idx, item ->
                    if (idx > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp)
                                .height(BelnenixMetrics.hairline)
                                .background(p.line),
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                showOutline = false
                                // The target is worked out when tapped: the idx-th UserTurn in
                                // messages, so outline entry 2 jumps to the third user turn. If
                                // there are fewer user turns than outline entries, getOrNull gives
                                // null and nothing scrolls.
                                scope.launch {
                                    // Jump to the idx-th user turn in the timeline.
                                    val target = messages.indices
                                        .filter { messages[it] is StreamItem.UserTurn }
                                        .getOrNull(idx)
                                    if (target != null) listState.scrollToItem(target)
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        BasicText(
                            localizedText(
                                "Turn ${item.n} · ${item.said}",
                                "第 ${item.n} 轮 · ${item.said}",
                            ),
                            style = BelnenixTheme.t.bodyMedium.copy(color = p.text),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // The summary line appears only when it has non-blank text; the turn line
                        // above always shows item.n and item.said.
                        if (!item.summary.isNullOrBlank()) {
                            BasicText(
                                item.summary ?: "",
                                style = BelnenixTheme.t.caption.copy(color = p.secondary),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
    // The canvas sheet shows the artifact's HTML at a fixed 420dp height. A message from the
    // sandbox closes the sheet and goes straight to store.sendSay, so it skips send, deliveryMode
    // and the sayStatus error path.
    expandedArtifact?.let { artifact ->
        PorcelainBottomSheet(onDismiss = { expandedArtifact = null }) {
            BasicText(
                artifact.title,
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(10.dp))
            ArtifactWebSandbox(
                html = artifact.htmlContent,
                height = 420.dp,
                onSendToSession = { body ->
                    expandedArtifact = null
                    store.sendSay(sessionId, body)
                },
            )
            Spacer(Modifier.height(10.dp))
            BelnenixKeycapButton(
                text = localizedText(
                    "Close canvas",
                    "收起画布",
                ),
                onClick = { expandedArtifact = null },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // The file sheet shows title and path, then the body as rendered markdown when isMarkdown is
    // true, otherwise as plain text.
    expandedFile?.let { opened ->
        PorcelainBottomSheet(onDismiss = { expandedFile = null }) {
            BasicText(
                text = opened.title,
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(4.dp))
            BasicText(
                text = opened.path,
                style = BelnenixTheme.t.monoMicro.copy(color = p.muted),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(10.dp))
            if (opened.isMarkdown) {
                // Markdown rendering gets the session id, the file's images and the store along
                // with the text.
                BelnenixMarkdownView(
                    markdown = opened.text,
                    sessionId = sessionId,
                    images = opened.images,
                    store = store,
                )
            } else {
                // Inside horizontalScroll the text has unbounded width, so long lines scroll
                // sideways instead of wrapping; SelectionContainer lets the user select and copy
                // the text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .belnenixCodePaper(BelnenixMetrics.paperRadius)
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp),
                ) {
                    SelectionContainer {
                        BasicText(
                            text = opened.text,
                            style = BelnenixTheme.t.body.copy(color = p.text),
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            BelnenixKeycapButton(
                text = localizedText(
                    "Close document",
                    "关闭文档",
                ),
                onClick = { expandedFile = null },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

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

/** Closes the details panel and shows the row's actions in the top tray. */
private fun showSessionMenu(
    overlay: OverlayController,
    onCloseDetails: () -> Unit,
    row: SessionRow?,
    outline: List<TurnOutlineItem>,
    onAction: (() -> Unit)?,
    store: HomeStore,
    onRename: (String) -> Unit,
    onShowOutline: () -> Unit,
    context: Context,
    items: List<StreamItem>,
) {
    // The details panel is closed first so it does not stay open under the tray.
    onCloseDetails()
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
                    onClick = { onRename(row.displayTitle()) },
                )
            )
        }
        // The title carries the count. For example, 12 turns gives "Conversation turns (12)".
        if (outline.isNotEmpty()) {
            add(
                TrayAction(
                    localizedText("Conversation turns (${outline.size})", "对话轮尺 (${outline.size} 轮)"),
                    glyph = BelnenixGlyph.SEARCH,
                    onClick = onShowOutline,
                )
            )
        }
        // Copying uses the stream items, not the outline, so the brief and the turn count come
        // from different lists.
        add(
            TrayAction(
                localizedText("Copy brief", "复制本条简报"),
                glyph = BelnenixGlyph.COPY,
                onClick = { copyBriefToClipboard(context, row, items) },
            )
        )
        if (onAction != null) {
            add(TrayAction(localizedText("View remote desktop", "查看电脑桌面"), glyph = BelnenixGlyph.DESKTOP, onClick = onAction))
        }
    }
    overlay.showTopMenu(actions)
}

private fun copyBriefToClipboard(
    context: Context,
    row: SessionRow?,
    items: List<StreamItem>,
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
    val recent = items.takeLast(6)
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

/**
 * Emits the timeline into a lazy list: one [SessionItemContent] cell per stream item, then one
 * [SessionCardItemContent] cell per pending card of the session.
 */
internal fun LazyListScope.sessionTimeline(
    items: List<StreamItem>,
    cards: List<CardView>,
    stamps: List<String?>,
    isResidentTile: Boolean,
    isMainResidentThread: Boolean,
    lastUserIndex: Int,
    stream: SessionStreamState?,
    onPrefill: (String) -> Unit,
    sessionId: String,
    store: HomeStore,
    scope: CoroutineScope,
    row: SessionRow?,
    onExpandArtifact: (StreamItem.InteractiveArtifact) -> Unit,
    onOpenRemoteFile: (HomeStore.RemoteFileOpened) -> Unit,
    p: BelnenixPalette,
    activity: FragmentActivity,
    onError: (String) -> Unit,
) {
    // Stream items come first, then inline cards, in one list. Keys must be unique across both
    // groups, so item ids must not repeat within the stream.
    val itemCell = SessionItemContent(
        items, stamps, items, isResidentTile, isMainResidentThread, lastUserIndex, stream,
        onPrefill, sessionId, store, scope, row, onExpandArtifact, onOpenRemoteFile,
    )
    items(
        count = items.size,
        key = SessionItemKey({ _, item -> item.id }, items)::invoke,
        contentType = SessionItemContentType(items)::invoke,
    ) { index -> itemCell(this, index) }
    // Card keys get a prefix so a card id equal to a stream item id does not collide.
    val cardCell = SessionCardItemContent(cards, items, p, store, activity, onError)
    items(count = cards.size, key = { "inline-card-${cards[it].id}" }) { index -> cardCell(this, index) }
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

private fun setInputText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Sends a queue tray action as the store's queue operation: "delete" drops the item, "edit"
 * recalls it (its text comes back through onText), "toggle_pause" resumes a paused queue and
 * pauses a running one; promote, interrupt_and_send and clear keep their names.
 */
internal fun sendQueueAction(
    store: HomeStore,
    sid: String,
    action: String,
    itemId: String?,
    onError: (String?) -> Unit,
    onText: ((String) -> Unit)? = null,
) {
    val paused = store.streams[sid]?.queuePaused == true || store.rows.firstOrNull { it.id == sid }?.queuePaused == true
    val op = when (action) {
        "delete" -> "drop"
        "edit" -> "recall"
        "toggle_pause" -> if (paused) "resume" else "pause"
        else -> action
    }
    onError(null)
    store.queueOp(sid, op, itemId, onOk = onText, onErr = onError)
}

/**
 * Sends a message with the composer's model, context ids and (mime, Base64) images. While the
 * session is running, a say mode other than "auto" is sent along; the screen drops a one-shot
 * "interrupt_and_say" back to "auto" afterwards.
 */
private fun send(
    row: SessionRow?,
    store: HomeStore,
    sid: String,
    scope: CoroutineScope,
    body: String,
    model: ModelSelection?,
    ctxIds: List<String>,
    images: List<Pair<String, String>>,
    sayMode: String,
    stream: List<StreamItem>,
    streamListState: LazyListState,
    onError: (String?) -> Unit,
) {
    onError(null)
    // The mode is sent only while the row is running and the chosen mode is not "auto". For
    // example, a running row with "interrupt_and_say" sends that mode, while an idle row sends
    // null whatever the choice.
    val mode = if (row?.isRunning == true && sayMode != "auto") sayMode else null
    store.sendSay(sid, body, model, ctxIds, imgs = images, mode = mode, onErr = onError)
    // animateScrollToItem suspends, so it runs in the scope. It targets the last index of the list
    // passed in and is skipped for an empty list, where lastIndex is -1.
    scope.launch {
        if (stream.isNotEmpty()) streamListState.animateScrollToItem(stream.lastIndex)
    }
}

private fun interruptTurn(
    store: HomeStore,
    sid: String,
    onError: (String?) -> Unit,
) {
    onError(null)
    // Only the error state is cleared here. No failure callback is passed, so a failed interrupt
    // reports nothing.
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

/*
 * Builds the time scaffolding of a message stream: per-item divider labels, the vertical gap above
 * each item, whether a text block offers Copy, and the centred divider row. computeTimelineStamps
 * walks the items once in order and returns a list aligned index-for-index with the input. As it
 * goes it carries the previous item's end time, the last time used as a day reference, and whether
 * the previous item was a user turn or work fold. streamItemTopGap takes a hasStamp flag for the
 * item. StreamTimeDivider draws a label and picks its capsule style by matching localized label
 * prefixes.
 */
/** Per-item time label for the stream, or null where no divider is shown. A routine/wake
 *  run's prose header is labelled with its kind, its source (when named) and when it ran;
 *  other items get a cross-day clock when the day changes, or a plain clock after a gap. */
private fun computeTimelineStamps(
    items: List<StreamItem>,
    conversational: Boolean,
    // A pause of five minutes or more between timed items earns a clock label.
    gapMs: Long = 5 * 60_000L,
    nowMs: Long = System.currentTimeMillis(),
): List<String?> {
    if (items.isEmpty()) return emptyList()
    val zone = ZoneId.systemDefault()
    // The output always has one slot per item; a null slot means no divider is drawn above that
    // item.
    val stamps = MutableList<String?>(items.size) { null }
    // End time of the previous timed item (work folds end after their duration).
    var prevEndMs: Long? = null
    // Time of the last item that set the day reference for cross-day labels.
    var lastStampMs: Long? = null
    // Set when the previous item was a user turn or work fold, so a reply that follows within
    // gapMs is kept with it and gets no divider.
    var prevWasUserOrWork = false
    for ((index, item) in items.withIndex()) {
        val isUser = item is StreamItem.UserTurn
        // Only these four kinds carry a timestamp; any other item gets null here and passes the
        // previous end time along unchanged.
        val startMs = when (item) {
            is StreamItem.UserTurn -> parseIsoInstantMs(item.at)
            is StreamItem.AssistantProse -> parseIsoInstantMs(item.at)
            is StreamItem.WorkFold -> parseIsoInstantMs(item.at)
            is StreamItem.SystemEvent -> parseIsoInstantMs(item.at)
            else -> null
        }
        val isWork = item is StreamItem.WorkFold
        var endMs: Long? = if (item is StreamItem.WorkFold) {
            // A work fold ends after its duration, so the next item's gap is measured from when
            // the work finished. For example, a start of 10:00:00 with durationSecs 90 ends at
            // 10:01:30. A null or negative duration counts as zero.
            startMs?.let { it + (item.durationSecs ?: 0L).coerceAtLeast(0L) * 1000L }
        } else {
            startMs
        }
        if (item is StreamItem.AssistantProse &&
            (item.runFromKind == "routine" || item.runFromKind == "wake")
        ) {
            val time = startMs?.let { Instant.ofEpochMilli(it).atZone(zone) }
            // The day comparison prefers the last stamped time and falls back to the previous
            // item's end when nothing has been stamped yet.
            val refMs = lastStampMs ?: prevEndMs
            val crossDay = if (startMs != null && refMs != null &&
                Instant.ofEpochMilli(refMs).atZone(zone).toLocalDate() !=
                Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate()
            ) {
                formatCrossDayClock(startMs, nowMs)
            } else {
                null
            }
            val clock = crossDay ?: time?.let { formatClockHm(it) }
            // The source is dropped when it is blank or equals the generic label, so the header
            // never repeats that label.
            val source = item.runFromName?.trim()?.takeIf {
                it.isNotEmpty() && it != localizedText("Scheduled task", "例行任务")
            }
            stamps[index] = if (item.runFromKind == "wake") {
                if (clock != null) {
                    localizedText("Continued in background · $clock", "后台续跑 · $clock")
                } else {
                    localizedText("Continued in background", "后台续跑")
                }
            } else {
                buildList {
                    add(localizedText("Scheduled task", "例行任务"))
                    if (source != null) add(source)
                    if (clock != null) add(clock)
                }.joinToString(" · ")
            }
            // A run header becomes the day reference only when none exists yet or when it crossed
            // into a new day.
            if (startMs != null && (lastStampMs == null || crossDay != null)) lastStampMs = startMs
            if (endMs == null) endMs = prevEndMs
            prevWasUserOrWork = false
            prevEndMs = endMs
            continue
        }
        if (startMs != null && !isWork) {
            val refMs = lastStampMs ?: prevEndMs
            // A reply right after the user's turn or a work fold stays with it.
            val continuesRun = !isUser && prevWasUserOrWork && prevEndMs != null &&
                startMs - prevEndMs < gapMs
            // Handles the first timed item. In conversational mode it gets a cross-day clock only
            // if it is not from today. Either way it becomes the day reference when none is set.
            if (prevEndMs == null) {
                if (conversational &&
                    Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate() !=
                    Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                ) {
                    stamps[index] = formatCrossDayClock(startMs, nowMs)
                }
                if (lastStampMs == null) lastStampMs = startMs
            } else if (!continuesRun && refMs != null) {
                if (Instant.ofEpochMilli(refMs).atZone(zone).toLocalDate() !=
                    Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate()
                ) {
                    stamps[index] = formatCrossDayClock(startMs, nowMs)
                } else if (startMs - prevEndMs >= gapMs && (conversational || isUser)) {
                    stamps[index] = formatClockHm(Instant.ofEpochMilli(startMs).atZone(zone))
                }
                // The reference advances only when this item got a label, or when no reference
                // existed yet.
                if (stamps[index] != null || lastStampMs == null) lastStampMs = startMs
            }
        }
        // An untimed item inherits the previous end, so the next gap is still measured from the
        // last timed item.
        if (endMs == null) endMs = prevEndMs
        prevWasUserOrWork = isUser || isWork
        prevEndMs = endMs
    }
    return stamps
}

/**
 * Returns the space above cur. The first item gets none, and any stamped item gets 22.dp whatever
 * its kind. Otherwise the gap depends on the pair of kinds, with system events checked first, then
 * user turns, then work folds and prose.
 */
internal fun streamItemTopGap(
    prev: StreamItem?,
    cur: StreamItem?,
    hasStamp: Boolean,
    conversational: Boolean,
    chatBubbles: Boolean = false,
): Dp = when {
    prev == null -> 0.dp
    hasStamp -> 22.dp
    else -> {
        val prevIsSystem = prev is StreamItem.SystemEvent
        val curIsSystem = cur is StreamItem.SystemEvent
        when {
            prevIsSystem && curIsSystem -> 6.dp      // consecutive system lines → near-zero gap
            prevIsSystem || curIsSystem -> 14.dp
            else -> {
                val prevIsUser = prev is StreamItem.UserTurn
                val curIsUser = cur is StreamItem.UserTurn
                when {
                    // This check must come before the curIsUser case, or two user turns in a row
                    // would get the larger 22.dp gap.
                    prevIsUser && curIsUser -> 6.dp
                    curIsUser -> 22.dp
                    prevIsUser && cur is StreamItem.WorkFold -> 10.dp
                    prevIsUser -> if (chatBubbles) 22.dp else 14.dp
                    prev is StreamItem.WorkFold && cur is StreamItem.WorkFold -> 4.dp
                    prev is StreamItem.AssistantProse && cur is StreamItem.AssistantProse ->
                        if (chatBubbles) 14.dp else if (conversational) 14.dp else 12.dp
                    chatBubbles -> 14.dp
                    else -> 10.dp
                }
            }
        }
    }
}

/** Show the Copy action when the block is substantial: on conversational, markdown
 *  structure (code fences, tables, headings), at least four lines or 120 characters;
 *  otherwise anything longer than 24 characters. */
private fun showsCopyAction(markdown: String, conversational: Boolean): Boolean {
    val trimmed = markdown.trim()
    if (trimmed.isEmpty()) return false
    // Structure here means a code fence, a table row starting on a later line, or a heading at the
    // start or after a newline.
    val hasStructure = trimmed.contains("```") || trimmed.contains("\n|") ||
        trimmed.startsWith("#") || trimmed.contains("\n#")
    val lineCount = trimmed.count { it == '\n' } + 1
    // For example, a plain three-line, 100-character reply shows Copy only outside conversational
    // mode, where anything over 24 characters qualifies.
    return if (conversational) trimmed.length >= 120 || hasStructure || lineCount >= 4
    else trimmed.length > 24
}

/** Muted centred timestamp / day marker on its own row. Scheduled-task and background
 *  labels keep a small clock capsule. */
@Composable
internal fun StreamTimeDivider(label: String) {
    val p = BelnenixTheme.p
    // The style is chosen by the label's text, so any label starting with the localized "Scheduled
    // task" or "Background" prefix gets the capsule.
    val isRoutine = label.startsWith(localizedText("Scheduled task", "例行任务")) ||
        label.startsWith(localizedText("Background", "后台"))
    Box(
        Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (isRoutine) {
            // The capsule draws a chip-coloured pill holding the routine clock icon and the label,
            // which is ellipsized to a single line.
            Row(
                Modifier
                    .clip(CircleShape)
                    .background(p.chip)
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                BelnenixIcon(BelnenixGlyph.CLOCK_ROUTINE, tint = p.secondary, size = 11.dp)
                BasicText(
                    label,
                    style = BelnenixTheme.t.captionMedium.copy(color = p.secondary),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            // Every other label is drawn as plain muted text, limited to one line.
            BasicText(
                label,
                style = BelnenixTheme.t.captionMedium.copy(color = p.muted),
                maxLines = 1,
            )
        }
    }
}

/*
 * Draws one entry of a session stream as Compose UI, picking a layout from the concrete StreamItem
 * subtype in a single when. The caller supplies the item, presentation flags (bubbles, grouping,
 * conversational), a receipt string and callbacks. The function keeps no state of its own apart
 * from remembered expansion, scroll positions and stable lambdas. User actions leave only through
 * onReceiptClick, onOpenArtifact, onLinkClick, onSandboxMessage and the system clipboard. Markdown prose
 * and images go through BelnenixMarkdownView, and HTML artifacts go through ArtifactWebSandbox.
 */
@Composable
internal fun StreamItemBlock(
    item: StreamItem,
    sessionId: String,
    store: HomeStore,
    receipt: String?,
    onReceiptClick: (() -> Unit)? = null,
    conversational: Boolean = false,
    /** 气泡样式：用户发言画成气泡，系统事件不带底色。 */
    bubbles: Boolean = false,
    /** 气泡样式下，用户气泡的 topEnd 角由 18 收成 6。 */
    groupedWithPrevious: Boolean = false,
    /** 气泡样式下，用户气泡的 bottomEnd 角由 18 收成 6。 */
    groupedWithNext: Boolean = false,
    onOpenArtifact: (StreamItem.InteractiveArtifact) -> Unit,
    onLinkClick: (String) -> Unit,
    onSandboxMessage: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    // The context is read here, during composition, because a composition local cannot be read
    // from inside a click lambda; the copy action in the prose branch captures it.
    val context = LocalContext.current
    // Each branch builds its own layout; they share only the theme values and the context read
    // above.
    when (item) {
        is StreamItem.UserTurn -> {
            // The grouping flags only matter when bubbles is true; otherwise every corner is 18dp.
            // Example: with bubbles, groupedWithPrevious=true and groupedWithNext=false, only
            // topEnd becomes 6dp.
            val cornerRadius = 18.dp
            val bubbleShape = if (bubbles) RoundedCornerShape(
                topStart = cornerRadius,
                topEnd = if (groupedWithPrevious) 6.dp else cornerRadius,
                bottomEnd = if (groupedWithNext) 6.dp else cornerRadius,
                bottomStart = cornerRadius,
            ) else RoundedCornerShape(cornerRadius)
            // End alignment on a full-width column pushes the turn and its receipt to the trailing
            // edge, with the receipt sitting under the bubble.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                // Width is capped at 304dp. Clip comes before background so the fill follows the
                // rounded shape. The border is drawn with the same shape and only in non-bubble
                // mode, where vertical padding is 10dp instead of 9dp.
                Column(
                    Modifier
                        .widthIn(max = 304.dp)
                        .clip(bubbleShape)
                        .background(if (bubbles) p.porcelain else p.youFill)
                        .then(if (bubbles) Modifier else Modifier.border(BelnenixMetrics.hairline, p.youEdge, bubbleShape))
                        .padding(horizontal = 14.dp, vertical = if (bubbles) 9.dp else 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 上下文标签以纯文本前缀 `@a · b · c` 显示。
                    if (item.contextLabels.isNotEmpty()) {
                        BasicText(
                            "@" + item.contextLabels.joinToString(" · "),
                            style = BelnenixTheme.t.micro.copy(color = if (bubbles) p.porcelainText else p.violet),
                        )
                    }
                    // Only the message text can be selected; the context-label line above sits
                    // outside the SelectionContainer.
                    SelectionContainer {
                        BasicText(
                            item.text,
                            style = BelnenixTheme.t.body.copy(color = if (bubbles) p.porcelainText else p.text),
                        )
                    }
                }
                // 收件戳：过期或发送失败时标红；有 onReceiptClick 时可点。
                if (!receipt.isNullOrBlank()) {
                    // Because expired is compared with true, a null value counts as not expired. A
                    // failed state only changes the colour; the receipt stays visible either way.
                    val failed = item.expired == true || item.pendingState == "failed"
                    // The clickable modifier is added only when onReceiptClick is non-null. Since it
                    // comes before the padding, the 6dp end padding is part of the tap area.
                    BasicText(
                        receipt,
                        modifier = Modifier
                            .then(onReceiptClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
                            .padding(end = 6.dp),
                        style = BelnenixTheme.t.receipt.copy(color = if (failed) p.redText else p.muted),
                    )
                }
            }
        }
        is StreamItem.WorkFold -> {
            // This state is plain remember, not keyed to the item and not saved across
            // configuration changes, so every fold starts collapsed.
            var expanded by remember { mutableStateOf(false) }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { expanded = !expanded }
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null duration is simply left out. Example: "12s" with summary "Edited 3
                    // files" gives "12s · Edited 3 files". The line turns red when hasFailure is
                    // set.
                    BasicText(
                        buildList {
                            item.durationLabel?.let { add(it) }
                            add(item.summary)
                        }.joinToString(" · "),
                        style = BelnenixTheme.t.footnoteMedium.copy(color = if (item.hasFailure) p.redText else p.muted),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The chevron points down while expanded and right while collapsed, matching
                    // the toggle on the row above.
                    BelnenixIcon(
                        if (expanded) BelnenixGlyph.CHEVRON_DOWN else BelnenixGlyph.CHEVRON_RIGHT,
                        tint = p.muted,
                        size = 11.dp,
                    )
                }
                if (expanded) {
                    // 展开内容：竖向步骤轴
                    Row(Modifier.padding(start = 4.dp), verticalAlignment = Alignment.Top) {
                        // The rail's height is estimated as 24dp per step rather than measured
                        // from the rows, with a floor of one step. Example: 3 steps give 72dp, and
                        // 0 steps still give 24dp.
                        Box(
                            Modifier
                                .width(1.5.dp)
                                .height(maxOf(item.steps.size, 1) * 24.dp)
                                .background(p.lineStrong),
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each step shows the tool name next to its subject. Only the subject
                            // is truncated to one line.
                            item.steps.forEach { step ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    BasicText(step.tool, style = BelnenixTheme.t.captionStrong.copy(color = p.secondary))
                                    BasicText(step.subject, style = BelnenixTheme.t.monoSmall.copy(color = p.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }
        is StreamItem.CodeChangeCard -> {
            // belnenixCodePaper with a 14dp value frames the header row and the preview as one card.
            Column(Modifier.fillMaxWidth().belnenixCodePaper(14.dp)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(p.codeHeader)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        BelnenixIcon(BelnenixGlyph.TERMINAL, tint = p.text2, size = 13.dp)
                        // Only the last path segment is shown. Example: "src/app/Main.kt" becomes
                        // "Main.kt", and a path without '/' is shown whole.
                        BasicText(item.filePath.substringAfterLast('/'), style = BelnenixTheme.t.captionStrong.copy(color = p.text))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // The added count always appears, even as "+0", while the removed count
                        // appears only when it is above zero.
                        BasicText("+${item.added}", style = BelnenixTheme.t.monoSmall.copy(color = p.green))
                        if (item.removed > 0) BasicText("-${item.removed}", style = BelnenixTheme.t.monoSmall.copy(color = p.redText))
                    }
                }
                // Inside a horizontal scroll the text gets unbounded width, so long patch lines
                // scroll sideways instead of wrapping. A blank preview leaves the header on its
                // own.
                if (item.patchPreview.isNotBlank()) {
                    Box(Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 10.dp)) {
                        BasicText(item.patchPreview, style = BelnenixTheme.t.monoSmall.copy(color = p.codeInk))
                    }
                }
            }
        }
        is StreamItem.SubagentCluster -> {
            // All agents sit in one sideways-scrolling row. Chips are green while an agent is
            // running and violet otherwise.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                item.agents.forEach { agent ->
                    BelnenixChip(agent.role + " · " + agent.label, tint = if (agent.running) p.green else p.violet)
                }
            }
        }
        is StreamItem.AssistantProse -> {
            // 图片去重：src 已出现在 markdown 正文里的图不再单独渲染。
            val md = item.markdown
            // Matching is a plain substring test of src against the markdown. Images with a null
            // or empty src can never match, so they are always kept. Example: src "a.png" is
            // dropped when the text contains "![x](a.png)". Recomputation happens only when md or
            // images change.
            val remaining = remember(md, item.images) {
                item.images.filter { image -> (image.src ?: "").isEmpty() || !md.contains(image.src ?: "") }
            }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (md.isNotBlank()) {
                    // The full image list is passed on even though the text may reference only
                    // some of the images.
                    BelnenixMarkdownView(md, sessionId = sessionId, images = item.images, store = store, onOpenLink = onLinkClick)
                }
                for (image in remaining) {
                    // Each leftover image is rendered as a one-image markdown document. Example:
                    // name null and src null with ref "r1" gives "![Image](r1)" in English.
                    BelnenixMarkdownView(
                        localizedText(
                            "![${image.name ?: "Image"}](${image.src ?: image.ref})",
                            "![${image.name ?: "图片"}](${image.src ?: image.ref})",
                        ),
                        sessionId = sessionId,
                        images = listOf(image),
                        store = store,
                    )
                }
                // 仅非流式且正文可复制时显示复制按钮。
                if (!item.streaming && showsCopyAction(md, conversational)) {
                    // The lambda is recreated only when the context or item changes. If the
                    // clipboard service cannot be cast, cm is null and the tap does nothing. The
                    // clip label is "reply" and the copied text is the raw markdown.
                    val onCopy: () -> Unit = remember(context, item) {
                        {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            cm?.setPrimaryClip(ClipData.newPlainText("reply", item.markdown))
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Clipping to CircleShape before clickable gives the copy control a
                        // pill-shaped ripple; the outer row keeps it at the start edge.
                        Row(
                            Modifier
                                .clip(CircleShape)
                                .clickable(onClick = onCopy)
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BelnenixIcon(BelnenixGlyph.COPY, tint = p.muted, size = 12.dp)
                            BasicText(localizedText("Copy", "复制"), style = BelnenixTheme.t.caption.copy(color = p.muted))
                        }
                    }
                }
            }
        }
        is StreamItem.SystemEvent -> {
            // System events are centred across the full width, independent of the user/assistant
            // alignment.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // 气泡样式下去掉胶囊底色，改用低阶色。
                Row(
                    Modifier
                        .clip(CircleShape)
                        .then(if (bubbles) Modifier else Modifier.background(p.chip))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The stack icon appears only for routine or ensemble events, and its colour
                    // follows the same bubbles switch as the text.
                    if (item.isRoutineOrEnsemble) {
                        BelnenixIcon(BelnenixGlyph.CHATS_STACK, tint = if (bubbles) p.muted else p.secondary, size = 11.dp)
                    }
                    BasicText(
                        item.text,
                        style = BelnenixTheme.t.captionMedium.copy(color = if (bubbles) p.muted else p.secondary),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        is StreamItem.InteractiveArtifact -> {
            // 卡头：图标 + 标题，右侧「全屏展开」chip；下方为沙盒 WebView。
            Column(Modifier.fillMaxWidth().belnenixSurface(BelnenixMetrics.surfaceRadius).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        BelnenixIcon(BelnenixGlyph.SPARKLES_ACCENT, tint = p.violet, size = 14.dp)
                        BasicText(item.title, style = BelnenixTheme.t.footnoteStrong.copy(color = p.text))
                    }
                    // Remembering the lambda keeps the chip's onClick identity stable across
                    // recompositions while onOpenArtifact and item stay the same.
                    val onOpen = remember(onOpenArtifact, item) { { onOpenArtifact(item) } }
                    BelnenixChip(localizedText("Full screen", "全屏展开"), onClick = onOpen, accent = p.violet)
                }
                // The sandbox is given a minimum height of 204dp, and every message it posts is
                // passed unchanged to onSandboxMessage.
                ArtifactWebSandbox(html = item.htmlContent, height = 204.dp, onSendToSession = onSandboxMessage)
            }
        }
        is StreamItem.LookVerdict -> {
            // 复核结论：紫点 + 「{vendor} review · 结论」，有引文时单行附在后面。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
                    .background(p.quoteFill)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 6dp violet dot marks the verdict row.
                Box(Modifier.size(6.dp).clip(CircleShape).background(p.violet))
                // Only the exact verdict "nod" maps to Pass; any other value, including an unknown
                // one, shows as Needs attention.
                BasicText(
                    text = localizedText(
                        "${vendorDisplayName(item.byVendor)} review \u00b7 ${if (item.verdict == "nod") "Pass" else "Needs attention"}",
                        "${vendorDisplayName(item.byVendor)} 复核：${if (item.verdict == "nod") "符合规矩" else "建议留意"}",
                    ),
                    style = BelnenixTheme.t.captionStrong.copy(color = p.violet),
                )
                // The quote is added only when it is non-null; an empty string still produces an
                // empty text element.
                item.quote?.let {
                    BasicText(
                        text = it,
                        style = BelnenixTheme.t.caption.copy(color = p.quoteText),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/*
 * Private extension functions that read or replace the value held in Compose state objects for the
 * session screen and the stream item block.
 */
// State accessors backing the stream item block.
private fun MutableState<Boolean>.readStreamFlag(): Boolean = value

/**
 * Writing to a MutableState's value notifies Compose, so composables that read this flag are
 * recomposed.
 */
private fun MutableState<Boolean>.setStreamFlag(value: Boolean) {
    this.value = value
}

// State accessors backing the session screen.
private fun MutableState<String>.setSessionText(value: String) {
    this.value = value
}

private fun MutableState<StreamItem.InteractiveArtifact?>.setInteractiveArtifact(
    value: StreamItem.InteractiveArtifact?,
) {
    this.value = value
}

private fun MutableState<HomeStore.RemoteFileOpened?>.setRemoteFileOpened(
    value: HomeStore.RemoteFileOpened?,
) {
    this.value = value
}

/**
 * A null value is stored as given, so the selection ends up empty.
 */
private fun MutableState<String?>.setSessionSelection(value: String?) {
    this.value = value
}

private fun MutableState<String>.setSessionFilter(value: String) {
    this.value = value
}

private fun MutableState<String?>.setSessionQuery(value: String?) {
    this.value = value
}

/**
 * Declared on read-only State, so it accepts both MutableState and derived state.
 */
private fun State<Boolean>.readSessionFlag(): Boolean = value

private fun State<Boolean>.readPanelFlag(): Boolean = value

/*
 * Draws a stateless tray that summarises a queue of messages and forwards every user action to
 * callbacks supplied by the caller. The three flags decide which controls appear: paused shows the
 * badge and Resume and hides Steer, while canSteer and stopAndSend together gate the per-row send
 * actions. Every per-row callback receives the item's id rather than its text or position, so the
 * caller must resolve ids against its own queue.
 */
// Queued-message tray of the session screen: a header row with the pause badge,
// resume and clear controls, followed by the first three queued messages.
@Composable
private fun AndroidQueuedTray(
    list: List<QueuedMessageItem>,
    paused: Boolean,
    canSteer: Boolean,
    stopAndSend: Boolean,
    onSteer: (String) -> Unit,
    onStopAndSend: (String) -> Unit,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
    onResume: () -> Unit,
    onClear: () -> Unit,
) {
    val p = BelnenixTheme.p
    // belnenixFloating is applied before padding, so the 12/9 dp inset sits inside the floating
    // surface, and spacedBy(7.dp) separates the header from each message row and from the overflow
    // line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .belnenixFloating(radius = 18.dp)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // SpaceBetween pins the label and badge group to the start edge and the Resume/Clear group
        // to the end edge, whatever their widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count uses the full list size, not the number of rows drawn, so five queued
                // messages read "Queued · 5" even though only three rows follow.
                BasicText(
                    text = localizedText("Queued · ${list.size}", "待发队列 · ${list.size}"),
                    style = BelnenixTheme.t.captionStrong.copy(color = p.text),
                )
                // The badge appears only while paused; the same flag also adds Resume and removes
                // Steer below.
                if (paused) {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(p.amber.copy(alpha = 0.14f))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        BasicText(
                            text = localizedText("Paused", "已暂停"),
                            style = BelnenixTheme.t.micro.copy(color = p.amber),
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Resume is offered only while paused, but Clear is always rendered, even for an
                // empty list, which still shows a header with a count of 0.
                if (paused) {
                    BasicText(
                        text = localizedText("Resume", "继续发送"),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onResume)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = BelnenixTheme.t.captionStrong.copy(color = p.violet),
                    )
                }
                BasicText(
                    text = localizedText("Clear", "清空"),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onClear)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    style = BelnenixTheme.t.captionMedium.copy(color = p.secondary),
                )
            }
        }
        // Only the first three items in list order get a row; a shorter list yields fewer rows and
        // an empty list yields none.
        list.take(3).forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .belnenixCardWell()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Newlines become spaces so a multi-line message stays on one ellipsized line, and
                // weight(1f) gives the text only the width left after the action buttons, which
                // keep their natural size.
                BasicText(
                    text = item.text.replace('\n', ' '),
                    modifier = Modifier.weight(1f),
                    style = BelnenixTheme.t.caption.copy(color = p.text2),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Steer needs steering to be allowed and the queue to be running, so a paused
                // queue hides it even when canSteer is true.
                if (canSteer && !paused) {
                    BasicText(
                        text = localizedText("Steer", "插话"),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { onSteer(item.id) }
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        style = BelnenixTheme.t.micro.copy(color = p.violet),
                    )
                }
                // Stop & send ignores paused and needs both canSteer and stopAndSend, so it can
                // appear next to Steer or on its own while paused.
                if (canSteer && stopAndSend) {
                    BasicText(
                        text = localizedText("Stop & send", "先停再发"),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { onStopAndSend(item.id) }
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        style = BelnenixTheme.t.micro.copy(color = p.redText),
                    )
                }
                // Edit and the remove button below are shown on every row regardless of the flags.
                BasicText(
                    text = localizedText("Edit", "编辑"),
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onEdit(item.id) }
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    style = BelnenixTheme.t.micro.copy(color = p.secondary),
                )
                // The 20 dp circular hit area around the 10 dp glyph gives the remove action a
                // larger tap target than the icon itself.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .clickable { onRemove(item.id) },
                    contentAlignment = Alignment.Center,
                ) { BelnenixIcon(BelnenixGlyph.XMARK, tint = p.muted, size = 10.dp) }
            }
        }
        // Items beyond the third are summarised rather than drawn: with five queued messages the
        // tray shows three rows and then "+2 more in queue".
        if (list.size > 3) {
            BasicText(
                text = localizedText("+${list.size - 3} more in queue", "还有 ${list.size - 3} 条待发"),
                style = BelnenixTheme.t.micro.copy(color = p.muted),
            )
        }
    }
}

/** The panel under the title: the chat's agent and model, where it runs, and its last turn. */
@Composable
private fun SessionDetailsPanel(row: SessionRow, p: BelnenixPalette) {
    val lines = listOfNotNull(
        listOfNotNull(vendorDisplayName(row.vendor), row.model).joinToString(" · "),
        listOfNotNull(row.place.root ?: row.place.cwd ?: row.place.name, row.place.branch).joinToString(" · ").ifBlank { null },
        row.said?.text?.ifBlank { null },
        row.facts?.summaryLine()?.ifBlank { null },
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .belnenixCardWell()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        lines.forEachIndexed { i, line ->
            BasicText(
                line,
                style = if (i == 0) BelnenixTheme.t.captionStrong.copy(color = p.text) else BelnenixTheme.t.caption.copy(color = p.secondary),
            )
        }
    }
}
