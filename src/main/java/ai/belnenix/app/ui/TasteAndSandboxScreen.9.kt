package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.store.ProjectionNoteItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Clickable floating card: a row with a pill-shaped eyebrow and a kicker, then the
// title and, when not blank, a subtitle of up to three lines.
@Composable
private fun TopicCuratorialCard(eyebrow: String, kicker: String, title: String, subtitle: String, onClick: () -> Unit) {
    val p = BelnenixTheme.p
    val t = BelnenixTheme.t
    // clickable comes before padding, so taps register across the card's full 16dp inner margin,
    // not just over the text.
    Column(
        modifier = Modifier.fillMaxWidth().belnenixFloating(22.dp).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Padding is applied after the background, so the violet pill extends 8dp beside and
            // 2dp above and below the eyebrow text.
            Box(Modifier.clip(CircleShape).background(p.violetSoft, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp)) {
                BasicText(eyebrow, style = t.micro.copy(color = p.violet))
            }
            BasicText(kicker, style = t.kicker.copy(color = p.muted))
        }
        BasicText(title, style = t.topicTitle.copy(color = p.text))
        // A blank subtitle is left out entirely; an empty text would still add an extra 9dp
        // spacedBy gap below the title.
        if (subtitle.isNotBlank()) {
            BasicText(subtitle, style = t.rowSub.copy(color = p.secondary), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Reads the current value of a projection note state.
private fun readProjectionNote(note: MutableState<ProjectionNoteItem?>): ProjectionNoteItem? = note.value
