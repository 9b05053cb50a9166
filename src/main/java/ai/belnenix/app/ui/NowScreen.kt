/*
 * Renders the home "now" screen by deriving a mood, a headline and a subline from HomeStore state:
 * the pending cards, session rows, boot mode and peer status. These drive a sphere stage, an
 * optional demo banner, a swipeable deck of pending decision cards and the remaining at-hand
 * sessions inside one lazy column, with a composer pinned over the bottom. Deck taps go back to
 * the store through answerCard. Composer sends go to the current workspace session,
 * or launch a new one when there is none, and then navigate through onOpenSession. A local
 * composerExpanded flag, set while the composer is open, hides the deck, the list and the
 * bottom fade and dims the screen; AtHandSessionRow and formatRelativeStamp render list rows and
 * their relative times.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.SoulSphereEngine
import ai.belnenix.core.design.AgentTile
import ai.belnenix.core.design.NowTopGlow
import ai.belnenix.core.design.LexicalCommandText
import ai.belnenix.core.design.RememberCheckView
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.nativebridge.localizedText as t
import ai.belnenix.core.store.CardButton
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.SessionRow
import ai.belnenix.core.store.vendorDisplayName

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import java.time.Duration
import java.time.Instant

import kotlin.math.roundToInt

/**
 * Every value below is derived afresh from store on each recomposition; composerExpanded is the only
 * state this function owns, and each t call supplies an English and a Chinese variant of the same
 * text.
 */
