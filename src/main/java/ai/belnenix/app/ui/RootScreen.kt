/*
 * Renders the app's root navigation from plain remembered Compose state: the selected tab, the
 * Taste sub-page, at most one open detail (session id or matter slug), an inline error, the
 * takeover flag, the chat-active flag and the recovery-sheet flag. Keyed effects consume one-shot
 * inputs (a requested tab name and a deep-linked session), time out the pointer banner and clear
 * errors when the boot mode changes. Layout then splits on width: at 600dp or more the list and
 * detail sit in two panes, and below that an AnimatedContent keyed by a string pushes the detail
 * over the list. PrimaryTabBody maps the tab to its screen, and every child screen reports back
 * through callbacks that write the same state. In the callbacks that open a session, the matter
 * slug is cleared and the store starts watching that session.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.DockTabItem
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.PorcelainTabDock
import ai.belnenix.core.design.BottomDockFade
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.delay

/** Root nav container: top banners, the tab dock, and a detail pane shown
 *  beside the tab list on wide screens or pushed over it on narrow ones. */
@Composable
fun RootScreen(
    store: HomeStore,
    overlay: OverlayController,
    activity: FragmentActivity,
    deepLinkedSessionId: String?,
    onDeepLinkConsumed: () -> Unit,
    requestedTabName: String? = null,
    onRequestedTabConsumed: () -> Unit = {},
) {
    val p = BelnenixTheme.p
    var tab by remember { mutableStateOf(MainTab.NOW) }
    // Read only by TasteScreen through PrimaryTabBody. It is set by the requested-tab effect and
    // by onNavigateToSoul, and is never reset when the user switches tabs with the dock.
    var tasteSubPage by remember { mutableIntStateOf(0) }  // 0=Soul, 1=Threads, 2=Mirror(inside Taste)
    // Non-null means a session detail is open. In the narrow layout it competes with
    // openMatterSlug, and detailKey checks the matter slug first.
    var openSessionId by remember { mutableStateOf<String?>(null) }
    var openMatterSlug by remember { mutableStateOf<String?>(null) }
    var inlineError by remember { mutableStateOf<String?>(null) }
    var showTakeover by remember { mutableStateOf(false) }

    // Reported by the Now screen; hides the dock while true.
    var chatActive by remember { mutableStateOf(false) }
    // Keyed on the mnemonic, so a new non-null mnemonic re-creates this state as true, while
    // dismissing the sheet keeps it false until the mnemonic value changes.
    var showRecoverySheet by remember(store.recoveryMnemonic) {
        mutableStateOf(store.recoveryMnemonic != null)
    }

    // Requested tab name: pop any open detail, switch to the named tab,
    // consume once. Unknown names fall back to NOW.
    LaunchedEffect(requestedTabName) {
        val name = requestedTabName
        // A null or blank name returns without calling onRequestedTabConsumed, so nothing is
        // consumed.
        if (name.isNullOrBlank()) return@LaunchedEffect
        // Clearing both detail ids makes the switched tab visible at once in the narrow layout,
        // whose detailKey would otherwise stay on a session or matter.
        openSessionId = null; openMatterSlug = null; inlineError = null
        // Matching is case-insensitive. For example "Taste_Threads" lowercases to "taste_threads",
        // which sets sub-page 1 before the tab becomes TASTE.
        when (name.lowercase()) {
            "me" -> tab = MainTab.ME
            "spaces" -> tab = MainTab.SPACES
            // Taste sub-views land directly on their page.
            "taste_mirror" -> { tasteSubPage = 2; tab = MainTab.TASTE }
            "taste_threads" -> { tasteSubPage = 1; tab = MainTab.TASTE }
            "taste", "taste_soul" -> { tasteSubPage = 0; tab = MainTab.TASTE }
            else -> tab = MainTab.NOW
        }
        // Runs only after the state writes. If the caller then resets the name to null, the effect
        // restarts and exits at the blank check.
        onRequestedTabConsumed()
    }

    // Clear the pointer banner after an interval so it never permanently
    // buries the screen.
    val banner = store.pointerBanner
    // A new banner value cancels the running coroutine and restarts the 3800 ms wait, so each
    // banner gets its own full interval.
    LaunchedEffect(banner) {
        // Reads the store again rather than the captured value, so a null banner starts no timer.
        if (store.pointerBanner != null) {
            delay(3800)
            store.dismissPointerBanner()
        }
    }

    // Clear any stale error whenever the boot mode changes.
    val bootMode = store.bootMode
    // Also runs once on first composition, where it clears the initially-null error.
    LaunchedEffect(bootMode) {
        inlineError = null
    }

    // Deep-linked session: open it and consume once.
    LaunchedEffect(deepLinkedSessionId) {
        val id = deepLinkedSessionId
        // A null or blank id neither opens anything nor calls onDeepLinkConsumed.
        if (!id.isNullOrBlank()) {
            inlineError = null
            // An open matter would win over the session, so it is closed.
            openMatterSlug = null
            openSessionId = id
            // Called after the local state is set, in the same order used by every other
            // open-session path in this function.
            store.openAndWatchSession(id)
            onDeepLinkConsumed()
        }
    }

    if (showTakeover) {
        // Full-takeover desk view replaces everything (chrome + dock).
        BackHandler { showTakeover = false }
        // Picks the machine whose id equals activeMachineId. If none matches, macName falls back
        // to the localized default.
        val mac = store.machines.firstOrNull { it.id == store.activeMachineId }
        val macName = mac?.name ?: localizedText("Your computer", "你的电脑")
        DeskTakeoverScreen(macName) { showTakeover = false }
        // Returning here means nothing below is composed while the takeover shows: no banners,
        // panes, dock or recovery sheet. The effects above stay active.
        return
    }

    // Rebuilt on every recomposition from store state, so the dots track cards, proposals and peer
    // status without extra bookkeeping.
    val dockItems = MainTab.entries.map { entry ->
        // Dot per tab: pending cards, taste proposals, or an offline peer.
        val dotColor = when {
            entry == MainTab.NOW && store.cards.isNotEmpty() -> p.amber
            entry == MainTab.TASTE && store.projection.proposals.isNotEmpty() -> p.violet
            // The ME dot appears only in the PAIRED_LIVE boot mode and only while the peer is
            // offline, so other boot modes never show it.
            entry == MainTab.ME && store.bootMode == HomeStore.BootMode.PAIRED_LIVE &&
                !store.peerOnline -> p.amber
            else -> null
        }
        // The last argument repeats the NOW dot condition: amber when cards exist, null for every
        // other tab.
        DockTabItem(
            entry,
            stringResource(entry.titleRes),
            entry.glyphOutline,
            entry.glyphFilled,
            dotColor,
            if (entry == MainTab.NOW && store.cards.isNotEmpty()) p.amber else null,
        )
    }

    // An open session paints the root with the chat canvas colour.
    val rootBg = if (openSessionId != null) p.chatCanvas else p.bg
    BoxWithConstraints(Modifier.fillMaxSize().background(rootBg)) {
        // Width over height, guarded so a zero height yields 1f instead of dividing by zero.
        val tabletAspect = if (maxHeight > 0.dp) maxWidth / maxHeight else 1f
        // For example, 800x900dp gives about 0.89, so it counts as a tablet. 800x400dp gives 2.0,
        // so it is wide but not a tablet, and keeps the fixed list width.
        val isTablet = maxWidth >= 600.dp && tabletAspect in 0.78f..1.28f
        val isWide = maxWidth >= 600.dp
        // List pane width: half the canvas on tablets (clamped), fixed otherwise.
        val listWidth = if (isTablet) (maxWidth * 0.5f).coerceIn(300.dp, 420.dp) else 380.dp
        // Banners stack above the panes in this column, so showing one shrinks the pane area that
        // the weighted child below fills.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // An agent still holds temporary access to the phone: show it
            // with a control to revoke.
            store.activePhoneLease?.let { lease ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
                        .background(p.redSoft)
                        .border(BelnenixMetrics.hairline, p.red, RoundedCornerShape(BelnenixMetrics.innerRadius))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the agent text take the leftover width, which keeps the
                    // revoke label pinned at the row's end.
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Small solid dot that marks the lease row.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(p.red))
                        BasicText(
                            text = localizedText(
                                "${lease.agent} has temporary access to ${lease.apps.joinToString(", ")}",
                                "${lease.agent} 正在受限访问：${lease.apps.joinToString("、")}",
                            ),
                            style = BelnenixTheme.t.captionStrong.copy(color = p.redText),
                        )
                    }
                    // The row reads activePhoneLease during composition, so it disappears once the
                    // store clears the lease after revoking.
                    BasicText(
                        text = localizedText("Revoke access", "急停收回"),
                        modifier = Modifier.clickable { store.revokeActivePhoneLease() },
                        style = BelnenixTheme.t.captionStrong.copy(color = p.red),
                    )
                }
            }
            // Pointer banner: hidden on the home feed and while its own
            // session is already open.
            val pointerBanner = store.pointerBanner
            // True only on NOW with no detail open, the one place the banner is always hidden.
            val onHome = tab == MainTab.NOW && openSessionId == null && openMatterSlug == null
            // The banner is a pair of session id and text. It is also hidden while that same
            // session is the open one.
            AnimatedVisibility(
                visible = pointerBanner != null &&
                    !onHome && pointerBanner.first != openSessionId,
                enter = fadeIn(), exit = fadeOut(),
            ) {
                // While the exit fade runs after the banner turns null, this let renders nothing,
                // so the row vanishes rather than fading its text.
                pointerBanner?.let { (sid, text) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
                            .clickable {
                                // Tapping opens the banner's session and dismisses the banner in
                                // one step; an open matter is closed, or it would win.
                                openMatterSlug = null
                                // Clears the matter first because the narrow layout's detailKey
                                // checks the matter slug before the session.
                                openSessionId = sid
                                store.openAndWatchSession(sid)
                                store.dismissPointerBanner()
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        BasicText(text, style = BelnenixTheme.t.caption.copy(color = p.amber))
                    }
                }
            }
            // Tapping anywhere on this row clears the error. The OK label has no handler of its
            // own.
            if (!inlineError.isNullOrBlank()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
                        .background(p.redSoft)
                        .clickable { inlineError = null }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The elvis fallback only satisfies the type; the blank check above already
                    // rules out null here.
                    BasicText(inlineError ?: "", style = BelnenixTheme.t.caption.copy(color = p.redText))
                    BasicText(localizedText("OK", "知道了"), style = BelnenixTheme.t.captionStrong.copy(color = p.red))
                }
            }

            // Depends on width alone; the aspect check only changes listWidth.
            if (isWide) {
                // Side-by-side panes; the list column keeps its dock inside
                // itself (list pane only).
                Row(Modifier.weight(1f)) {
                    // List pane + its dock (dock spans the list column only).
                    Box(
                        Modifier.width(listWidth).fillMaxHeight()
                            .background(p.bg),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Same callbacks as the narrow root branch below, so both layouts set the
                        // detail state the same way.
                        PrimaryTabBody(
                            tab, tasteSubPage, store, overlay, activity,
                            onOpenSession = { sessionId ->
                                openSessionId = sessionId
                                openMatterSlug = null
                                store.openAndWatchSession(sessionId)
                            },
                            onOpenMatter = { slug ->
                                openMatterSlug = slug
                                openSessionId = null
                            },
                            onNavigateToSoul = {
                                tasteSubPage = 0
                                tab = MainTab.TASTE
                            },
                            onNavigateToMe = { tab = MainTab.ME },
                            onShowTakeover = { showTakeover = true },
                            onWritingChange = { chatActive = it },
                            onErrorChange = { inlineError = it },
                        )
                        // The fade shows behind the dock on every tab except NOW. Both the fade
                        // and the dock disappear while chatActive is true.
                        if (!chatActive && tab != MainTab.NOW) {
                            BottomDockFade(Modifier.align(Alignment.BottomCenter))
                        }
                        if (!chatActive) {
                            PorcelainTabDock(
                                dockItems,
                                tab.ordinal,
                                { _, entry -> tab = entry },
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .navigationBarsPadding()
                                    .padding(bottom = 12.dp),
                            )
                        }
                    }
                    // Hairline divider between the two panes.
                    Box(Modifier.width(BelnenixMetrics.hairline).fillMaxHeight().background(p.line))
                    // Detail pane (shows the first session if none picked;
                    // empty when no sessions exist yet).
                    Box(
                        Modifier.weight(1f).fillMaxHeight(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Captured into a local so the null check in the when smart-casts it for
                        // MatterDeskScreen.
                        val liveDetailSlug = openMatterSlug
                        // Without a picked session, the first at-hand row is shown. That fallback
                        // does not call openAndWatchSession, and openSessionId stays null.
                        val shown = openSessionId ?: store.sortedAtHandRows().firstOrNull()?.id
                        // The matter wins over the session. With neither, the detail pane is
                        // empty.
                        when {
                            liveDetailSlug != null -> MatterDeskScreen(
                                store,
                                liveDetailSlug,
                                { openMatterSlug = null },
                                { sessionId ->
                                    openMatterSlug = null
                                    openSessionId = sessionId
                                    store.openAndWatchSession(sessionId)
                                },
                            )
                            // Compared with the narrow layout, the fifth and sixth arguments are
                            // false and a no-op here, and true with a callback that clears
                            // openSessionId there.
                            shown != null -> SessionScreen(
                                store, overlay, shown, activity,
                                false, {},
                                { showTakeover = true },
                                { inlineError = it },
                            )
                        }
                    }
                }
            } else {
                // Phone/narrow: detail pushed over the list, predictive-back aware.
                var backProgress by remember { mutableFloatStateOf(0f) }
                // For example, slug "plans" gives "matter:plans". A matter and a session together
                // still yield the matter key.
                val detailKey = when {
                    openMatterSlug != null -> "matter:$openMatterSlug"
                    openSessionId != null -> "session:$openSessionId"
                    else -> "root"
                }
                // Controls which back handler is registered.
                val onDetail = openMatterSlug != null || openSessionId != null
                if (!onDetail) {
                    // At the root on a secondary tab, back lands on NOW.
                    if (tab != MainTab.NOW) {
                        // At the NOW root no handler is registered here, so back falls through to
                        // whatever handles it outside this screen.
                        BackHandler { tab = MainTab.NOW }
                    }
                } else {
                    // Predictive back is live only while a detail is open.
                    PredictiveBackHandler { progress ->
                        try {
                            // Suspends until the gesture finishes. A cancelled gesture throws out
                            // of collect, so the two clears below are skipped and the detail stays
                            // open.
                            progress.collect { event -> backProgress = event.progress }
                            // Clearing both ids moves detailKey to "root", which runs the back
                            // transition.
                            openMatterSlug = null
                            openSessionId = null
                        } finally {
                            // Resets the shrink for both the committed and the cancelled gesture.
                            backProgress = 0f
                        }
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Keyed by the detail string, so moving from one session to another is also a
                    // transition.
                    AnimatedContent(
                        targetState = detailKey,
                        transitionSpec = {
                            val forward = targetState != "root" && initialState == "root"
                            if (forward) {
                                // Forward push: the detail slides in while the list scales back.
                                (slideInHorizontally(spring(dampingRatio = 0.9f, stiffness = 400f)) { (it * 0.92f).toInt() } + fadeIn(tween(150))) togetherWith
                                    (scaleOut(tween(220), targetScale = 0.96f) + fadeOut(tween(180)))
                            } else if (targetState == "root" && initialState != "root") {
                                // Back returns decisively (slide right) with a calm settle.
                                (scaleIn(tween(200), initialScale = 0.96f) + fadeIn(tween(160))) togetherWith
                                    (slideOutHorizontally(spring(dampingRatio = 0.92f, stiffness = 1500f)) { it } + fadeOut(tween(160)))
                            } else {
                                // Reached when one detail replaces another, for example a matter
                                // opening a session.
                                fadeIn(tween(140)) togetherWith fadeOut(tween(120))
                            }
                        },
                        label = "rootDetailSpringNav",
                    ) { key ->
                        // The detail shrinks slightly while the back gesture is in progress.
                        val detailModifier = Modifier.fillMaxSize().graphicsLayer {
                            // Progress runs from 0 to 1, so the scale runs from 1 down to 0.94. At
                            // 0.5 it is 0.97.
                            val scale = 1f - backProgress * 0.06f
                            scaleX = scale
                            scaleY = scale
                        }
                        when {
                            // The slug comes from the key, not from state, so an exiting matter
                            // keeps rendering its own slug during the animation.
                            key.startsWith("matter:") -> Box(detailModifier) {
                                MatterDeskScreen(
                                    store,
                                    key.removePrefix("matter:"),
                                    { openMatterSlug = null },
                                    { sessionId ->
                                        openMatterSlug = null
                                        openSessionId = sessionId
                                        store.openAndWatchSession(sessionId)
                                    },
                                )
                            }
                            // The same applies to the session id, which keeps the outgoing session
                            // intact while it slides out.
                            key.startsWith("session:") -> Box(detailModifier) {
                                SessionScreen(
                                    store, overlay, key.removePrefix("session:"), activity,
                                    true, { openSessionId = null },
                                    { showTakeover = true },
                                    { inlineError = it },
                                )
                            }
                            else -> Box(Modifier.fillMaxSize()) {
                                // Mirrors the wide layout's list pane, including the dock and fade
                                // rules.
                                PrimaryTabBody(
                                    tab, tasteSubPage, store, overlay, activity,
                                    onOpenSession = { sessionId ->
                                        openSessionId = sessionId
                                        openMatterSlug = null
                                        store.openAndWatchSession(sessionId)
                                    },
                                    onOpenMatter = { slug ->
                                        openMatterSlug = slug
                                        openSessionId = null
                                    },
                                    onNavigateToSoul = {
                                        tasteSubPage = 0
                                        tab = MainTab.TASTE
                                    },
                                    onNavigateToMe = { tab = MainTab.ME },
                                    onShowTakeover = { showTakeover = true },
                                    onWritingChange = { chatActive = it },
                                    onErrorChange = { inlineError = it },
                                )
                                if (!chatActive && tab != MainTab.NOW) {
                                    BottomDockFade(Modifier.align(Alignment.BottomCenter))
                                }
                                if (!chatActive) {
                                    PorcelainTabDock(
                                        dockItems,
                                        tab.ordinal,
                                        { _, entry -> tab = entry },
                                        Modifier
                                            .align(Alignment.BottomCenter)
                                            .navigationBarsPadding()
                                            .padding(bottom = 12.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Recovery phrase sheet while a mnemonic is pending.
        if (showRecoverySheet && store.recoveryMnemonic != null) {
            // Closing the sheet or tapping Done sets the flag false. The remember key in the
            // flag's declaration keeps it false until the mnemonic changes.
            PorcelainBottomSheet({ showRecoverySheet = false }, Modifier.align(Alignment.BottomCenter)) {
                // The enclosing check already rules out a null mnemonic; orEmpty only satisfies
                // the type.
                BasicText(store.recoveryMnemonic.orEmpty(), style = BelnenixTheme.t.captionStrong)
                BasicText(
                    text = localizedText("Done", "完成"),
                    modifier = Modifier.clickable { showRecoverySheet = false },
                    style = BelnenixTheme.t.captionStrong.copy(color = p.amber),
                )
            }
        }
    }
}

/** The top-level list-pane body for the active tab. */
@Composable
private fun PrimaryTabBody(
    tab: MainTab,
    tasteSubPage: Int,
    store: HomeStore,
    overlay: OverlayController,
    activity: FragmentActivity,
    onOpenSession: (String) -> Unit,
    onOpenMatter: (String) -> Unit,
    onNavigateToSoul: () -> Unit,
    onNavigateToMe: () -> Unit = {},
    onShowTakeover: () -> Unit,
    onWritingChange: (Boolean) -> Unit,
    onErrorChange: (String) -> Unit,
) = when (tab) {
    // NOW is the only screen given onWritingChange and onErrorChange, so chatActive and
    // inlineError from the tab body come only from it.
    MainTab.NOW -> NowScreen(
        store,
        overlay,
        activity,
        onOpenSession,
        onNavigateToSoul,
        onNavigateToMe,
        onWritingChange,
        onErrorChange,
    )
    // Only SPACES receives onOpenMatter, so in the tab body matters open only from here.
    MainTab.SPACES -> SpacesScreen(
        store,
        overlay,
        onOpenSession,
        onOpenMatter,
    )
    // Only TASTE reads tasteSubPage.
    MainTab.TASTE -> TasteScreen(
        store,
        overlay,
        tasteSubPage,
        onOpenSession,
    )
    // ME is the only tab screen that can trigger the takeover.
    MainTab.ME -> MeScreen(
        store, overlay,
        onShowTakeover,
    )
}
