/*
 * Builds the Me screen's connection card, which turns peer state, boot mode and storage quotas
 * into one sync status. A problem colours the value amber. Taps set flags owned by the caller to
 * open the sync sheet or the security sheet.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class MeScreenConnectionSection(
    private val store: HomeStore,
    private val palette: BelnenixPalette,
    private val showConnectionSyncSheet: MutableState<Boolean>,
    private val showFingerprintSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The connection counts as unhealthy only in PAIRED_LIVE mode with the peer offline. Every
        // other boot mode counts as healthy.
        val connectionHealthy = store.peerOnline || store.bootMode != HomeStore.BootMode.PAIRED_LIVE
        val usage = store.account.pdsUsage
        val usedBytes = usage.bytes
        // The live quota is used when positive, otherwise the snapshot quota, otherwise 0. For
        // example, a live quota of 0 with a snapshot of 100 gives 100.
        val totalBytes = (usage.quota?.takeIf { it > 0L } ?: store.account.snapshot?.quota ?: 0L)
        val usedMediaBytes = usage.mediaBytes
        val totalMediaBytes = (usage.mediaQuota?.takeIf { it > 0L } ?: store.account.snapshot?.mediaQuota ?: 0L)
        // A total of 0 turns off that side's check. Usage must strictly exceed the quota: 120 of
        // 100 counts as exceeded, 100 of 100 does not. Either the general or the media side can
        // trigger it.
        val storageExceeded = (totalBytes > 0L && usedBytes > totalBytes) || (totalMediaBytes > 0L && usedMediaBytes > totalMediaBytes)
        // Null means no override colour, which is the healthy case.
        val syncColor: Color? = when {
            !connectionHealthy || storageExceeded -> palette.amber
            else -> null
        }
        // Checks run in order, so "Not Connected" wins over "Storage Full" when both hold.
        val syncValue = when {
            !connectionHealthy -> localizedText("Not Connected", "未连接")
            storageExceeded -> localizedText("Storage Full", "空间已满")
            else -> localizedText("Connected · Synced", "已连接 · 已同步")
        }
        Column(
            modifier = belnenixSurface(Modifier.fillMaxWidth(), 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MeLineRow(
                icon = BelnenixGlyph.LOCK_CLOUD,
                title = localizedText("Connection & Sync", "连接与同步"),
                valueColor = syncColor,
                valueText = syncValue,
            ) { showConnectionSyncSheet.value = true }
            RowHairline(52.dp)
            // The value is always "Enabled" and does not read any store state.
            MeLineRow(
                icon = BelnenixGlyph.KEY_RING,
                title = localizedText("Device Security & Recovery", "当面钥与恢复密钥"),
                valueText = localizedText("Enabled", "已启用"),
            ) { showFingerprintSheet.value = true }
        }
    }
}