@Composable
fun NowScreen(
    store: HomeStore,
    overlay: OverlayController,
    activity: FragmentActivity,
    onOpenSession: (String) -> Unit,
    onStageTap: () -> Unit = {},
    onNavigateToMe: () -> Unit = {},
    onWritingChange: (Boolean) -> Unit = {},
    onError: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    // Set only while the composer is open. While it is true, the deck,
    // the at-hand list and the bottom fade are left out, a dim layer fades in, and the composer
    // drops to 10 dp bottom padding instead of clearing the dock.
    var composerExpanded by remember { mutableStateOf(false) }
    val cards = store.cards
    // The first card drives the mood, the high-risk headline and which session is removed from the
    // at-hand list; it is null when no cards are pending.
    val primaryCard = cards.firstOrNull()
    val workingCount = store.rows.count { it.isRunning }
    val handedBackCount = store.rows.count { it.isHandedBackUnread }
    // Offline counts only in PAIRED_LIVE mode, so in DEMO or SOLO_PHONE a missing peer never marks
    // the screen offline; the composer's machineOnline uses the same rule in reverse.
    val offline = store.bootMode == HomeStore.BootMode.PAIRED_LIVE && !store.peerOnline
    // Branch order sets priority: a high-risk card beats any card, any card beats offline, and
    // offline beats running work. For example, one ordinary card while offline with 2 sessions
    // running gives NEEDS, not WORRIED.
    val mood = when {
        primaryCard?.isHighRisk == true -> SoulSphereEngine.Mood.RISK
        primaryCard != null -> SoulSphereEngine.Mood.NEEDS
        offline -> SoulSphereEngine.Mood.WORRIED
        workingCount > 0 -> SoulSphereEngine.Mood.WORKING
        else -> SoulSphereEngine.Mood.IDLE
    }
    // Priority here differs from mood. Handed-back rows rank above running ones, and running ranks
    // above offline, so an offline screen with 3 running sessions reads "Running: 3" while the
    // mood is WORRIED.
    val verdict = when {
        primaryCard?.isHighRisk == true -> t("One high-risk action needs your confirmation", "有 1 件高风险操作等你确认")
        cards.isNotEmpty() -> t("Decisions waiting: ${cards.size}", "有 ${cards.size} 件等你拍板")
        handedBackCount > 0 -> t("Ready for review: $handedBackCount", "$handedBackCount 条刚做完，等你过目")
        workingCount > 0 -> t("Running: $workingCount", "$workingCount 个正在推进")
        offline -> t("Computer is offline", "暂时连不上电脑")
        else -> t("Idle", "手边清净")
    }
    // The subline adds a count the headline hides when cards are pending, with running winning
    // over handed-back if both exist. With no cards, only SOLO_PHONE mode gets a hint, and
    // otherwise null is passed to the stage.
    val assessment = when {
        cards.isNotEmpty() && workingCount > 0 -> t("Also running: $workingCount", "另有 $workingCount 个正在推进")
        cards.isNotEmpty() && handedBackCount > 0 -> t("Also ready for review: $handedBackCount", "另有 $handedBackCount 条等你过目")
        store.bootMode == HomeStore.BootMode.SOLO_PHONE -> t("This phone is ready. Scan a code to add a computer.", "独立手机节点 · 随时可扫码添电脑")
        else -> null
    }
    // Falls back to the first machine when activeMachineId matches none, so this is null only when
    // machines is empty.
    val activeMachine = store.machines.firstOrNull { it.id == store.activeMachineId } ?: store.machines.firstOrNull()

    // 有决策卡且多于一个会话时，手边列表去掉该卡所在的会话。
    val activeSessions = store.sortedAtHandRows()
    // Example: with rows A and B and the card on A, the list shows only B. With a single row A
    // carrying the card, the list stays [A], so the only session is still listed.
    val sessionsInList = if (primaryCard != null && activeSessions.size > 1) {
        activeSessions.filter { it.id != primaryCard.sessionId }
    } else {
        activeSessions
    }
    // 当前工作区：优先第一个非 bot 会话，否则取第一个。
    val currentPlace = activeSessions.firstOrNull { !it.isBot } ?: activeSessions.firstOrNull()
    // Falls back to a fixed localized label when there is no session or its place has no name; the
    // result feeds the composer's hint and place context.
    val placeName = currentPlace?.place?.name ?: t("this device", "当前工作区")
    // Keeps the machine name up to the first " ·". For example, "Desk · home" becomes "Desk", a
    // name without that separator is kept whole, and the value is null when there is no machine.
    val stageMachine = activeMachine?.name?.substringBefore(" ·")
    // Children are drawn in order (glow, list, bottom fade, dim layer, composer), so the composer
    // always sits above the dim layer.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NowTopGlow(Modifier.align(Alignment.TopCenter))

        // Bottom padding of dockClearance plus 78 dp lets the last item scroll clear of the
        // composer and dock overlaid on the list's bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                top = 12.dp,
                bottom = BelnenixMetrics.dockClearance + 78.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The banner row exists only in DEMO boot mode.
            if (store.bootMode == HomeStore.BootMode.DEMO) {
                item(key = "demo_banner") {
                    DemoBanner(store)
                }
            }

            // Stable item keys let LazyColumn keep each section's state as other sections appear
            // or disappear around it.
            item(key = "now_face_stage") {
                // The hero: the sphere with the headline, then the devices chip when offline, the
                // away chip, or the subline.
                with(NowScreenHeroItem(mood, onStageTap, verdict, p, offline, onNavigateToMe, store, assessment)) { Content() }
            }

            // 待决策区：按需展开。无决策、或写作时不占位；滑动切换多卡。
            if (cards.isNotEmpty() && !composerExpanded) {
                // A tap answers the card through store.answerCard with the chosen button and the
                // picked question option.
                item(key = "decision_deck") {
                    with(NowScreenDecisionDeckItem(cards, store, activity, onError, onOpenSession)) { Content() }
                }
            }

            // 手边：其余活会话。
            if (sessionsInList.isNotEmpty() && !composerExpanded) {
                item(key = "at_hand_unified_card") {
                    AtHandUnifiedSection(
                        sessions = sessionsInList,
                        store = store,
                        onOpenSession = onOpenSession,
                        overlay = overlay,
                    )
                }
            }
        }

        // A 176 dp band fades the list out behind the composer: transparent at the top, 92%
        // background by 42% of its height, and solid at the bottom.
        if (!composerExpanded) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(176.dp)
                    // 底部柔边渐变到实色背景。
                    .background(
                        Brush.verticalGradient(
                            0.0f to Color.Transparent,
                            0.42f to p.bg.copy(alpha = 0.92f),
                            1.0f to p.bg,
                        ),
                    ),
            )
        }
        // While the composer is open, an 80% background layer fades in over everything except the
        // composer.
        AnimatedVisibility(
            visible = composerExpanded,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(p.bg.copy(alpha = 0.80f)),
            )
        }

        // 底部输入框：发送到当前工作区会话，没有会话时新开一个。
        ComposerShell(
            placeholder = t("Share an idea or start a task…", "交代一句灵感，或派个新任务…"),
            isRunning = currentPlace?.isRunning == true,
            statusKey = currentPlace?.let { store.streams[it.id]?.sayStage },
            modelCatalog = currentPlace?.modelState?.catalog,
            modelSelection = currentPlace?.modelState?.requested?.selection,
            availableSessionsForContext = store.rows,
            onSend = { text, sendSelection, ctxIds, images ->
                if (currentPlace == null) {
                    // 无活会话：新开会话，workdir 取首个 place root。
                    val workdir = store.rows.firstNotNullOfOrNull { it.place.root } ?: ""
                    // With no session to send to, a new one is launched using a fixed vendor
                    // string and the first non-null place root among all rows, or an empty workdir
                    // when none has a root; the callback opens the new session id.
                    store.launchNewSession("claude", workdir, text, onError) { sid -> onOpenSession(sid) }
                } else {
                    // Sends to the current session with the composer's model selection, context
                    // ids and images.
                    store.sendSay(
                        currentPlace.id,
                        text,
                        sendSelection,
                        ctxIds,
                        images = images,
                    )
                    // Navigation happens right after sendSay is called, without waiting for any
                    // reply.
                    onOpenSession(currentPlace.id)
                }
            },
            canInterrupt = currentPlace?.canInterrupt == true,
            leadingVendor = currentPlace?.vendor ?: "claude",
            collapsedPlaceholder = t("Start a chat in $placeName…", "在 $placeName 新开一条…"),
            workspaceLabel = placeName,
            machineLabel = stageMachine,
            machineOnline = store.peerOnline || store.bootMode != HomeStore.BootMode.PAIRED_LIVE,
            onExpandedChange = { open ->
                composerExpanded = open
                onWritingChange(open)
            },
            onStop = currentPlace?.takeIf { it.canInterrupt }?.let { row -> { store.interruptSession(row.id) } },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    bottom = if (composerExpanded) 10.dp else BelnenixMetrics.dockHeight + 18.dp,
                ),
        )
    }
}

