/*
 * Draws the Me screen's device card: one row for each entry in store.machines, then an add-device
 * row, all inside one rounded surface. Each row's online label is worked out from
 * store.activeMachineId, store.peerOnline, store.peerViaLan and store.bootMode. Tapping a device
 * row writes both store.activeMachineId and the shared selectedMachine state, so whoever owns that
 * state sees the chosen machine. The add row opens a confirm dialog through overlay, and its
 * wording depends on whether a live pairing exists. Confirming that dialog calls
 * store.exitToPairScreen().
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MachineInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * selectedMachine is owned by the caller and passed in, so a tap here can hand the chosen machine
 * to code outside this section.
 */
class MeScreenDevicesSection(
    private val store: HomeStore,
    private val overlay: OverlayController,
    private val palette: BelnenixPalette,
    private val selectedMachine: MutableState<MachineInfo?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .belnenixSurface(radius = 18.dp),
        ) {
            // A divider goes before every row except the first, so n machines give n-1 dividers
            // between them.
            store.machines.forEachIndexed { index, m ->
                if (index > 0) RowHairline(52.dp)
                // Only the machine whose id equals activeMachineId can ever show as online; every
                // other machine is labelled Offline whatever its actual connection.
                val isActive = m.id == store.activeMachineId
                // Outside a live pairing the active machine is always shown as online
                val isOnline = isActive && (store.peerOnline || store.bootMode != HomeStore.BootMode.PAIRED_LIVE)
                MeLineRow(
                    glyph = if (m.role == "phone") BelnenixGlyph.PHONE else BelnenixGlyph.DESKTOP,
                    name = m.name,
                    iconColor = if (isOnline) palette.green else null,
                    rightText = when {
                        // The when takes the first match, so the LAN label is shown only when the
                        // machine is online; peerViaLan alone never shows it.
                        isOnline && store.peerViaLan -> localizedText("Local network", "局域网")
                        isOnline -> localizedText("Online", "在线")
                        else -> localizedText("Offline", "离线")
                    },
                    rightTextAccent = !isOnline,
                    onClick = {
                        store.activeMachineId = m.id
                        selectedMachine.value = m
                    },
                )
            }
            // The divider before the add row appears only when there is at least one machine, so
            // an empty list shows the add row alone.
            if (store.machines.isNotEmpty()) RowHairline(52.dp)
            MeLineRow(
                glyph = BelnenixGlyph.PLUS,
                name = localizedText("Add Device", "添加设备"),
                onClick = {
                    val switching = store.bootMode == HomeStore.BootMode.PAIRED_LIVE
                    overlay.showConfirm(
                        title = if (switching) localizedText("Switch computer?", "切换或重新配对电脑？")
                            else localizedText("Connect a computer", "配对电脑"),
                        body = if (switching) {
                            // In the PAIRED_LIVE case, the text warns that confirming drops the
                            // current computer before the QR scan.
                            localizedText(
                                "To add a second computer to your existing group, run `belnenix join` from Mac Settings → Phone. Continuing below will disconnect the current computer so you can scan a different QR code.",
                                "要向现有设备组添加第二台电脑，可在 Mac「设置 › 手机」复制配对口令执行 `belnenix join`。若继续前往扫码页，将断开当前绑定以连接另一台电脑。",
                            )
                        } else {
                            // Outside a live pairing, the text explains how to install on the
                            // computer and then scan. In both cases, confirming leads to
                            // exitToPairScreen.
                            localizedText(
                                "Install Belnenix on your computer (app.example/download or curl -fsSL https://app.example/install.sh | sh), then scan its QR code.",
                                "在电脑安装 Belnenix（app.example/download 或 curl -fsSL https://app.example/install.sh | sh），再扫码完成绑定。",
                            )
                        },
                        confirmLabel = if (switching) localizedText("Disconnect & scan", "断开并扫码")
                            else localizedText("Scan QR code", "前往扫码"),
                        onConfirm = { store.exitToPairScreen() },
                    )
                },
            )
        }
    }
}
