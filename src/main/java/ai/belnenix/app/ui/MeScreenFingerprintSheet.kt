/*
 * Renders the body of the device security keys sheet inside a caller's Column: a headline, a
 * footnote, a card holding the identity fingerprint with a shortened device ID, and a Done button.
 * It reads identity from the given HomeStore and writes only to showFingerprintSheet, setting it
 * to false to dismiss. The caller owns that flag and decides when the sheet is shown.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the device security keys sheet: shows the identity fingerprint
 * and a shortened device ID, with a Done button that closes the sheet.
 */
@Composable
internal fun ColumnScope.MeFingerprintSheetContent(
    palette: BelnenixPalette,
    store: HomeStore,
    showFingerprintSheet: MutableState<Boolean>,
) {
    BasicText(
        text = localizedText("Device security keys", "当面钥与本机安全指纹"),
        style = BelnenixTheme.t.headline.copy(color = palette.text),
    )
    Spacer(Modifier.height(6.dp))
    BasicText(
        text = localizedText(
            "Your device identities and approval keys are protected by your device hardware.",
            "Ed25519 / X25519 节点身份与 StrongBox EC P-256 当面钥均由硬件安全域隔离保存：",
        ),
        style = BelnenixTheme.t.footnote.copy(color = palette.secondary),
    )
    Spacer(Modifier.height(12.dp))
    Box(
        modifier = belnenixCardWell(Modifier.fillMaxWidth()).padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // take(16) returns the whole ID when it has 16 or fewer characters, yet the ellipsis is
        // still appended. For a 40-character ID the card shows the fingerprint, " · ID ", the
        // first 16 characters and "…".
        BasicText(
            text = store.identity.fingerprint + " · ID " + store.identity.deviceId.take(16) + "…",
            style = BelnenixTheme.t.monoSmall.copy(color = palette.codeInk),
        )
    }
    Spacer(Modifier.height(12.dp))
    // Done only clears the caller's flag. Nothing else in the sheet's state is reset here.
    BelnenixKeycapButton(
        label = localizedText("Done", "完成"),
        onClick = { showFingerprintSheet.value = false },
        modifier = Modifier.fillMaxWidth(),
    )
}