// MARK: - 决策卡堆叠（审批 + 提问）

/** 多张待决策卡堆叠显示；多卡时横滑切换，背面露两层。 */
@Composable
internal fun DecisionDeckSection(
    cards: List<CardView>,
    sessions: List<SessionRow>,
    onButtonTap: (CardView, CardButton, String?) -> Unit,
    onOpenSession: (String) -> Unit,
) {
    // Shared palette used by all the layers and the front card below.
    val p = BelnenixTheme.p
    // Keyed on the card count, so any add or remove resets the deck to the first card.
    var index by remember(cards.size) { mutableIntStateOf(0) }
    // Clamps a stale index into range. With an empty list this would still yield 0 and cards[0]
    // would throw, so callers must pass at least one card, which NowScreen does.
    val safeIndex = index.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
    val current = cards[safeIndex]
    // Null when the card's session is not in rows, which sends the title to the fallbacks below.
    val row = sessions.firstOrNull { it.id == current.sessionId }
    // Title chain: the session's own displayTitle, then the card's place name, then the vendor's
    // display name.
    val display = row?.displayTitle() ?: current.place.name ?: vendorDisplayName(current.vendor)
    // keyed on the card id so a card switch resets per-card state (not position):
    // a removed card must not carry another card's picked option/flags/drag offset.
    var selectedOption by remember(current.id) { mutableStateOf<String?>(null) }
    // The checkbox starts unticked for every card, so a tick never carries over to the next card.
    var rememberDontAskAgain by remember(current.id) { mutableStateOf(false) }
    // 横滑：像素位移，松手越阈值切卡、否则回弹。
    var dragX by remember(current.id) { mutableFloatStateOf(0f) }
    // Follows dragX during a drag and springs to 0 when it is reset. Because this animation is not
    // keyed on the card, a newly selected card springs in from the offset where the finger let go.
    val animatedDrag by androidx.compose.animation.core.animateFloatAsState(
        targetValue = dragX,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.8f,
            stiffness = 1500f,
        ),
        label = "deckDragX",
    )
    // Prefers allow_once or approve_plan, then the first non-deny button, then any button. For
    // example, [deny, allow_session] yields allow_session, while a card holding only deny yields
    // deny.
    val allowButton = current.buttons.firstOrNull { it.action == "allow_once" || it.action == "approve_plan" }
        ?: current.buttons.firstOrNull { it.action != "deny" }
        ?: current.buttons.firstOrNull()
    // The first session-, always- or project-scoped allow in list order; it is used only when the
    // checkbox is ticked.
    val rememberButton = current.buttons.firstOrNull {
        it.action == "allow_session" || it.action == "allow_always" || it.action == "allow_project"
    }
    // A deny key is shown only when such a button exists.
    val denyButton = current.buttons.firstOrNull { it.action == "deny" }

    // Bottom padding reserves room for the back layers drawn 7 dp and 13 dp below the front card:
    // 8 dp for two cards and 14 dp for three or more.
    val stackSpacing = when {
        cards.size >= 3 -> 14.dp
        cards.size == 2 -> 8.dp
        else -> 0.dp
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = stackSpacing)
            .then(
                if (cards.size > 1) {
                    // Keyed on the count and safeIndex so the gesture restarts whenever they
                    // change; otherwise onDragEnd would keep computing from a stale index.
                    Modifier.pointerInput(cards.size, safeIndex) {
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                when {
                                    // Drag deltas are scaled by 0.65 and clamped to ±160, so
                                    // crossing ±64 takes about 99 px of finger travel. A left
                                    // swipe moves to the next card and a right swipe to the
                                    // previous one, wrapping around. For example, with 3 cards at
                                    // index 0, a right swipe gives (0 − 1 + 3) % 3 = 2.
                                    dragX < -64f -> index = (safeIndex + 1) % cards.size
                                    dragX > 64f -> index = (safeIndex - 1 + cards.size) % cards.size
                                }
                                dragX = 0f
                            },
                            onDragCancel = { dragX = 0f },
                            onHorizontalDrag = { change, delta ->
                                change.consume()
                                dragX = (dragX + delta * 0.65f).coerceIn(-160f, 160f)
                            },
                        )
                    }
                } else {
                    // A single card gets no swipe handling at all.
                    Modifier
                },
            ),
    ) {
        // 背面层：多卡时在底部露出下移的卡背。
        if (cards.size >= 3) {
            // The deepest back layer, inset 20 dp and pushed 13 dp down, is drawn first so it lies
            // under the second layer and the front card.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .height(44.dp)
                    .offset(y = 13.dp)
                    .clip(RoundedCornerShape(BelnenixMetrics.cardRadius))
                    .background(p.deckBack2, RoundedCornerShape(BelnenixMetrics.cardRadius))
                    .border(
                        if (p.isDark) 0.55.dp else 0.75.dp,
                        if (p.isDark) p.liftEdge else p.lineStrong,
                        RoundedCornerShape(BelnenixMetrics.cardRadius),
                    ),
            )
        }
        if (cards.size >= 2) {
            // The nearer back layer is inset 10 dp and pushed 7 dp down, so it sits between the
            // deepest layer and the front card.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .height(44.dp)
                    .offset(y = 7.dp)
                    .clip(RoundedCornerShape(BelnenixMetrics.cardRadius))
                    .background(p.deckBack1, RoundedCornerShape(BelnenixMetrics.cardRadius))
                    .border(
                        if (p.isDark) 0.55.dp else 0.75.dp,
                        if (p.isDark) p.liftEdge else p.lineStrong,
                        RoundedCornerShape(BelnenixMetrics.cardRadius),
                    ),
            )
        }

        // Only the front card moves with the drag, offset by the animated value rounded to whole
        // pixels.
        Column(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(animatedDrag.roundToInt(), 0) }
                .belnenixFloating(BelnenixMetrics.cardRadius)
                .padding(BelnenixMetrics.cardPad),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 头部（头像 + 标题 + 位置）整行可点，跳会话；横滑走外层手势。
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onOpenSession(current.sessionId) },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar, title and subtitle together form the tappable header.
                    AgentTile(
                        vendor = current.vendor,
                        size = 32.dp,
                        tileColor = p.lift,
                    )
                    Column(Modifier.weight(1f)) {
                        BasicText(
                            display,
                            style = BelnenixTheme.t.bodyStrong.copy(color = p.text),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Joins vendor, place name and branch, skipping nulls. For example, a
                        // vendor "X" with no place name on branch "main" gives "X · main".
                        BasicText(
                            listOfNotNull(
                                vendorDisplayName(current.vendor),
                                current.place.name,
                                current.place.branch,
                            ).joinToString(" · "),
                            style = BelnenixTheme.t.caption.copy(color = p.muted),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // 多卡页码 pill（‹ i/n ›），点按切到下一张。
                if (cards.size > 1) {
                    // The page pill only moves forward, wrapping from the last card to the first
                    // like a left swipe.
                    Row(
                        modifier = Modifier
                            .height(26.dp)
                            .clip(CircleShape)
                            .background(p.well, CircleShape)
                            .border(BelnenixMetrics.hairline, p.wellEdge, CircleShape)
                            .clickable { index = (safeIndex + 1) % cards.size }
                            .padding(horizontal = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BelnenixIcon(
                            BelnenixGlyph.CHEVRON_LEFT,
                            tint = p.muted,
                            size = 10.dp,
                        )
                        // Shown 1-based, so the first of three cards reads 1/3.
                        BasicText(
                            "${safeIndex + 1}/${cards.size}",
                            style = BelnenixTheme.t.captionStrong.copy(color = p.text2),
                        )
                        BelnenixIcon(
                            BelnenixGlyph.CHEVRON_RIGHT,
                            tint = p.muted,
                            size = 10.dp,
                        )
                    }
                }
            }

            // A card's own impact text replaces the generated warning; the generated one embeds
            // riskReason or a generic reason.
            if (current.isHighRisk) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(BelnenixMetrics.paperRadius))
                        .background(p.redSoft)
                        .border(BelnenixMetrics.hairline, p.red.copy(alpha = 0.35f), RoundedCornerShape(BelnenixMetrics.paperRadius))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BelnenixIcon(BelnenixGlyph.SHIELD_LOCK, tint = p.redText, size = 16.dp)
                    BasicText(
                        current.impact ?: t(
                            "High Risk · ${current.riskReason ?: "This action has external effects"} · Confirm to allow",
                            "高风险变更（${current.riskReason ?: "涉及外部影响"}），需本人验证后放行",
                        ),
                        Modifier.weight(1f),
                        style = BelnenixTheme.t.captionMedium.copy(color = p.redText),
                    )
                }
            }

            // 待执行的命令：只读渲染在灰框 well 里。
            current.commandText?.takeIf { it.isNotBlank() }?.let { command ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .belnenixCardWell(BelnenixMetrics.paperRadius)
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                ) {
                    // The high-risk flag is passed as the tone for the command rendering.
                    LexicalCommandText(command = command, tone = current.isHighRisk)
                }
            }

            // PLAN：markdown 正文放进灰框 well 只读展示。
            current.planMarkdown?.takeIf { it.isNotBlank() }?.let { plan ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .belnenixCardWell(BelnenixMetrics.paperRadius)
                        .padding(all = 12.dp),
                ) {
                    // Long plans are cut to six lines with an ellipsis.
                    BasicText(
                        plan,
                        style = BelnenixTheme.t.footnote.copy(color = p.prose),
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // 提问型：每个问题渲染为可点选的选项行（选中高亮 + ✓）；选中 id 随按钮回传。
            current.questionPrompts().forEach { question ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    BasicText(
                        question.question,
                        style = BelnenixTheme.t.bodyMedium.copy(color = p.text),
                    )
                    // A single selectedOption is shared by all questions on the card, so only one
                    // option across them is highlighted at a time, and it is passed along with
                    // deny or allow.
                    question.options.forEach { option ->
                        val picked = selectedOption == option.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
                                .background(if (picked) p.selected else p.codeWell)
                                .border(
                                    BelnenixMetrics.hairline,
                                    if (picked) p.violet else p.line,
                                    RoundedCornerShape(BelnenixMetrics.innerRadius),
                                )
                                .clickable { selectedOption = option.id }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BasicText(option.label, style = BelnenixTheme.t.footnoteMedium.copy(color = p.text))
                            if (picked) {
                                BelnenixIcon(BelnenixGlyph.CHECK, tint = p.violet, size = 14.dp)
                            }
                        }
                    }
                }
            }

            // 底栏：记住选择 + 否决 + 主按钮。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox appears only on a non-high-risk card that offers a remember-scoped
                // button. High-risk cards show a note instead, and the 1 dp spacer otherwise keeps
                // SpaceBetween pushing the buttons to the right.
                if (!current.isHighRisk && rememberButton != null) {
                    RememberCheckView(
                        checked = rememberDontAskAgain,
                        label = t("Don't ask again", "不再问"),
                        onToggle = { rememberDontAskAgain = !rememberDontAskAgain },
                    )
                } else if (current.isHighRisk) {
                    BasicText(
                        t("Confirmed on this device", "需在本机当面确认"),
                        style = BelnenixTheme.t.caption.copy(color = p.muted),
                    )
                } else {
                    Spacer(Modifier.size(1.dp))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    denyButton?.let { deny ->
                        BelnenixKeycapButton(
                            label = t("Deny", "拦下"),
                            onClick = { onButtonTap(current, deny, selectedOption) },
                            trailingGlyph = BelnenixGlyph.XMARK,
                        )
                    }
                    // Not rendered when the card has no buttons.
                    allowButton?.let { allow ->
                        val submitted = if (current.isHighRisk || !rememberDontAskAgain || rememberButton == null) allow else rememberButton
                        BelnenixPrimaryButton(
                            label = if (current.isHighRisk) t("Confirm to allow", "验证放行") else t("Allow", "允许运行"),
                            onClick = { onButtonTap(current, submitted, selectedOption) },
                            redTint = current.isHighRisk,
                        )
                    }
                }
            }
        }
    }
}

