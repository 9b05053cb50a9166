/*
 * Draws markdown with Compose in three layers. The text is parsed once per markdown string into
 * MdNode blocks. MdBlocks lays out each block by kind, and inlineText turns a block's text into an
 * AnnotatedString with inline code, bold and tappable links. Carousel slides are node lists
 * themselves and go back through MdBlocks. Every link in every block ends in the single onLink
 * callback built at the top, and images resolve against the given refs before their data: URI is
 * decoded.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixCodePaper
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.StreamImageRef
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Renders markdown as the blocks [BelnenixMarkdownParser] cuts it into, with inline code, bold and
 * links. A link with a scheme opens outside the app; any other link is a path, which goes to
 * [onOpenLink] when given. Images come from [images] (matched by src or ref) and are decoded from
 * their data: URI through [decodeImageBitmap]; an image without bytes shows its alt text.
 */
@Composable
fun BelnenixMarkdownView(
    markdown: String,
    sessionId: String,
    images: List<StreamImageRef>,
    store: HomeStore,
    onOpenLink: ((String) -> Unit)? = null,
) {
    val uriHandler = LocalUriHandler.current
    // Keyed on the markdown text, so it is parsed again only when the text changes, not on every
    // recomposition.
    val nodes = remember(markdown) { BelnenixMarkdownParser.parse(markdown) }
    // A url containing "://" always goes to the URI handler. Any other url goes to onOpenLink when
    // one is given, and to the handler when it is not. runCatching swallows any exception openUri
    // throws.
    val onLink: (String) -> Unit = { url ->
        if (onOpenLink != null && !url.contains("://")) onOpenLink(url) else runCatching { uriHandler.openUri(url) }
    }
    MdBlocks(nodes, images, BelnenixTheme.p, onLink)
}

