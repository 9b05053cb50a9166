/*
 * Draws a stateless tray that summarises a queue of messages and forwards every user action to
 * callbacks supplied by the caller. The three flags decide which controls appear: paused shows the
 * badge and Resume and hides Steer, while canSteer and stopAndSend together gate the per-row send
 * actions. Every per-row callback receives the item's id rather than its text or position, so the
 * caller must resolve ids against its own queue.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.QueuedMessageItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
