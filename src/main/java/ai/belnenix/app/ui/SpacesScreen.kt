/*
 * Groups chats and matters into spaces and draws the Spaces tab: open matters, one card per space
 * and a block of standalone chats. Once a space card is tapped, that space's detail screen takes
 * the list's place. spaceGroups rebuilds the groups from the store on every recomposition, and
 * SpacesScreen keeps only the key of the opened space, so the detail view always follows the
 * store's current rows and matters. The detail screen narrows the group with filterProject using a
 * per-space search query, and lists matching matters before matching chats. MatterListRow and
 * SessionLineRow are the row layouts for one matter and one chat.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.AgentTile
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.GlassCircleButton
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.SectionLabelRow
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MatterCanvasState
import ai.belnenix.core.store.SessionRow
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One space: the chats listed under a section key, with the matters kept there. */
internal data class SpaceGroup(
    val key: String,
    val name: String,
    val rows: List<SessionRow>,
    val matters: List<MatterCanvasState>,
)

/**
 * Groups the chats by [SessionRow.sectionKey] and puts each matter under its space key; chats with
 * no place ("nowhere") are standalone and form no space.
 */
internal fun spaceGroups(rows: List<SessionRow>, matters: List<MatterCanvasState>): List<SpaceGroup> {
    /**
     * Only rows are filtered on "nowhere". groupBy keeps keys in the order their first row
     * appears, and each key's rows keep their input order.
     */
    val byKey = rows.filter { it.sectionKey() != "nowhere" }.groupBy { it.sectionKey() }
    /**
     * Keys from chats come first, then any matter space keys not already present. distinct keeps
     * the first occurrence, so each key yields exactly one group. A space holding only matters
     * still gets a group, with empty rows.
     */
    return (byKey.keys + matters.map { it.spaceKey }).distinct().map { key ->
        val chats = byKey[key].orEmpty()
        // The name is the first chat's non-null place name. Otherwise it is the text after the
        // last '/', so "/work/notes" gives "notes". A key ending in '/', such as "work/", has an
        // empty tail, so the whole key is used.
        SpaceGroup(
            key = key,
            name = chats.firstNotNullOfOrNull { it.place.name } ?: key.substringAfterLast('/').ifEmpty { key },
            rows = chats,
            matters = matters.filter { it.spaceKey == key },
        )
    }
}

/** A project's matters and chats whose title holds the query. */
internal fun filterProject(group: SpaceGroup, query: String): Pair<List<MatterCanvasState>, List<SessionRow>> {
    // Surrounding whitespace is dropped, so "  api " searches for "api".
    val q = query.trim()
    // An empty or whitespace-only query returns the whole group unfiltered.
    if (q.isEmpty()) return group.matters to group.rows
    // Matching is a case-insensitive substring test: matters are matched on title and chats on
    // displayTitle(), so "API" matches "Fix api client".
    return group.matters.filter { it.title.contains(q, ignoreCase = true) } to
        group.rows.filter { it.displayTitle().contains(q, ignoreCase = true) }
}

/** The Spaces tab: open matters, the spaces with their chats and matters, and standalone chats. */
@Composable
fun SpacesScreen(
    store: HomeStore,
    overlay: OverlayController,
    onOpenSession: (String) -> Unit,
    onOpenMatter: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    // Only the key is held, so the opened space is looked up again in fresh groups on each pass.
    var openSpaceKey by remember { mutableStateOf<String?>(null) }
    val groups = spaceGroups(store.rows, store.matters)
    // If the stored key matches no current group, for example because the space has no chats or
    // matters left, openGroup is null and the list is drawn; the key itself stays set.
    val openGroup = groups.firstOrNull { it.key == openSpaceKey }
    if (openGroup != null) {
        // The early return replaces the whole list with the detail screen. Its back action clears
        // the key, which brings the list back.
        ProjectDetailScreen(openGroup, { openSpaceKey = null }, onOpenSession, onOpenMatter)
        return
    }
    // Closed matters are left out. Open matters are gathered from every space, not only one.
    val openMatters = store.matters.filter { !it.isClosed }
    // These are exactly the rows that spaceGroups leaves out.
    val standaloneRows = store.rows.filter { it.sectionKey() == "nowhere" }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(p.bg).statusBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            BasicText(localizedText("Spaces", "空间"), style = BelnenixTheme.t.largeTitle.copy(color = p.text))
        }
        item {
            // The item is always present, so the section can animate in and out as the open-matter
            // count crosses zero.
            AnimatedVisibility(visible = openMatters.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionLabelRow(localizedText("Open Matters", "进行中的事项"), openMatters.size)
                    OpenMattersColumnContent(openMatters, onOpenMatter).invoke(this@AnimatedVisibility)
                }
            }
        }
        // The Projects header appears only when at least one space exists, and shows the number of
        // spaces.
        if (groups.isNotEmpty()) {
            item { SectionLabelRow(localizedText("Projects", "项目"), groups.size) }
        }
        // Items are keyed by space key, which is unique after distinct(), so each card's item
        // state stays with its space when the order changes.
        items(groups, key = { it.key }) { group ->
            SpaceGroupRow(group) { openSpaceKey = group.key }
        }
        if (standaloneRows.isNotEmpty()) {
            item { StandaloneChatsItem(p, standaloneRows, onOpenSession) }
        }
    }
}