@Composable
private fun MdBlocks(nodes: List<MdNode>, images: List<StreamImageRef>, p: BelnenixPalette, onLink: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (node in nodes) {
            when (node) {
                is MdNode.Heading -> BasicText(
                    inlineText(node.text, p, onLink),
                    style = (if (node.level <= 2) BelnenixTheme.t.headline else BelnenixTheme.t.bodyStrong).copy(color = p.text),
                )
                is MdNode.Paragraph -> BasicText(inlineText(node.text, p, onLink), style = BelnenixTheme.t.prose.copy(color = p.prose))
                is MdNode.CodeFence -> Column(Modifier.fillMaxWidth().belnenixCodePaper(BelnenixMetrics.paperRadius)) {
                    // The language header row appears only for a fence whose language is not
                    // blank.
                    if (node.lang.isNotBlank()) {
                        BasicText(
                            node.lang,
                            modifier = Modifier.fillMaxWidth().background(p.codeHeader).padding(horizontal = 12.dp, vertical = 5.dp),
                            style = BelnenixTheme.t.monoMicro.copy(color = p.muted),
                        )
                    }
                    // The code keeps its lines as written and scrolls sideways instead of wrapping.
                    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp)) {
                        SelectionContainer { BasicText(node.code, style = BelnenixTheme.t.mono.copy(color = p.codeInk)) }
                    }
                }
                is MdNode.Quote -> Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(RoundedCornerShape(BelnenixMetrics.innerRadius)).background(p.quoteFill),
                ) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(p.quoteBar))
                    BasicText(
                        inlineText(node.text, p, onLink),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = BelnenixTheme.t.footnote.copy(color = p.quoteText),
                    )
                }
                MdNode.HorizontalRule -> Box(Modifier.fillMaxWidth().height(BelnenixMetrics.hairline).background(p.line))
                is MdNode.Table -> Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
                        .border(BelnenixMetrics.hairline, p.line, RoundedCornerShape(BelnenixMetrics.innerRadius)),
                ) {
                    (listOf(node.headers) + node.rows).forEachIndexed { r, cells ->
                        Row(Modifier.fillMaxWidth().background(if (r == 0) p.well else p.lift).padding(horizontal = 10.dp, vertical = 7.dp)) {
                            // Row 0 is the header row, with the header fill and the strong caption
                            // style. Column count comes from the headers alone: a short row gets
                            // empty cells, cells beyond the header count are dropped, and a
                            // missing alignment falls back to Start. For example, 3 headers with a
                            // 2-cell row draw the third cell blank.
                            node.headers.indices.forEach { c ->
                                BasicText(
                                    inlineText(cells.getOrElse(c) { "" }, p, onLink),
                                    modifier = Modifier.weight(1f),
                                    style = (if (r == 0) BelnenixTheme.t.captionStrong else BelnenixTheme.t.caption)
                                        .copy(color = p.text, textAlign = node.alignments.getOrNull(c) ?: TextAlign.Start),
                                )
                            }
                        }
                    }
                }
                is MdNode.Carousel -> Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each slide is a fixed 260 dp card in a sideways scroll and renders its nodes
                    // through MdBlocks again, so a slide can hold any block kind.
                    node.slides.forEach { slide ->
                        Box(Modifier.width(260.dp).belnenixCardWell().padding(12.dp)) { MdBlocks(slide, images, p, onLink) }
                    }
                }
                is MdNode.ImageBlock -> MdImage(node, images, p)
                is MdNode.AlertBlock -> {
                    val look = alertVisual(node.kind, p)
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(BelnenixMetrics.innerRadius)).background(look.softBg)
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            BelnenixIcon(look.glyph, tint = look.accent, size = 13.dp)
                            BasicText(look.label, style = BelnenixTheme.t.captionStrong.copy(color = look.accent))
                        }
                        BasicText(inlineText(node.body, p, onLink), style = BelnenixTheme.t.footnote.copy(color = p.text))
                    }
                }
                is MdNode.ListGroup -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each nesting level indents an item by 14 dp, so level 2 starts 28 dp in.
                    node.items.forEach { item ->
                        Row(Modifier.padding(start = 14.dp * item.indentLevel), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val checked = item.checked
                            // A task checkbox wins over a number, and a number wins over a bullet;
                            // checked being null means the item is not a task.
                            when {
                                // The box reports its toggle state for accessibility but has no
                                // click handler, so tapping it changes nothing.
                                checked != null -> Box(
                                    Modifier.padding(top = 3.dp).size(15.dp).clip(RoundedCornerShape(4.dp))
                                        .background(if (checked) p.violet else p.well)
                                        .border(BelnenixMetrics.hairline, if (checked) p.violet else p.lineStrong, RoundedCornerShape(4.dp))
                                        .semantics { toggleableState = ToggleableState(checked) },
                                    contentAlignment = Alignment.Center,
                                ) { if (checked) BelnenixIcon(BelnenixGlyph.CHECK, tint = p.porcelainText, size = 10.dp) }
                                item.orderNumber != null -> BasicText("${item.orderNumber}.", style = BelnenixTheme.t.prose.copy(color = p.secondary))
                                else -> BasicText("•", style = BelnenixTheme.t.prose.copy(color = p.secondary))
                            }
                            // Checked task text uses the secondary colour; unchecked tasks and
                            // plain items use prose.
                            BasicText(inlineText(item.text, p, onLink), style = BelnenixTheme.t.prose.copy(color = if (checked == true) p.secondary else p.prose))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MdImage(node: MdNode.ImageBlock, images: List<StreamImageRef>, p: BelnenixPalette) {
    // An image matches a ref whose src or ref equals the markdown src. A matched ref's src then
    // replaces it, so a ref name resolves to the ref's stored src.
    val ref = images.firstOrNull { it.src == node.src || it.ref == node.src }
    val src = ref?.src ?: node.src
    // Decoding is remembered per resolved src. A src not starting with "data:" yields null, and
    // invalid base64 is caught and becomes null, so the alt text is shown instead.
    val bitmap = remember(src) {
        src.takeIf { it.startsWith("data:") }?.substringAfter("base64,", "")
            ?.let { b64 -> runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() }
            ?.let(::decodeImageBitmap)
    }
    if (bitmap != null) {
        Image(
            bitmap,
            contentDescription = node.alt.ifBlank { null },
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(BelnenixMetrics.innerRadius)),
            contentScale = ContentScale.FillWidth,
        )
    } else {
        BasicText(
            node.alt.ifBlank { ref?.name ?: localizedText("Image", "图片") },
            modifier = Modifier.fillMaxWidth().belnenixCardWell().padding(12.dp),
            style = BelnenixTheme.t.caption.copy(color = p.muted),
        )
    }
}

/**
 * Gives each alert kind an accent, a soft background, a glyph and a label; NOTE and IMPORTANT
 * share violet and differ only by glyph and label.
 */
private fun alertVisual(kind: AlertKind, p: BelnenixPalette): AlertVisual = when (kind) {
    AlertKind.NOTE -> AlertVisual(p.violet, p.violetSoft, BelnenixGlyph.INFO, localizedText("Note", "说明"))
    AlertKind.TIP -> AlertVisual(p.green, p.green.copy(alpha = 0.10f), BelnenixGlyph.SPARKLES_ACCENT, localizedText("Tip", "提示"))
    AlertKind.IMPORTANT -> AlertVisual(p.violet, p.violetSoft, BelnenixGlyph.BELL, localizedText("Important", "重要"))
    AlertKind.WARNING -> AlertVisual(p.amber, p.amber.copy(alpha = 0.12f), BelnenixGlyph.SHIELD_LOCK, localizedText("Warning", "注意"))
    AlertKind.CAUTION -> AlertVisual(p.redText, p.redSoft, BelnenixGlyph.XMARK, localizedText("Caution", "警告"))
}

/**
 * Three alternatives are tried left to right at each position: `code` (group 1), non-greedy
 * **bold** (group 2), and [label](url) with no space or ')' in the url (groups 3 and 4). The inner
 * text of a match is appended as is, so any markup inside it stays literal.
 */
private val inlineRegex = Regex("`([^`]+)`|\\*\\*(.+?)\\*\\*|\\[([^\\]]+)\\]\\(([^)\\s]+)\\)")

/** Inline code, bold and links of one block's text. */
private fun inlineText(text: String, p: BelnenixPalette, onLink: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    // at is the index just past the previous match; the text between matches is appended unstyled.
    var at = 0
    for (m in inlineRegex.findAll(text)) {
        append(text.substring(at, m.range.first))
        // Groups that took no part in the match destructure to empty strings, so the first
        // non-empty one shows which alternative matched.
        val (code, bold, label, url) = m.destructured
        // Code and bold need at least one character, so an emptiness check is enough, and the link
        // is what remains. For example, "see [docs](a/b)" appends "see " and then a clickable
        // "docs" whose tap calls onLink("a/b").
        when {
            code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = p.codeWell, color = p.codeInk)) { append(code) }
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(bold) }
            else -> withLink(LinkAnnotation.Clickable(url, TextLinkStyles(SpanStyle(color = p.violet))) { onLink(url) }) { append(label) }
        }
        at = m.range.last + 1
    }
    // Whatever follows the last match is appended as is; if nothing matched, that is the whole
    // text.
    append(text.substring(at))
}
