/*
 * Draws one entry of a session stream as Compose UI, picking a layout from the concrete StreamItem
 * subtype in a single when. The caller supplies the item, presentation flags (bubbles, grouping,
 * conversational), a receipt string and callbacks. The function keeps no state of its own apart
 * from remembered expansion, scroll positions and stable lambdas. User actions leave only through
 * onClick, onOpenArtifact, onLinkClick, onSandboxMessage and the system clipboard. Markdown prose
 * and images go through BelnenixMarkdownView, and HTML artifacts go through ArtifactWebSandbox.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCodePaper
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.StreamItem
import ai.belnenix.core.store.vendorDisplayName

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Part of SessionScreen.kt: the StreamItemBlock composable, which draws one entry of the
// session stream according to its kind. Members used here that are declared elsewhere:
//   private fun showsCopyAction(markdown: String, conversational: Boolean): Boolean

@Composable
private fun StreamItemBlock(
    item: StreamItem,
    sessionId: String,
    store: HomeStore,
    receipt: String?,
    onClick: (() -> Unit)? = null,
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
                // 收件戳：过期或发送失败时标红；有 onClick 时可点。
                if (!receipt.isNullOrBlank()) {
                    // Because expired is compared with true, a null value counts as not expired. A
                    // failed state only changes the colour; the receipt stays visible either way.
                    val failed = item.expired == true || item.pendingState == "failed"
                    // The clickable modifier is added only when onClick is non-null. Since it
                    // comes before the padding, the 6dp end padding is part of the tap area.
                    BasicText(
                        receipt,
                        modifier = Modifier
                            .then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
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
                        color = p.muted,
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
                        BelnenixIcon(BelnenixGlyph.TERMINAL, color = p.text2, size = 13.dp)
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
                item.images.filter { da -> (da.src ?: "").isEmpty() || !md.contains(da.src ?: "") }
            }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (md.isNotBlank()) {
                    // The full image list is passed on even though the text may reference only
                    // some of the images.
                    BelnenixMarkdownView(md, sessionId = sessionId, images = item.images, store = store, onOpenLink = onLinkClick)
                }
                for (da in remaining) {
                    // Each leftover image is rendered as a one-image markdown document. Example:
                    // name null and src null with ref "r1" gives "![Image](r1)" in English.
                    BelnenixMarkdownView(
                        localizedText(
                            "![${da.name ?: "Image"}](${da.src ?: da.ref})",
                            "![${da.name ?: "图片"}](${da.src ?: da.ref})",
                        ),
                        sessionId = sessionId,
                        images = listOf(da),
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
                            BelnenixIcon(BelnenixGlyph.COPY, color = p.muted, size = 12.dp)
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
                        BelnenixIcon(BelnenixGlyph.CHATS_STACK, color = if (bubbles) p.muted else p.secondary, size = 11.dp)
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
            Column(Modifier.fillMaxWidth().belnenixSurface(18.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        BelnenixIcon(BelnenixGlyph.SPARKLES_ACCENT, color = p.violet, size = 14.dp)
                        BasicText(item.title, style = BelnenixTheme.t.footnoteStrong.copy(color = p.text))
                    }
                    // Remembering the lambda keeps the chip's onClick identity stable across
                    // recompositions while onOpenArtifact and item stay the same.
                    val onOpen = remember(onOpenArtifact, item) { { onOpenArtifact(item) } }
                    BelnenixChip(localizedText("Full screen", "全屏展开"), onClick = onOpen, accent = p.violet)
                }
                // The sandbox is given a minimum height of 204dp, and every message it posts is
                // passed unchanged to onSandboxMessage.
                ArtifactWebSandbox(html = item.htmlContent, minHeight = 204.dp, onMessage = onSandboxMessage)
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
