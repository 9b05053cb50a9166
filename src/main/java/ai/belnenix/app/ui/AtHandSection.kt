/*
 * Renders the at-hand list of session rows as a labelled, floating card that sits inside one lazy
 * list item. The top-level function builds a fresh AtHandSection from its arguments on each call
 * and runs the class's invoke inside a with block, so the same LazyItemScope receiver carries
 * through. Each row can be tapped, swiped or long-pressed. A tap passes the row id to
 * onOpenSession. A swipe or a choice from the long-press tray goes to HomeStore as mark-read,
 * dismiss or pin-toggle calls. Each label, icon and action choice is read from the row's state at
 * the moment of composition or of the press.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.HandSwipeBox
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.SectionLabelRow
import ai.belnenix.core.design.TrayAction
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.SessionRow
import ai.belnenix.core.store.isHandedBackUnread
import ai.belnenix.core.store.isWaitingCard
import ai.belnenix.core.store.vendorDisplayName

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 「手边」section: a label row followed by a floating card of swipeable session rows.
internal class AtHandSection(
    private val atHandRows: List<SessionRow>,
    private val store: HomeStore,
    private val onOpenSession: (String) -> Unit,
    private val overlay: OverlayController,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only run with a lazy item
     * receiver. The wrapper below provides that receiver together with the instance through
     * with(...).
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // An 8dp gap separates the label row from the card.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One row gives a null count, and three rows give 3. An empty list still draws the
            // label and an empty card.
            SectionLabelRow(
                title = localizedText("In progress", "手边"),
                // The count is only shown once there are two or more rows.
                count = if (atHandRows.size >= 2) atHandRows.size else null,
            )
            Column(
                modifier = Modifier.fillMaxWidth().belnenixFloating(corner = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A hairline goes before every row except the first, so n rows get n−1 separators,
                // each inset by 62dp.
                atHandRows.forEachIndexed { idx, row ->
                    if (idx > 0) RowHairline(inset = 62.dp)
                    // Swipe action: "Mark as read" for an unread hand-back,
                    // "Dismiss" otherwise.
                    val swipeLabel = if (row.isHandedBackUnread())
                        // The swipe uses the short Chinese label, while the tray below uses the
                        // longer "标记为已读".
                        localizedText("Mark as read", "已读")
                    else localizedText("Dismiss", "收起")
                    // Only the mark-read swipe gets the CHECK glyph. The dismiss swipe passes no
                    // icon.
                    val swipeIcon = if (row.isHandedBackUnread()) BelnenixGlyph.CHECK else null
                    // Waiting cards do not allow a full swipe. onCommitted checks
                    // isHandedBackUnread again, the same test the label used, so the store call
                    // lines up with the label shown.
                    HandSwipeBox(
                        actionLabel = swipeLabel,
                        icon = swipeIcon,
                        allowFullSwipe = !row.isWaitingCard(),
                        onCommitted = {
                            if (row.isHandedBackUnread()) store.markSessionRead(row.id)
                            else store.dismissFromAtHand(row.id)
                        },
                    ) {
                        // The tray is built when the long press happens, using the captured row.
                        // listOfNotNull drops null parts of the subtitle, so a null branch gives
                        // "vendor · name" with no trailing separator.
                        AtHandSessionRow(
                            row = row,
                            onClick = { onOpenSession(row.id) },
                            onLongPress = {
                                // ⋯ tray: Mark as read (when unread) ·
                                // Pin to the top ⇄ Unpin · Dismiss.
                                val title = row.displayTitle()
                                val subtitle = listOfNotNull(
                                    vendorDisplayName(row.vendor),
                                    row.place.name,
                                    row.place.branch,
                                ).joinToString(" · ")
                                val actions = buildList {
                                    // The mark-read entry appears only for unread hand-backs, so
                                    // the tray holds either two or three actions.
                                    if (row.isHandedBackUnread()) {
                                        add(TrayAction(
                                            text = localizedText("Mark as read", "标记为已读"),
                                            systemImage = BelnenixGlyph.CHECK,
                                            onClick = { store.markSessionRead(row.id) },
                                        ))
                                    }
                                    // This label follows row.pinned as it stood when the tray was
                                    // built. togglePinSession receives the whole row, not just its
                                    // id.
                                    add(TrayAction(
                                        text = localizedText(
                                            if (row.pinned) "Unpin" else "Pin to the top",
                                            if (row.pinned) "取消置顶" else "置顶到手边最前",
                                        ),
                                        systemImage = BelnenixGlyph.PIN_ANGLED,
                                        onClick = { store.togglePinSession(row) },
                                    ))
                                    // Dismiss always comes last and calls the same
                                    // dismissFromAtHand as the swipe.
                                    add(TrayAction(
                                        text = localizedText("Dismiss", "从手边收起"),
                                        systemImage = BelnenixGlyph.XMARK,
                                        onClick = { store.dismissFromAtHand(row.id) },
                                    ))
                                }
                                overlay.showTray(title, subtitle, actions)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** The at-hand list as NowScreen calls it, inside a lazy list item; [store] takes the row actions. */
@Composable
internal fun LazyItemScope.AtHandUnifiedSection(
    sessions: List<SessionRow>,
    store: HomeStore,
    onOpenSession: (String) -> Unit,
    overlay: OverlayController,
) = with(AtHandSection(sessions, store, onOpenSession, overlay)) { invoke() }