/** A space's card: its name and how many chats and matters it holds. */
@Composable
private fun SpaceGroupRow(group: SpaceGroup, onClick: () -> Unit) {
    val p = BelnenixTheme.p
    Row(
        modifier = Modifier.fillMaxWidth().belnenixSurface(18.dp).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a space whose key is exactly "grokbot" gets the bot-face glyph; every other space
        // gets the folder glyph.
        BelnenixIcon(if (group.key == "grokbot") BelnenixGlyph.BOT_FACE else BelnenixGlyph.DOCK_FOLDER, p.secondary, size = 20.dp)
        Column(Modifier.weight(1f)) {
            BasicText(group.name, style = BelnenixTheme.t.bodyStrong.copy(color = p.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
            val n = group.rows.size
            val m = group.matters.size
            // English uses "1 chat" for one and "n chats" otherwise; the Chinese form is the same
            // for every count.
            val chats = localizedText(if (n == 1) "1 chat" else "$n chats", "$n 个对话")
            // This segment carries its own leading separator and is empty at zero, so plain
            // concatenation works: 1 chat and 3 matters give "1 chat · 3 matters", and 0 matters
            // give "1 chat".
            val matters = if (m == 0) "" else localizedText(if (m == 1) " · 1 matter" else " · $m matters", " · $m 件事项")
            BasicText(chats + matters, style = BelnenixTheme.t.footnote.copy(color = p.muted))
        }
        BelnenixIcon(BelnenixGlyph.CHEVRON_RIGHT, p.muted, size = 12.dp)
    }
}

/** A project: search, then its matters and its chats. */
@Composable
private fun ProjectDetailScreen(
    group: SpaceGroup,
    onBack: () -> Unit,
    onOpenSession: (String) -> Unit,
    onOpenMatter: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    // The system back gesture does the same as the chevron button and returns to the list.
    BackHandler(onBack = onBack)
    // Keyed on the space key, so opening a different space starts with an empty query. The same
    // space keeps its query across recompositions.
    val searchQuery = remember(group.key) { mutableStateOf("") }
    val (filteredMatters, filteredRows) = filterProject(group, searchQuery.value)
    Column(Modifier.fillMaxSize().background(p.bg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlassCircleButton(glyph = BelnenixGlyph.CHEVRON_LEFT, onClick = onBack, size = 36.dp)
            BasicText(group.name, style = BelnenixTheme.t.headline.copy(color = p.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The search field appears only when the space has chats. A space holding only matters
        // offers no search, so its query stays empty and everything is listed.
        AnimatedVisibility(visible = group.rows.isNotEmpty()) {
            ProjectDetailSearchField(p, group.name, searchQuery).invoke(this)
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 120.dp)) {
            // The label is drawn only when something matches, so a query that matches nothing
            // leaves the list empty.
            if (filteredMatters.isNotEmpty() || filteredRows.isNotEmpty()) {
                item { ProjectDetailTodayLabel(p).invoke(this) }
            }
            // Matters come before chats. Each item reads its entry by index from the filtered
            // lists computed above.
            items(filteredMatters.size) { index ->
                ProjectDetailMatterItems(filteredMatters, onOpenMatter).invoke(this, index)
            }
            items(filteredRows.size) { index ->
                ProjectDetailSessionItems(filteredMatters, filteredRows, onOpenSession).invoke(this, index)
            }
        }
    }
}

/** A matter in a list: its title, status line and latest activity; [reverseOrder] means the feed runs newest first. */
@Composable
internal fun MatterListRow(state: MatterCanvasState, reverseOrder: Boolean, onClick: () -> Unit) {
    val p = BelnenixTheme.p
    // The latest entry is the first one when the feed runs newest first, and the last one
    // otherwise. An empty feed gives null, and the activity line is left out.
    val latest = if (reverseOrder) state.activityFeed.firstOrNull() else state.activityFeed.lastOrNull()
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            // The icon is violet only while the matter is neither paused nor closed.
            BelnenixIcon(BelnenixGlyph.SCOPE_TARGET, if (state.isPaused || state.isClosed) p.muted else p.violet, size = 20.dp)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(state.title, style = BelnenixTheme.t.bodyMedium.copy(color = p.text), maxLines = 2, overflow = TextOverflow.Ellipsis)
            BasicText(state.statusLine, style = BelnenixTheme.t.footnote.copy(color = p.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            latest?.let { BasicText(it, style = BelnenixTheme.t.caption.copy(color = p.muted), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // The unread count is shown only when it is above zero.
        if (state.unreadMoments > 0) {
            BasicText("${state.unreadMoments}", style = BelnenixTheme.t.captionStrong.copy(color = p.unread))
        }
    }
}

/** A chat in a list: vendor tile with its state, title and, with [showSaid], its last words. */
@Composable
internal fun SessionLineRow(row: SessionRow, onClick: () -> Unit, showSaid: Boolean = false) {
    val p = BelnenixTheme.p
    // Branch order sets precedence: a chat that is both waiting on a card and running shows amber.
    // When no case applies, null is passed and no dot is drawn.
    val dot = when {
        row.isWaitingCard -> p.amber
        row.isRunning -> p.green
        row.isHandedBackUnread -> p.unread
        else -> null
    }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AgentTile(row.vendor, 32.dp, statusDotColor = dot)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(row.displayTitle(), style = BelnenixTheme.t.bodyMedium.copy(color = p.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
            val said = row.said?.text.orEmpty()
            // The last words appear only when the caller asks for them and the text is not blank;
            // a missing said counts as empty.
            if (showSaid && said.isNotBlank()) {
                BasicText(said, style = BelnenixTheme.t.footnote.copy(color = p.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
