/*
 * Renders the manual pairing row: a text field bound to a MutableState owned by the caller, and a
 * pill button whose job depends on whether that text is blank. The field and the button both read
 * manualLink, so typing updates the hint, the button colour and the label together. Pairing itself
 * goes through HomeStore.pairWithUrl, and the composable keeps no state of its own.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixGlass
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.PairLinkInput(
  palette: BelnenixPalette,
  context: Context,
  store: HomeStore,
  manualLink: MutableState<String>,
) {
  // A transparent single-line BasicTextField over a "Paste a belnenix://pair?... link"
  // hint; the button pastes from the clipboard (pairing right away when the pasted
  // text is a belnenix://pair link) or connects a typed/pasted link directly.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(top = 12.dp)
        .height(50.dp)
        .belnenixGlass(cornerRadius = 25.dp)
        .padding(start = 18.dp, end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
      // The hint checks isEmpty while the button checks isBlank, so a field holding only spaces
      // hides the hint but still shows Paste.
      if (manualLink.value.isEmpty()) {
        BasicText(
          localizedText("Paste a belnenix://pair?... link", "贴入 belnenix://pair?... 链接"),
          style = BelnenixTheme.t.footnote.copy(color = palette.muted),
        )
      }
      // The field is drawn after the hint in the same Box, so it stacks on top, and the hint shows
      // through because the field has no background.
      BasicTextField(
        value = manualLink.value,
        onValueChange = { manualLink.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = BelnenixTheme.t.monoSmall.copy(color = palette.text),
        singleLine = true,
        cursorBrush = SolidColor(palette.violet),
      )
    }
    Box(
      modifier = Modifier
        .height(36.dp)
        .clip(CircleShape)
        .background(if (manualLink.value.isBlank()) palette.well else palette.porcelain, CircleShape)
        .clickable {
          if (manualLink.value.isBlank()) {
            // If the service is not a ClipboardManager, as? gives null and the safe-call chain
            // ends in an empty string, which the isNotBlank check then ignores.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val pasted = clipboard?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
            if (pasted.isNotBlank()) {
              // The trimmed text is stored even when it is not a pair link, so the button turns
              // into Connect and the text can be edited first.
              manualLink.value = pasted.trim()
              if (manualLink.value.startsWith("belnenix://pair")) store.pairWithUrl(manualLink.value)
            }
          } else {
            // Typed text is sent as it is, with no trim and no scheme check.
            store.pairWithUrl(manualLink.value)
          }
        }
        .padding(horizontal = 14.dp),
      contentAlignment = Alignment.Center,
    ) {
      BasicText(
        localizedText(
          if (manualLink.value.isBlank()) "Paste" else "Connect",
          if (manualLink.value.isBlank()) "粘贴" else "连接",
        ),
        style = BelnenixTheme.t.captionStrong.copy(color = if (manualLink.value.isBlank()) palette.text else palette.porcelainText),
      )
    }
  }
}
