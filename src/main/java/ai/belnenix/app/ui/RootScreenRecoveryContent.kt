/*
 * Builds the body of a recovery sheet inside a column: a heading, an explanatory note, the store's
 * recovery mnemonic shown in a rounded code well, and a full-width button. Each text is given as
 * an English and a Chinese pair to localizedText. The only state this code changes is the
 * caller-owned showRecoverySheet flag.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * As a ColumnScope extension it must be called from inside a Column, which stacks the texts,
 * spacers and button vertically.
 */
@Composable
private fun ColumnScope.RecoveryContent(
    p: BelnenixPalette,
    showRecoverySheet: MutableState<Boolean>,
    store: HomeStore,
) {
    BasicText(
        localizedText("Your device fingerprint", "你的独立设备安全指纹"),
        style = BelnenixTheme.t.headline.copy(color = p.text),
    )
    Spacer(Modifier.height(6.dp))
    BasicText(
        localizedText("Your private key is protected by Android Keystore on this device. Check the device identifier below.", "私钥已封入本机 Android Keystore 硬件安全域，永不上传备份。请妥善核对设备标识："),
        style = BelnenixTheme.t.footnote.copy(color = p.secondary),
    )
    Spacer(Modifier.height(12.dp))
    // Clipping comes before background so the code-well colour follows the rounded corners, and
    // padding comes after it so the text sits inside the coloured area.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(BelnenixMetrics.innerRadius))
            .background(p.codeWell).padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null mnemonic shows as empty text instead of failing.
        BasicText(store.recoveryMnemonic.orEmpty(), style = BelnenixTheme.t.monoSmall.copy(color = p.text))
    }
    Spacer(Modifier.height(14.dp))
    // Tapping only sets the shared flag to false and leaves the store unchanged.
    BelnenixKeycapButton(
        label = localizedText("Start using Belnenix", "我已记下，开始使用"),
        onClick = { showRecoverySheet.value = false },
        modifier = Modifier.fillMaxWidth(),
    )
}
