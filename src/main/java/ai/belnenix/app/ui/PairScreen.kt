/*
 * Draws the pairing screen, where the phone is linked to a computer by scanning a QR code or
 * pasting a link, or the user instead tries a demo or runs the phone on its own. The store's boot
 * mode picks what is shown: while a pairing request is pending, the screen shows the shared
 * fingerprint and a cancel button; otherwise it shows the entry actions. Remembered local flags
 * decide whether the link field, the install-instructions sheet and the camera sheet are visible.
 * The two sheets are drawn last inside the root box, so they cover the page. A scan travels from
 * QrCameraScannerBox to acceptScannedPairCode, which hides the camera sheet and then hands the
 * link to the store; the scan button reaches that sheet only after a camera permission check.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.AuroraBackdrop
import ai.belnenix.core.design.CapsuleGlassButton
import ai.belnenix.core.design.CapsulePrimaryButton
import ai.belnenix.core.design.GlassCircleButton
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.BelnenixAppEmblem
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * When controller is null, both confirmation dialogs are skipped. A denied camera request then has
 * no visible result, and the solo start runs at once.
 */
@Composable
fun PairScreen(store: HomeStore, controller: OverlayController? = null) {
    val p = BelnenixTheme.p
    // This context serves the permission check, the settings and share intents and the clipboard
    // lookups further down.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The text is held as a state object at this level rather than inside the link field, so
    // whatever was typed or pasted survives the field being hidden and shown again.
    val pasteText = remember { mutableStateOf("") }
    var showLinkField by remember { mutableStateOf(false) }
    var showScannerSheet by remember { mutableStateOf(false) }
    var showInstallSheet by remember { mutableStateOf(false) }
    var installTab by remember { mutableStateOf(0) } // 0 = Mac App, 1 = Terminal / Linux
    // One flag is shared by both install tabs. It is cleared when the sheet is opened or a tab is
    // picked, so a "Copied" label only reflects a copy made since then; closing the sheet leaves
    // the flag as it is.
    var copiedInstallCmd by remember { mutableStateOf(false) }

    // The launcher is registered during composition, as the activity result API requires. Its
    // callback receives the answer to the runtime camera request that the scan button starts when
    // access is missing.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Once permission is granted, the sheet opens, which is the same result a tap gives
            // when access was already allowed.
            showScannerSheet = true
        } else if (controller != null) {
            // On denial, the dialog explains the need and offers the app's own settings page,
            // where camera access can be switched on by hand; pasting a link stays available as
            // the other route.
            controller.showConfirm(
                title = localizedText("Camera access needed", "需要相机权限才能扫码"),
                body = localizedText(
                    "Allow camera access in App Settings to scan the QR code, or paste the pairing link below.",
                    "请在系统应用设置中开启 Belnenix 的相机权限，或直接粘贴配对链接完成连接。"
                ),
                actionTitle = localizedText("Open Settings", "去设置开启"),
                onAction = {
                    runCatching {
                        // This intent opens the system app-details page, and the package Uri built
                        // next selects this app's entry by its package name.
                        val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = android.net.Uri.fromParts("package", context.packageName, null)
                        // runCatching swallows a failure to start the activity, for example when
                        // no screen answers the intent, so the tap then simply does nothing.
                        context.startActivity(intent)
                    }
                }
            )
        }
    }

    // The backdrop, the scrolling page and any open sheets are stacked in this order, with later
    // children drawn on top.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AuroraBackdrop()

        // Insets are applied before the scroll so content stays clear of the system bars.
        // imePadding shrinks the viewport when the keyboard opens for the link field, and the
        // scroll lets the page fit on small screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The weights 0.95 and 1.12 set the relative size of the gaps above the emblem and
            // below the subtitle whenever the column has spare height to share.
            Spacer(Modifier.weight(0.95f))

            BelnenixAppEmblem(86.dp)
            Spacer(Modifier.height(28.dp))

            BasicText(
                localizedText("Connect your computer", "连接你的电脑"),
                style = BelnenixTheme.t.display.copy(color = p.text, textAlign = TextAlign.Center)
            )
            Spacer(Modifier.height(12.dp))
            BasicText(
                localizedText(
                    "When Claude, Cursor or Codex needs your decision, Belnenix brings it to you.",
                    "电脑上的 Claude、Cursor、Codex 要你拿主意时，\nBelnenix 把那一下递到你手里。"
                ),
                style = BelnenixTheme.t.pairSubtitle.copy(color = p.secondary, textAlign = TextAlign.Center)
            )
            Spacer(Modifier.weight(1.12f))

            // Pending mode replaces the whole action area, so the banner, link field and text
            // links below appear only once the store leaves this mode.
            if (store.bootMode == HomeStore.BootMode.PAIRING_PENDING) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .belnenixFloating(radius = 24.dp)
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    BasicText(
                        localizedText("Compare the device fingerprints", "请核对双端安全指纹"),
                        style = BelnenixTheme.t.headline.copy(color = p.text)
                    )
                    Spacer(Modifier.height(6.dp))
                    // When the store has no approver name, a generic device label is used in both
                    // languages.
                    BasicText(
                        localizedText(
                            "Confirm this same fingerprint on ${store.pendingPairApprover ?: "your connected device"}:",
                            "请在 ${store.pendingPairApprover ?: "已连接设备"} 上确认以下同一枚指纹："
                        ),
                        style = BelnenixTheme.t.footnote.copy(color = p.secondary, textAlign = TextAlign.Center)
                    )
                    Spacer(Modifier.height(14.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .belnenixCardWell()
                            .padding(horizontal = 12.dp, vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The bullets show while no fingerprint is set yet, so the well never
                        // renders empty.
                        BasicText(
                            store.pendingPairFingerprint ?: "••••",
                            style = BelnenixTheme.t.nowHero.copy(color = p.violet)
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // Cancelling calls exitToPairScreen on the store; the entry actions appear in
                    // place of this card only when the store's boot mode is no longer pending.
                    BelnenixKeycapButton(
                        label = localizedText("Cancel request", "取消申请"),
                        onClick = { store.exitToPairScreen() },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Permission is checked on every tap. Only when it is missing does the
                    // launcher ask, and the launcher's callback then opens the sheet on success.
                    CapsulePrimaryButton(
                        label = localizedText("Scan QR code", "扫码连接"),
                        glyph = BelnenixGlyph.QR_VIEWFINDER,
                        onClick = {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(
                                    context,
                                    android.Manifest.permission.CAMERA
                                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                            ) {
                                showScannerSheet = true
                            } else {
                                launcher.launch(android.Manifest.permission.CAMERA)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        height = 56.dp
                    )

                    // Demo mode is entered directly, with no confirmation step.
                    CapsuleGlassButton(
                        label = localizedText("Try the demo", "先看看样子"),
                        glyph = BelnenixGlyph.SPARKLES_ACCENT,
                        onClick = { store.enterDemoMode() },
                        modifier = Modifier.fillMaxWidth(),
                        height = 52.dp
                    )
                }

                // The banner is read once into a local so the test and the text use the same
                // value. Null, empty and whitespace-only banners are all hidden.
                val banner = store.pairStatusBanner
                if (!banner.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    BasicText(
                        banner,
                        style = BelnenixTheme.t.captionMedium.copy(color = p.amber, textAlign = TextAlign.Center)
                    )
                }

                // The field is toggled by the text link further down. It expands with a fade on
                // entry and shrinks with a fade on exit, so the rows below slide rather than jump.
                AnimatedVisibility(
                    visible = showLinkField,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        PairLinkInput(p, context, store, pasteText)
                    }
                }
                
                Spacer(Modifier.height(18.dp))
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        BasicText(
                            localizedText("Don't have Belnenix on your computer?", "电脑还没装 Belnenix？"),
                            style = BelnenixTheme.t.subtleLink.copy(color = p.muted)
                        )
                        // The link has no ripple (indication is null) so it reads as plain link
                        // text. The copied flag is cleared before the sheet opens, so an earlier
                        // copy is not shown as done.
                        BasicText(
                            localizedText("Setup guide ›", "查看安装方法 ›"),
                            style = BelnenixTheme.t.subtleLinkMedium.copy(color = p.text2),
                            modifier = Modifier.clickable(remember { MutableInteractionSource() }, indication = null) {
                                copiedInstallCmd = false
                                showInstallSheet = true
                            }
                        )
                    }

                    // Text quick action row
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // One label serves as both show and hide, switching its text with the
                        // field's state.
                        BasicText(
                            if (showLinkField) localizedText("Hide link field", "收起链接输入") else localizedText("Paste a pairing link", "或者贴一行链接"),
                            style = BelnenixTheme.t.subtleLinkMedium.copy(color = p.secondary),
                            modifier = Modifier.clickable(remember { MutableInteractionSource() }, indication = null) {
                                showLinkField = !showLinkField
                            }
                        )

                        BasicText(
                            "·",
                            style = BelnenixTheme.t.subtleLink.copy(color = p.muted)
                        )
                        // With a controller, store.startSoloOnPhone runs only from the dialog's
                        // action; without one, it runs on the tap itself.
                        BasicText(
                            localizedText("Start with this phone", "没有电脑？只用这部手机开始"),
                            style = BelnenixTheme.t.subtleLinkMedium.copy(color = p.secondary),
                            modifier = Modifier.clickable(remember { MutableInteractionSource() }, indication = null) {
                                if (controller != null) {
                                    controller.showConfirm(
                                        title = localizedText("Start with this phone?", "只用这部手机开始？"),
                                        body = localizedText(
                                            "You can use this phone independently. Scan a code to add a computer later and sync your records and rules.",
                                            "这部手机将先作为独立节点运行；以后添了电脑，随时扫码即可把记录与规矩合流。"
                                        ),
                                        actionTitle = localizedText("Get started", "开始使用"),
                                        onAction = {
                                            store.startSoloOnPhone()
                                        }
                                    )
                                } else {
                                    store.startSoloOnPhone()
                                }
                            }
                        )
                    }
                }
            }
        }

        // The scrim fills the screen and a tap on it closes the sheet. It shares the close path
        // with the X button and the sheet's dismiss request, since all three clear the same flag.
        if (showInstallSheet) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(p.scrim)
                    .clickable(remember { MutableInteractionSource() }, indication = null) {
                        showInstallSheet = false
                    },
                contentAlignment = Alignment.BottomCenter
            ) {
                PorcelainBottomSheet(onDismissRequest = { showInstallSheet = false }) {
                    // Both strings are fixed for the sheet. downloadUrl is what the Mac tab shares
                    // or copies; cmd is what the terminal tab shows, copies and shares.
                    val downloadUrl = "https://downloads.example/download/"
                    val cmd = "curl -fsSL https://downloads.example/install.sh | sh"
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        BasicText(
                            localizedText("Install Belnenix on your computer", "在电脑上安装 Belnenix"),
                            style = BelnenixTheme.t.headline.copy(color = p.text)
                        )
                        GlassCircleButton(
                            glyph = BelnenixGlyph.XMARK,
                            size = 30.dp,
                            iconSize = 13.dp,
                            onClick = { showInstallSheet = false }
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Picking either tab also clears the copied flag, because the two tabs
                        // copy different text.
                        BelnenixKeycapButton(
                            label = localizedText("Mac App", "Mac 桌面版"),
                            onClick = {
                                installTab = 0
                                copiedInstallCmd = false
                            },
                            modifier = Modifier.weight(1f)
                        )
                        BelnenixKeycapButton(
                            label = localizedText("Terminal / Linux", "终端 / Linux"),
                            onClick = {
                                installTab = 1
                                copiedInstallCmd = false
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Only 0 and 1 are ever assigned; any value other than 0 falls through to the
                    // terminal branch.
                    if (installTab == 0) {
                        BasicText(
                            localizedText(
                                "1. Download Belnenix at downloads.example/download (macOS 15+) and drag to Applications.\n2. Open Belnenix and connect your local AI tools.\n3. Click Show QR Code and scan it with this phone.",
                                "1. 在 Mac 浏览器打开 downloads.example/download（需 macOS 15+）下载并拖入「应用程序」。\n2. 打开 Belnenix 一键连接本机 AI 工具。\n3. 点「扫码配对」，用这部手机扫码即完成端到端加密绑定。"
                            ),
                            style = BelnenixTheme.t.footnote.copy(color = p.secondary)
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The link is shared through the system chooser, and runCatching drops
                            // any failure to start it.
                            BelnenixPrimaryButton(
                                label = localizedText("Send link to Mac", "发下载链接到 Mac"),
                                onClick = {
                                    runCatching {
                                        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(android.content.Intent.EXTRA_TEXT, downloadUrl)
                                        }
                                        context.startActivity(
                                            android.content.Intent.createChooser(intent, localizedText("Share download link", "发送下载链接"))
                                        )
                                    }
                                },
                                modifier = Modifier.weight(1f).height(46.dp),
                                icon = {
                                    BelnenixIcon(
                                        glyph = BelnenixGlyph.SHARE_UP,
                                        size = 16.dp,
                                        tint = p.text
                                    )
                                }
                            )
                            // Weights 1 and 0.8 split the row after its 10 dp gap. For example, on
                            // a 316 dp row the remaining 306 dp give 170 dp to the share button
                            // and 136 dp to this one.
                            BelnenixKeycapButton(
                                label = if (copiedInstallCmd) localizedText("Copied", "已复制") else localizedText("Copy link", "复制链接"),
                                onClick = {
                                    val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                                    clipboard?.let { manager ->
                                        val clip = android.content.ClipData.newPlainText("belnenix-download", downloadUrl)
                                        // The clip label names the content for the system. Setting
                                        // the flag afterwards switches this button to its done
                                        // text.
                                        manager.setPrimaryClip(clip)
                                    }
                                    copiedInstallCmd = true
                                },
                                modifier = Modifier.weight(0.8f).height(46.dp)
                            )
                        }
                    } else {
                        BasicText(
                            localizedText(
                                "Run this in your Mac or Linux terminal to install, connect detected tools, and display the pairing code:",
                                "在 Mac 或 Linux 终端运行下面一行命令，自动装好服务、连接工具并打印配对二维码："
                            ),
                            style = BelnenixTheme.t.footnote.copy(color = p.secondary)
                        )
                        Spacer(Modifier.height(12.dp))
                        // The whole command well is also a copy target, using the same clip and
                        // flag as the button below. As a result, the icon here and that button's
                        // label and icon all switch together.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .belnenixCardWell()
                                .clickable {
                                    val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                                    clipboard?.let { manager ->
                                        val clip = android.content.ClipData.newPlainText("belnenix-install", cmd)
                                        manager.setPrimaryClip(clip)
                                    }
                                    copiedInstallCmd = true
                                }
                                .padding(14.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With weight 1, the text takes whatever width the icon leaves, so a
                            // long command wraps instead of pushing the icon out of the row.
                            BasicText(
                                cmd,
                                style = BelnenixTheme.t.monoSmall.copy(color = p.codeInk),
                                modifier = Modifier.weight(1f)
                            )
                            BelnenixIcon(
                                glyph = if (copiedInstallCmd) BelnenixGlyph.CHECK else BelnenixGlyph.COPY,
                                size = 16.dp,
                                tint = if (copiedInstallCmd) p.green else p.violet
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Equal weights give the copy and send buttons half of the row each,
                            // after the 10 dp gap.
                            BelnenixPrimaryButton(
                                label = if (copiedInstallCmd) localizedText("Copied", "已复制命令") else localizedText("Copy command", "复制命令"),
                                onClick = {
                                    val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                                    clipboard?.let { manager ->
                                        val clip = android.content.ClipData.newPlainText("belnenix-install", cmd)
                                        manager.setPrimaryClip(clip)
                                    }
                                    copiedInstallCmd = true
                                },
                                modifier = Modifier.weight(1f).height(46.dp),
                                icon = {
                                    BelnenixIcon(
                                        glyph = if (copiedInstallCmd) BelnenixGlyph.CHECK else BelnenixGlyph.COPY,
                                        size = 16.dp,
                                        tint = p.text
                                    )
                                }
                            )
                            // This follows the same share path as the Mac tab but sends the
                            // install command instead of the download link.
                            BelnenixKeycapButton(
                                label = localizedText("Send to computer", "发到电脑"),
                                onClick = {
                                    runCatching {
                                        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(android.content.Intent.EXTRA_TEXT, cmd)
                                        }
                                        context.startActivity(
                                            android.content.Intent.createChooser(intent, localizedText("Share install command", "发送安装命令"))
                                        )
                                    }
                                },
                                leadingGlyph = BelnenixGlyph.SHARE_UP,
                                modifier = Modifier.weight(1f).height(46.dp)
                            )
                        }
                    }
                }
            }
        }

        // Unlike the install sheet, this scrim has no click handler of its own. The sheet closes
        // through onDismissRequest, the Close camera button or an accepted pairing link, and
        // closing it removes the scanner box together with its camera.
        if (showScannerSheet) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(p.scrim),
                contentAlignment = Alignment.BottomCenter
            ) {
                PorcelainBottomSheet(onDismissRequest = { showScannerSheet = false }) {
                    BasicText(
                        localizedText("Scan the pairing code on your computer", "对准电脑上的配对二维码"),
                        style = BelnenixTheme.t.headline.copy(color = p.text)
                    )
                    Spacer(Modifier.height(6.dp))
                    BasicText(
                        localizedText(
                            "Pairing is end-to-end encrypted. Your camera reads the QR code on this device.",
                            "全程端到端加密握手，二维码仅在本地相机内存中识别。"
                        ),
                        style = BelnenixTheme.t.footnote.copy(color = p.secondary)
                    )
                    Spacer(Modifier.height(14.dp))
                    // Each reported code goes to acceptScannedPairCode, which hides this sheet
                    // before pairing starts.
                    QrCameraScannerBox(
                        onCode = { raw -> acceptScannedPairCode(raw, store) { showScannerSheet = false } }
                    )
                    Spacer(Modifier.height(14.dp))
                    BelnenixKeycapButton(
                        label = localizedText("Close camera", "关闭相机"),
                        onClick = { showScannerSheet = false },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/** A scanned value: only a pairing link closes the scanner sheet and pairs. */
internal fun acceptScannedPairCode(raw: String, store: HomeStore, closeSheet: () -> Unit) {
    // The analyzer filters on the same prefix, and the check is repeated here so the function
    // keeps the rule by itself. It is a plain case-sensitive prefix test, so anything else is
    // ignored and the sheet stays open.
    if (raw.startsWith("belnenix://pair")) {
        // The sheet is hidden before pairing starts. That removes the
        // scanner box, which releases the ML Kit client, executor and
        // camera through its dispose block.
        closeSheet()
        store.pairWithUrl(raw)
    }
}

/**
 * Shows a live back-camera preview and reports a pairing link read by ML Kit through onCode, at
 * most once each time the box enters composition. The AndroidView factory builds the preview view.
 * Once the camera provider is ready, it binds a preview and an analysis use case to the current
 * lifecycle owner, and frames flow from there through the executor to the scanner client.
 */
@Composable
private fun QrCameraScannerBox(onCode: (String) -> Unit) {
    val p = BelnenixTheme.p
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val context = androidx.compose.ui.platform.LocalContext.current
    // A single background thread runs all frame analysis, so frames are handed over one at a time;
    // the thread is shut down on dispose.
    val executor = remember { java.util.concurrent.Executors.newSingleThreadExecutor() }
    // The client is remembered so one ML Kit client serves every frame for the life of the box
    // before it is closed on dispose.
    val localScanner = remember { com.google.mlkit.vision.barcode.BarcodeScanning.getClient() }
    // This flag is set once a pairing link has been reported. It stops later frames from being
    // sent to ML Kit and blocks a second onCode from results still in flight; a new box starts
    // with false again.
    var scanned by remember { mutableStateOf(false) }

    // When the box leaves composition, for example after the sheet closes, the ML Kit client is
    // closed, the executor stops taking new work and the camera is unbound (after the bind, as
    // listeners run in order).
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            localScanner.close()
            executor.shutdown()
            // getInstance returns a future, so the unbind runs in its listener on the main thread
            // instead of blocking inside onDispose.
            val future = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(context)
            future.addListener({ future.get().unbindAll() }, androidx.core.content.ContextCompat.getMainExecutor(context))
        }
    }
    // The box is a fixed 260 dp tall and clipped to the surface radius, so the preview corners
    // match the border drawn around it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .clip(RoundedCornerShape(BelnenixMetrics.surfaceRadius))
            .border(BelnenixMetrics.hairline, p.lineStrong, RoundedCornerShape(BelnenixMetrics.surfaceRadius))
    ) {
        // The factory runs when the view is first created, so the provider lookup and binding are
        // not repeated on recomposition.
        AndroidView(
            factory = { ctx ->
                val view = androidx.camera.view.PreviewView(ctx)
                val future = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(ctx)
                future.addListener({
                    // The listener runs only after the future completes, so get() returns the
                    // provider without waiting.
                    val provider = future.get()
                    val preview = androidx.camera.core.Preview.Builder().build()
                    // The preview draws into the PreviewView that the factory returns below.
                    preview.setSurfaceProvider(view.surfaceProvider)
                    // The keep-only-latest strategy drops frames that arrive while one is still
                    // held, so a slow ML Kit call never builds up a queue of frames.
                    val analysis = androidx.camera.core.ImageAnalysis.Builder()
                        .setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // Each ImageProxy must be closed, or CameraX delivers no further frames. Both
                    // paths below close the proxy: directly when skipped, or after the ML Kit task
                    // completes, whether it succeeds or fails.
                    analysis.setAnalyzer(executor) { proxy ->
                        val media = proxy.image
                        if (media != null && !scanned) {
                            // Passing the frame's rotation lets ML Kit read codes in whatever
                            // orientation the sensor delivered them.
                            val image = com.google.mlkit.vision.common.InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
                            localScanner.process(image)
                                .addOnSuccessListener { codes ->
                                    val raw = codes.firstNotNullOfOrNull { it.rawValue }
                                    // The flag is tested again because later frames can already be
                                    // inside ML Kit before the first result sets it, since process
                                    // returns before its listeners run.
                                    if (!scanned && raw != null && raw.startsWith("belnenix://pair")) {
                                        scanned = true
                                        onCode(raw)
                                    }
                                }
                                .addOnCompleteListener { proxy.close() }
                        } else {
                            proxy.close()
                        }
                    }
                    // Any failure to bind, such as a device with no back camera, is swallowed; the
                    // preview then stays dark and onCode is never called.
                    try {
                        // Unbinding everything first keeps any earlier use cases from staying
                        // bound to the camera alongside these two.
                        provider.unbindAll()
                        // Binding to the lifecycle owner lets CameraX start and stop the camera
                        // with it, while the unbind on dispose covers the box leaving while the
                        // owner is still active.
                        provider.bindToLifecycle(
                            owner,
                            androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA,
                            preview,
                            analysis
                        )
                    } catch (_: Throwable) { }
                }, androidx.core.content.ContextCompat.getMainExecutor(ctx))
                view
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
