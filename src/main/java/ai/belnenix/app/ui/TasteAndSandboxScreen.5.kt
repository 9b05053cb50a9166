package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

private fun isSubPageFlagOneSet(state: MutableState<Boolean>): Boolean = state.value

private fun setSubPageFlagOne(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun isSubPageFlagTwoSet(state: MutableState<Boolean>): Boolean = state.value

private fun setSubPageFlagTwo(state: MutableState<Boolean>, z: Boolean) { state.value = z }

@Composable
private fun MirrorTraitRow(category: String, markColor: Color, catalog: String) {
  val p = BelnenixTheme.p
  // 首个 `，`/`。`/`；` 及其之前按标题色 600、其后按 secondary;无分隔符则全部 500
  val firstComma = catalog.indexOfFirst { it == '，' || it == '。' || it == '；' }
  // The styled string is rebuilt only when dark mode or the text changes. Other palette changes
  // keep the cached colours.
  val body = androidx.compose.runtime.remember(p.isDark, catalog) {
    androidx.compose.ui.text.buildAnnotatedString {
      // A separator at index 0 also falls to the plain branch, so an empty title is never styled.
      // For "安静，偏爱独处" the index is 2, so "安静，" gets the title style and the rest is secondary.
      if (firstComma > 0 && firstComma < catalog.length) {
        withStyle(androidx.compose.ui.text.SpanStyle(color = p.text, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)) { append(catalog.substring(0, firstComma + 1)) }
        withStyle(androidx.compose.ui.text.SpanStyle(color = p.secondary)) { append(catalog.substring(firstComma + 1)) }
      } else {
        withStyle(androidx.compose.ui.text.SpanStyle(color = p.text, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)) { append(catalog) }
      }
    }
  }
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The fixed 30dp label column keeps every body starting at the same x across rows.
    BasicText(category, modifier = Modifier.width(30.dp).padding(top = 2.dp), style = BelnenixTheme.t.micro.copy(color = markColor))
    BasicText(body, modifier = Modifier.weight(1f), style = BelnenixTheme.t.footnote)
  }
}

/** 原话数量徽标 — 显示计数与展开箭头；点击触发 onClick */
@Composable private fun QuoteToggleTrigger(quoteCount: Int, expanded: Boolean, onClick: () -> Unit) {
  val p = BelnenixTheme.p
  // Clipping before clickable keeps the ripple inside the circle. Padding comes after, so it stays
  // inside the tap area.
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.clip(CircleShape).clickable(onClick = onClick).padding(horizontal = 0.dp, vertical = 2.dp)) {
    BasicText(localizedText("Quotes: $quoteCount", "$quoteCount 处原话"), style = BelnenixTheme.t.captionMedium.copy(color = p.muted))
    BelnenixIcon(if (expanded) BelnenixGlyph.CHEVRON_DOWN else BelnenixGlyph.CHEVRON_RIGHT, p.muted, size = 10.dp)
  }
}
