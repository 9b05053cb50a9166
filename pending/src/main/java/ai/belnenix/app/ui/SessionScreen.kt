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
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch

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
    // Driven by ComposerShell through onComposingChange; while true, the turn rail and the jump
    // pill are hidden.
    var isComposing by remember { mutableStateOf(false) }
    // The code compares this against "auto", "queue" and "interrupt_and_say"; it is passed to
    // ComposerShell and send and reset by the effect below.
    var deliveryMode by remember(sessionId) { mutableStateOf("auto") }
    // Filled by the timeline's onPrefill and by a queue "edit" reply, then cleared once
    // ComposerShell calls onPrefillConsumed.
    var draftPrefill by remember(sessionId) { mutableStateOf<String?>(null) }
    // Holds failure text from send, queue actions and interrupts; it outranks the stream's
    // interruptError in the banner and is cleared by tapping the banner.
    var sayStatus by remember(sessionId) { mutableStateOf<String?>(null) }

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
    val timelineSlices = remember(messages, isResidentTile) {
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
                    stamps = timelineSlices,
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
                val canHumanAdmin = row?.canInterrupt == true
                // Each tray action becomes a sendQueueAction call with an action string. Failures
                // land in sayStatus, "edit" also routes returned text into draftPrefill, and
                // "toggle_pause" and "clear" pass a null id because they act on the whole queue.
                AndroidQueuedTray(
                    queue = queue,
                    paused = queuePaused,
                    liveTurnActive = liveTurnActive,
                    canHumanAdmin = canHumanAdmin,
                    onPromote = { id -> sendQueueAction(store, sessionId, "promote", id, onError = { sayStatus = it }) },
                    onDelete = { id -> sendQueueAction(store, sessionId, "delete", id, onError = { sayStatus = it }) },
                    onEdit = { id ->
                        sendQueueAction(
                            store, sessionId, "edit", id,
                            onError = { sayStatus = it },
                            onText = { draftPrefill = it },
                        )
                    },
                    onInterruptAndSend = { id -> sendQueueAction(store, sessionId, "interrupt_and_send", id, onError = { sayStatus = it }) },
                    onPauseToggle = { sendQueueAction(store, sessionId, "toggle_pause", null, onError = { sayStatus = it }) },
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
            // Model catalog and selection come from the row's model state, and "others" is every
            // other row in the store. onSend forwards the current deliveryMode, messages and
            // listState to send, with errors written to sayStatus. onInterrupt is null unless the
            // row allows interrupting.
            ComposerShell(
                placeholder = placeholder,
                running = row?.isRunning == true,
                sayStage = stream?.sayStage,
                catalog = row?.modelState?.catalog,
                selection = row?.modelState?.requested?.selection,
                others = store.rows.filter { it.id != sessionId },
                onSend = { text, model, attachments, target ->
                    send(
                        row, store, sessionId, scope, text, model, attachments, target,
                        deliveryMode, messages, listState,
                    ) { sayStatus = it }
                },
                onInterrupt = if (row?.canInterrupt == true) {
                    { interruptTurn(store, sessionId) { sayStatus = it } }
                } else {
                    null
                },
                canInterrupt = row?.canInterrupt == true,
                sayBlockedText = sayBlockedText,
                deliveryMode = deliveryMode,
                onMode = { deliveryMode = it },
                prefill = draftPrefill,
                onPrefillConsumed = { draftPrefill = null },
                onComposingChange = { isComposing = it },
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
                    .belnenixSurface(18.dp),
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
                onInteractMessage = { body ->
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
                        .belnenixCodePaper(12.dp)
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
