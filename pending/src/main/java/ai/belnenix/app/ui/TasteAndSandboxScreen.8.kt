package ai.belnenix.app.ui

import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.ProjectionNoteItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun ThreadsGallerySubPage(
    store: HomeStore,
    list: List<ProjectionNoteItem>,
    onOpenQuoteSession: (primaryId: String) -> Unit,
) {
    val p = BelnenixTheme.p
    // Null means no sheet is shown; tapping a row sets it, and dismissing or either action clears
    // it.
    var activeNote by remember { mutableStateOf<ProjectionNoteItem?>(null) }

    // The bottom padding adds dockClearance, so the last row can scroll past the dock.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 6.dp,
            end = 16.dp,
            bottom = BelnenixMetrics.dockClearance + 16.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (list.isEmpty()) {
            item(key = "notes_empty") {
                EmptyNotesItem(p, store)
            }
        } else {
            // Keys combine root and file, so two notes with the same root and file in one list
            // give duplicate keys, which LazyColumn rejects at runtime.
            items(list.size, key = { i -> list[i].root + ":" + list[i].file }) { i ->
                NoteItem(list, { activeNote = it }, i)
            }
        }
    }

    activeNote?.let { note ->
        // Strip inline reference tags such as [name#id] before showing the note.
        val cleanedContent = remember(note.content) {
            note.content.replace(Regex("\\[[A-Za-z0-9_-]+#[A-Za-z0-9_-]+\\]"), "").trim()
        }
        PorcelainBottomSheet(onDismiss = { activeNote = null }) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(p.violetSoft, CircleShape)
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    BasicText(note.project, style = BelnenixTheme.t.micro.copy(color = p.violet))
                }
                if (note.updatedAt.isNotBlank()) {
                    // Only the first ten characters are shown; a shorter value is shown whole.
                    BasicText(note.updatedAt.take(10), style = BelnenixTheme.t.kicker.copy(color = p.muted))
                }
            }
            Spacer(Modifier.height(8.dp))
            BasicText(note.title, style = BelnenixTheme.t.headline.copy(color = p.text))
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .belnenixSurface(radius = 16.dp)
                    .padding(14.dp),
            ) {
                // If stripping the tags leaves only whitespace, the summary is shown instead.
                BasicText(
                    text = cleanedContent.ifBlank { note.summary },
                    style = BelnenixTheme.t.footnote.copy(color = p.text2),
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Order here: the sheet is cleared, the seed goes to the fixed primary session,
                // and only then is that session opened.
                BelnenixKeycapButton(
                    label = localizedText("Discuss", "顺着聊"),
                    onClick = {
                        val primaryId = "rv-soul-primary"
                        val seed = localizedText(
                            "Regarding note “${note.title}” in ${note.project}:\n\n${note.summary}",
                            "围绕《${note.title}》（${note.project}）继续聊聊：\n\n${note.summary}",
                        )
                        activeNote = null
                        store.sendSay(primaryId, seed)
                        onOpenQuoteSession(primaryId)
                    },
                    modifier = Modifier.weight(1f),
                )
                // With an empty title and summary, seedText is an empty string; a blank root is
                // replaced by "nowhere", so the working directory passed on is never blank.
                BelnenixPrimaryButton(
                    label = localizedText("Create Matter", "立一件事"),
                    onClick = {
                        val seedText = (note.title + "\n\n" + note.summary).trim()
                        val seedCwd = if (note.root.isBlank()) "nowhere" else note.root
                        activeNote = null
                        store.createOwnerMatter(seedText, seedCwd)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
