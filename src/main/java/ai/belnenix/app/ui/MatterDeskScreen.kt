/*
 * Builds a matter's desk as one full-screen composable over HomeStore. MatterDeskScreen watches
 * the matter by slug, looks it up in store.matters, and lays out a LazyColumn in which the
 * optional sections appear only when non-empty. Two bottom sheets are drawn over the list. All
 * form and preview state is held in remembered MutableStates at the top and passed down, so child
 * composables write back through them. Results such as new routines and messages go to the store.
 * The back row is drawn even before the store has the matter.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.GlassCircleButton
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.SectionLabelRow
import ai.belnenix.core.design.belnenixGlass
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MatterCanvasState
import ai.belnenix.core.store.MatterDeliverable
import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A matter's desk: status, cards waiting on you, moments, routines, runs, deliverables and its own chat. */
@Composable
fun MatterDeskScreen(
    store: HomeStore,
    slug: String,
    onBack: () -> Unit,
    onOpenSession: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    // Keyed on slug, so watchMatter is started again whenever the screen is shown for a different
    // slug.
    LaunchedEffect(slug) { store.watchMatter(slug) }
    // This is null until the store lists the matter; the screen then shows only the back row.
    val matter = store.matters.firstOrNull { it.slug == slug }
    val coroutineScope = rememberCoroutineScope()
    // The previewed deliverable and the content shown in its place are separate states; closing
    // the sheet clears both, so content from one preview does not carry over to the next.
    val previewingDeliverable = remember { mutableStateOf<MatterDeliverable?>(null) }
    val remotePreviewContent = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val newRoutineTitle = remember { mutableStateOf("") }
    val newRoutineInstruction = remember { mutableStateOf("") }
    // The form starts as daily at 09:00. These states outlive the sheet, so closing or adding
    // leaves the last values in the form.
    val newRoutineRepeat = remember { mutableStateOf("daily") }
    val newRoutineAtOrEvery = remember { mutableStateOf("09:00") }
    val newRoutineSourceName = remember { mutableStateOf("") }
    val newRoutineWhen = remember { mutableStateOf("") }
    val showNewRoutineSheet = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(p.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlassCircleButton(glyph = BelnenixGlyph.CHEVRON_LEFT, onClick = onBack, size = 36.dp)
                BasicText(matter?.title.orEmpty(), style = BelnenixTheme.t.headline.copy(color = p.text), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // return@Column leaves only the column's body; the header row is already drawn, and
            // the sheets below make their own null checks.
            if (matter == null) return@Column
            // A card belongs to the desk when its session is one of the matter's sessions or its
            // owner session.
            val cards = store.cards.filter { it.sessionId in matter.sessionIds || it.sessionId == matter.ownerSession }
            val scheduleHeader = NewScheduleItemContent(
                p, newRoutineTitle, newRoutineInstruction, newRoutineRepeat, newRoutineAtOrEvery,
                newRoutineSourceName, newRoutineWhen, showNewRoutineSheet,
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { MatterStatusBlock(matter) }
                // Card ids are used as keys directly, while the other lists prefix theirs
                // (running-, moment-, routine-, run-), so the same id in two lists does not clash
                // in this LazyColumn.
                items(cards, key = { it.id }) { card ->
                    with(MatterDeskCardItem(p, card, store, onOpenSession)) { Content() }
                }
                if (matter.running.isNotEmpty()) {
                    item { SectionLabelRow(localizedText("Running Now", "正在进行"), matter.running.size) }
                    // A running entry without a session still shows, but its tap does nothing.
                    items(matter.running, key = { "running-" + it.id }) { entry ->
                        DeskLine(entry.title, entry.since, null) { entry.session?.let(onOpenSession) }
                    }
                }
                if (matter.moments.isNotEmpty()) {
                    item { SectionLabelRow(localizedText("Moments", "动态"), matter.moments.size) }
                    // The comment count is added to the time only when there are comments. With a
                    // title, the title leads and the body shows below it. Without one, the body
                    // becomes the title and is not repeated. Moments have no tap action.
                    items(matter.moments, key = { "moment-" + it.id }) { moment ->
                        val comments = if (moment.comments.isEmpty()) "" else localizedText(" · ${moment.comments.size} comments", " · ${moment.comments.size} 条评论")
                        DeskLine(moment.title ?: moment.body, moment.at + comments, moment.body.takeIf { moment.title != null }, null)
                    }
                }
                // The schedule header is built above from the form states, including
                // showNewRoutineSheet, which opens the New Schedule sheet.
                item { with(scheduleHeader) { invoke() } }
                // Routines follow the schedule header with no section check, so the header shows
                // even when there are no routines.
                items(matter.workers, key = { "routine-" + it.id }) { routine ->
                    Column(
                        modifier = Modifier.fillMaxWidth().belnenixSurface(18.dp).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        BasicText(routine.name, style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
                        BasicText(routine.scheduleLabel, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
                        if (routine.lastRunSummary.isNotBlank()) {
                            BasicText(routine.lastRunSummary, style = BelnenixTheme.t.caption.copy(color = p.muted))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The label switches to Running… while the routine runs; the click is
                            // RunRoutineAction's in both cases.
                            BelnenixKeycapButton(
                                text = if (routine.running) localizedText("Running…", "运行中…") else localizedText("Run Now", "立即运行"),
                                onClick = RunRoutineAction(routine, store, matter),
                            )
                            BelnenixChip(
                                text = if (routine.enabled) localizedText("On", "已开启") else localizedText("Off", "已关闭"),
                                onClick = ToggleRoutineEnabledAction(store, matter, routine),
                                selected = routine.enabled,
                            )
                        }
                    }
                }
                if (matter.runs.isNotEmpty()) {
                    item { SectionLabelRow(localizedText("Runs", "运行记录"), matter.runs.size) }
                    // The meta line joins state and start time with " · " and drops blanks. For
                    // example, state "done" with no start time shows just "done".
                    items(matter.runs, key = { "run-" + it.id }) { run ->
                        DeskLine(run.title, listOf(run.state, run.beganAt).filter { it.isNotBlank() }.joinToString(" · "), run.summary, MatterRunOpenAction(run, onOpenSession))
                    }
                }
                // The load-earlier item appears only while the matter reports more runs.
                if (matter.hasMoreRuns) {
                    item { with(MatterLoadEarlierItem(store, matter)) { Content() } }
                }
                if (matter.deliverables.isNotEmpty()) {
                    item { SectionLabelRow(localizedText("Deliverables", "交付物"), matter.deliverables.size) }
                    // Deliverables are keyed by position rather than id. Each item gets the whole
                    // list, its index, and the preview states it can set.
                    items(matter.deliverables.size) { index ->
                        MatterDeliverableItemContent(
                            matter.deliverables, index, coroutineScope, store, matter.ownerSession,
                            previewingDeliverable, remotePreviewContent, p,
                        )
                    }
                }
                // The chat block always closes the list, whatever sections precede it.
                item { MatterChatBlock(store, matter, draft) }
            }
        }
        // The sheets are drawn in the outer Box after the column, so they sit on top of the list,
        // aligned to the bottom.
        val previewing = previewingDeliverable.value
        if (previewing != null) {
            // Dismissing clears both the previewed deliverable and the content shown for it.
            val close = {
                previewingDeliverable.value = null
                remotePreviewContent.value = null
            }
            PorcelainBottomSheet(onDismiss = close, modifier = Modifier.align(Alignment.BottomCenter)) {
                BasicText(previewing.title, style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
                BasicText(previewing.path, style = BelnenixTheme.t.monoMicro.copy(color = p.muted))
                // When remotePreviewContent is set, it replaces the deliverable's own body; the
                // text scrolls within a 420 dp height cap.
                BasicText(
                    remotePreviewContent.value ?: previewing.body,
                    style = BelnenixTheme.t.mono.copy(color = p.text),
                    modifier = Modifier.padding(vertical = 12.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                )
            }
        }
        // The matter check is needed because the add action reads matter.slug.
        if (showNewRoutineSheet.value && matter != null) {
            PorcelainBottomSheet(onDismiss = { showNewRoutineSheet.value = false }, modifier = Modifier.align(Alignment.BottomCenter)) {
                NewRoutineSheetContent(
                    newRoutineTitle, newRoutineInstruction, newRoutineRepeat, newRoutineAtOrEvery, newRoutineSourceName, newRoutineWhen,
                ) {
                    // Text fields are trimmed; repeat is sent as its chip value: daily, every or
                    // event. Fields of the modes not chosen are sent too. For example, an event
                    // schedule still passes the untouched "09:00".
                    store.addMatterRoutine(
                        matter.slug, newRoutineTitle.value.trim(), newRoutineInstruction.value.trim(), newRoutineRepeat.value,
                        newRoutineAtOrEvery.value.trim(), newRoutineSourceName.value.trim(), newRoutineWhen.value.trim(),
                    )
                    // The sheet closes right after the add call; the form fields keep their
                    // values.
                    showNewRoutineSheet.value = false
                }
            }
        }
    }
}

/** The matter's status, what it is doing, its open question and its last error. */
@Composable
private fun MatterStatusBlock(matter: MatterCanvasState) {
    val p = BelnenixTheme.p
    Column(
        modifier = Modifier.fillMaxWidth().belnenixSurface(18.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Closed is checked before paused, so a matter that is both shows Closed.
        val status = when {
            matter.isClosed -> localizedText("Closed", "已结束")
            matter.isPaused -> localizedText("Paused", "已暂停")
            else -> localizedText("Active", "进行中")
        }
        // Green only for an active matter; paused or closed use the muted colour.
        BasicText("$status · ${matter.activity}", style = BelnenixTheme.t.captionStrong.copy(color = if (matter.isPaused || matter.isClosed) p.muted else p.green))
        BasicText(matter.statusLine, style = BelnenixTheme.t.body.copy(color = p.text))
        matter.pinnedJudgmentQuestion?.let { BasicText(it, style = BelnenixTheme.t.footnoteMedium.copy(color = p.amber)) }
        matter.lastError?.let { BasicText(it, style = BelnenixTheme.t.footnote.copy(color = p.redText)) }
    }
}

/** One line of the desk: title, a muted meta line and an optional body; tappable when [onClick] is given. */
@Composable
private fun DeskLine(title: String, meta: String, body: String?, onClick: (() -> Unit)?) {
    val p = BelnenixTheme.p
    // clickable is added only when onClick is given, so a line without an action has no click
    // handling at all.
    Column(
        modifier = Modifier.fillMaxWidth().belnenixSurface(18.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BasicText(title, style = BelnenixTheme.t.bodyMedium.copy(color = p.text), maxLines = 3, overflow = TextOverflow.Ellipsis)
        if (meta.isNotBlank()) BasicText(meta, style = BelnenixTheme.t.caption.copy(color = p.muted))
        if (!body.isNullOrBlank()) BasicText(body, style = BelnenixTheme.t.footnote.copy(color = p.secondary), maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

/** The matter's own chat: its last message (a returned one refills the draft on tap) and a composer. */
@Composable
private fun MatterChatBlock(store: HomeStore, matter: MatterCanvasState, draft: MutableState<String>) {
    val p = BelnenixTheme.p
    // Takes the most recent user turn in the owner session's merged stream; it is null when that
    // session has no stream or no user turn yet.
    val lastTurn = store.streams[matter.ownerSession]?.mergedItems()?.lastOrNull { it is StreamItem.UserTurn } as? StreamItem.UserTurn
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (lastTurn != null) {
            BasicText(lastTurn.text, style = BelnenixTheme.t.footnote.copy(color = p.secondary), maxLines = 3, overflow = TextOverflow.Ellipsis)
            // A turn counts as returned when expired is true or its pending state is "failed";
            // tapping the notice hands the turn and the draft to ReceiptRefill.
            if (lastTurn.expired == true || lastTurn.pendingState == "failed") {
                BasicText(
                    localizedText("Returned · tap to refill", "没送到，点按放回输入框"),
                    style = BelnenixTheme.t.receipt.copy(color = p.redText),
                    modifier = Modifier.clickable(onClick = ReceiptRefill(lastTurn, draft)),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            DeskField(draft, localizedText("Tell this matter…", "交代这件事…"), Modifier.weight(1f))
            // A blank draft is ignored. Otherwise it is trimmed for sending and cleared right
            // after the call, without waiting on any result.
            BelnenixKeycapButton(text = localizedText("Send", "发送"), onClick = {
                if (draft.value.isNotBlank()) {
                    store.sendSay(matter.ownerSession, draft.value.trim())
                    draft.value = ""
                }
            })
        }
    }
}

/** The "+ New Schedule" sheet: name, instruction, and when it runs (daily at, every, or on an event). */
@Composable
private fun NewRoutineSheetContent(
    title: MutableState<String>,
    instruction: MutableState<String>,
    repeat: MutableState<String>,
    atOrEvery: MutableState<String>,
    sourceName: MutableState<String>,
    whenText: MutableState<String>,
    onAdd: () -> Unit,
) {
    val p = BelnenixTheme.p
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BasicText(localizedText("New Schedule", "新建安排"), style = BelnenixTheme.t.headline.copy(color = p.text))
        DeskField(title, localizedText("Name", "名称"), Modifier.fillMaxWidth())
        DeskField(instruction, localizedText("What should it do?", "要做什么？"), Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip pairs a stored value with its label. A tap writes the value to repeat, and
            // a chip shows as selected when repeat matches its value.
            listOf(
                "daily" to localizedText("Daily", "每天"),
                "every" to localizedText("Every", "每隔"),
                "event" to localizedText("On Event", "事件触发"),
            ).forEach { (value, label) ->
                BelnenixChip(text = label, onClick = { repeat.value = value }, selected = repeat.value == value)
            }
        }
        // Event mode asks for source and when. Daily and every share the atOrEvery field, whose
        // placeholder is an interval hint for every and a time for daily.
        if (repeat.value == "event") {
            DeskField(sourceName, localizedText("Source", "来源"), Modifier.fillMaxWidth())
            DeskField(whenText, localizedText("When", "何时"), Modifier.fillMaxWidth())
        } else {
            DeskField(atOrEvery, if (repeat.value == "every") localizedText("Interval, e.g. 2h", "间隔，如 2h") else "09:00", Modifier.fillMaxWidth())
        }
        // Adding needs a non-blank name and instruction; the timing fields are not checked here.
        BelnenixPrimaryButton(
            text = localizedText("Add Schedule", "添加安排"),
            onClick = onAdd,
            modifier = Modifier.fillMaxWidth(),
            enabled = title.value.isNotBlank() && instruction.value.isNotBlank(),
        )
    }
}

/** A one-line glass text field with a placeholder. */
@Composable
private fun DeskField(state: MutableState<String>, placeholder: String, modifier: Modifier) {
    val p = BelnenixTheme.p
    // The placeholder sits under the field in the same Box and shows only while the value is
    // empty, not merely blank, so a single space hides it.
    Box(modifier.heightIn(min = 40.dp).belnenixGlass(14.dp).padding(horizontal = 14.dp, vertical = 10.dp)) {
        if (state.value.isEmpty()) {
            BasicText(placeholder, style = BelnenixTheme.t.footnote.copy(color = p.muted))
        }
        // Each edit writes straight to the shared state, so the parent reads the current text with
        // no extra callback.
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            textStyle = BelnenixTheme.t.body.copy(color = p.text),
            cursorBrush = SolidColor(p.violet),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