/** 手边列表行：整行点按进会话，可选长按。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AtHandSessionRow(
    row: SessionRow,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null,
) {
    // Shared palette for the row's tile, title, badges and preview.
    val p = BelnenixTheme.p
    // 运行中的会话显示绿色状态点。
    val isLive: Boolean = row.isRunning
    // A facts summary is used only while the row is handed back and unread; otherwise this is
    // null.
    val summaryLine = row.facts?.summaryLine()?.takeIf { row.isHandedBackUnread }
    // The preview can end up empty when the place name, branch and model short name are all null,
    // in which case the line is skipped below.
    val preview = when {
        !summaryLine.isNullOrBlank() -> summaryLine
        row.said?.text?.isNotBlank() == true -> row.said!!.text
        else -> listOfNotNull(
            row.place.name,
            row.place.branch,
            row.modelState?.effective?.short,
        ).joinToString(" · ")
    }

    // With no onLongPress, combinedClickable registers the tap alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 62.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AgentTile(
            vendor = row.vendor,
            size = 34.dp,
            statusDotColor = if (isLive) p.green else null,
            tileColor = p.lift,
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (row.pinned) {
                        BelnenixIcon(BelnenixGlyph.PIN_ANGLED, tint = p.muted, size = 11.dp)
                    }
                    // The title turns bold while a card waits on the session or its result is
                    // unread.
                    BasicText(
                        row.displayTitle(),
                        style = if (row.isWaitingCard || row.isHandedBackUnread) {
                            BelnenixTheme.t.bodyStrong
                        } else {
                            BelnenixTheme.t.bodyMedium
                        }.copy(color = p.text),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    Modifier.padding(start = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A waiting card outranks the unread state. An unread row shows a dot and its
                    // handed-back time, and any other row shows its last activity.
                    when {
                        row.isWaitingCard ->
                            BasicText(
                                t("Needs You", "待拍板"),
                                style = BelnenixTheme.t.captionStrong.copy(color = p.amber),
                                maxLines = 1,
                            )
                        row.isHandedBackUnread -> {
                            Box(
                                Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(p.unread),
                            )
                            BasicText(
                                formatRelativeStamp(row.handedBack?.at, t("Just now", "刚刚")),
                                style = BelnenixTheme.t.caption.copy(color = p.muted),
                                maxLines = 1,
                            )
                        }
                        else ->
                            BasicText(
                                // 时间戳优先 lastAt，其次 said.at；空则「刚刚」。
                                formatRelativeStamp(row.lastAt ?: row.said?.at, t("Just now", "刚刚")),
                                style = BelnenixTheme.t.caption.copy(color = p.muted),
                                maxLines = 1,
                            )
                    }
                }
            }
            if (preview.isNotEmpty()) {
                // 摘要行：已交回时用 facts 摘要，其次 said 原文，否则位置/分支/模型。
                BasicText(
                    preview,
                    style = BelnenixTheme.t.rowSub.copy(
                        color = if (row.isHandedBackUnread) p.text2 else p.secondary,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Turns an ISO-8601 instant into a relative stamp. Strings without 'T' pass through
 * as-is; blank or unparseable input yields [fallback].
 */
fun formatRelativeStamp(raw: String?, fallback: String): String {
    // Null, empty and whitespace-only input all reach the fallback.
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return fallback
    if (!trimmed.contains('T')) return trimmed
    // Any exception from Instant.parse is swallowed and yields the fallback.
    val instant = runCatching { Instant.parse(trimmed) }.getOrNull() ?: return fallback
    // Instants in the future clamp to 0 seconds and so read as "Just now".
    val seconds = Duration.between(instant, Instant.now()).seconds.coerceAtLeast(0)
    // Integer division floors each unit. For example, 3599 s gives 59 min, 7200 s gives 2 hr and
    // 200000 s gives 2 days.
    return when {
        seconds < 60 -> t("Just now", "刚刚")
        seconds < 3_600 -> t("${seconds / 60} min ago", "${seconds / 60} 分钟前")
        seconds < 86_400 -> t("${seconds / 3_600} hr ago", "${seconds / 3_600} 小时前")
        else -> t("${seconds / 86_400} days ago", "${seconds / 86_400} 天前")
    }
}
