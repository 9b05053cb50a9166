/*
 * Builds the Me tab as a lazy list of cards with a stack of bottom sheets layered over it.
 * MeScreen holds all of the tab's state: a MeSheetFlags holder, the About flag, and the drafts and
 * error for adding a model source. It passes that state both to the list builder and to the sheet
 * contents. A list row sets a flag to true, MeSheet draws the matching content while the flag
 * holds, and Done, Cancel, Save or a scrim tap sets it back to false. A machine tapped in the
 * devices card reaches MeScreen through selectedMachine, where an effect offers a tray and then
 * clears the pick.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixAppearance
import ai.belnenix.core.design.BelnenixAppearanceMode
import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.TrayAction
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.pushcapsule.BelnenixKeepAliveService
import ai.belnenix.core.pushcapsule.OemOrganAdapter
import ai.belnenix.core.pushcapsule.PushProviderRegistry
import ai.belnenix.core.store.AccountManager
import ai.belnenix.core.store.ComputeSourceConfig
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MachineInfo
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/** The Me tab: account, devices, connection, own API keys, usage and settings, each line opening its sheet. */
@Composable
fun MeScreen(store: HomeStore, overlay: OverlayController, onShowTakeover: () -> Unit) {
    val p = BelnenixTheme.p
    val context = LocalContext.current
    // Held with plain remember, not rememberSaveable, so open sheets and typed drafts are lost
    // whenever this composition is recreated, for example on a configuration change.
    val sheets = remember { MeSheetFlags() }
    // The About sheet tells what Belnenix is for.
    val aboutOpen = remember { mutableStateOf(false) }
    val addSourceError = remember { mutableStateOf<String?>(null) }
    // Starts on ANTHROPIC; the type allows null, but Save treats a null kind as ANTHROPIC.
    val addKind = remember { mutableStateOf<AddKind?>(AddKind.ANTHROPIC) }
    val addNameDraft = remember { mutableStateOf("") }
    val addUrlDraft = remember { mutableStateOf("") }
    val addModelDraft = remember { mutableStateOf("") }
    val addTokenDraft = remember { mutableStateOf("") }
    // With no machines, or no id matching activeMachineId, an empty MachineInfo stands in, so the
    // list still builds; its im list decides whether the IM channels card appears.
    val machineInfo = store.machines.firstOrNull { it.id == store.activeMachineId } ?: MachineInfo(id = "", name = "")

    // A picked computer offers its desk view.
    val picked = sheets.selectedMachine.value
    // Keyed on the picked machine, so the effect runs whenever the selection changes. A machine
    // whose role is "phone" gets no tray. Tapping its row in the devices card still makes it the
    // active machine.
    LaunchedEffect(picked) {
        if (picked != null && picked.role != "phone") {
            overlay.showTray(
                title = picked.name,
                actions = listOf(TrayAction(localizedText("Remote desktop", "远程桌面"), glyph = BelnenixGlyph.DESKTOP, onSelect = onShowTakeover)),
            )
        }
        // Resetting to null makes each pick a one-shot event. Tapping the same desktop twice
        // changes the value from null back to that machine the second time, so the key changes
        // again and the tray reappears. The reset also relaunches the effect once with null, and
        // that run does nothing but set null again.
        sheets.selectedMachine.value = null
    }

    // The Box layers everything declared after the LazyColumn over the list; sheets declared later
    // draw above earlier ones.
    Box(Modifier.fillMaxSize().background(p.bg)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = MeScreenListBuilder(
                machineInfo = machineInfo,
                homeStore = store,
                palette = p,
                aboutOpen = aboutOpen,
                overlayController = overlay,
                // The list's older URL and token drafts are the add sheet's own.
                urlDraft = addUrlDraft,
                tokenDraft = addTokenDraft,
                addSourceError = addSourceError,
                addKind = addKind,
                addNameDraft = addNameDraft,
                context = context,
                addUrlDraft = addUrlDraft,
                addModelDraft = addModelDraft,
                addTokenDraft = addTokenDraft,
                sheets = sheets,
            ),
        )

        // Each sheet receives its own flag so its Done, Cancel or Save can close it. If two flags
        // were true at once, both sheets would draw, each with its own scrim, and the later one
        // would sit on top.
        MeSheet(sheets.addSource) {
            MeAddSourceSheetContent(store, addKind, addNameDraft, addUrlDraft, addModelDraft, addTokenDraft, addSourceError, sheets.addSource)
        }
        // The account sheet closes through a callback that clears sheets.account, rather than
        // receiving the flag itself.
        MeSheet(sheets.account) { AccountSheetContent(store.account, overlay) { sheets.account.value = false } }
        MeSheet(sheets.connectionSync) { MeSyncSheetContent(p, store.account, sheets.connectionSync) }
        MeSheet(sheets.fingerprint) { MeFingerprintSheetContent(p, store, sheets.fingerprint) }
        MeSheet(sheets.usage) { MeScreenUsageSheetContent(p, store, overlay, sheets.usage) }
        MeSheet(sheets.permissions) { MePermissionsSheetContent(p, context, sheets.permissions) }
        MeSheet(sheets.appearance) { MeAppearanceSheetContent(context, sheets.appearance) }
        // About is the only sheet whose flag lives outside MeSheetFlags. The same aboutOpen state
        // is also handed to the list builder, so a settings line can open this sheet.
        MeSheet(aboutOpen) { MeAboutSheetContent(p, context, aboutOpen) }
    }
}

/** Which of the Me tab's sheets is open: its lines set a flag, MeScreen shows the sheet. */
class MeSheetFlags {
    /**
     * Each flag is true while MeScreen should show its sheet; nothing here keeps two flags from
     * being true together.
     */
    val account = mutableStateOf(false)
    val connectionSync = mutableStateOf(false)
    val fingerprint = mutableStateOf(false)
    val addSource = mutableStateOf(false)
    val usage = mutableStateOf(false)
    val permissions = mutableStateOf(false)
    val appearance = mutableStateOf(false)
    /**
     * Carries a tapped machine to MeScreen's LaunchedEffect, which handles it and puts null back.
     */
    val selectedMachine = mutableStateOf<MachineInfo?>(null)
}

/** The protocol of an own model endpoint; it also decides how the key is sent (x-api-key or Bearer). */
enum class AddKind(val protocol: String, val label: String) {
    /**
     * protocol is stored in the ComputeSourceConfig built on Save; label is the chip text and the
     * default source name when the name field is blank.
     */
    ANTHROPIC("anthropic", "Anthropic"),
    OPENAI("openai", "OpenAI"),
}

/** The Me list: account, devices, connection, keys and usage, IM channels, settings lines. */
internal fun buildMeScreenList(
    machineInfo: MachineInfo,
    homeStore: HomeStore,
    palette: BelnenixPalette,
    aboutOpen: MutableState<Boolean>,
    overlayController: OverlayController,
    @Suppress("UNUSED_PARAMETER") urlDraft: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") tokenDraft: MutableState<String>,
    // The add sheet's drafts stay with MeScreen, which shows the sheet.
    @Suppress("UNUSED_PARAMETER") addSourceError: MutableState<String?>,
    @Suppress("UNUSED_PARAMETER") addKind: MutableState<AddKind?>,
    @Suppress("UNUSED_PARAMETER") addNameDraft: MutableState<String>,
    context: Context,
    @Suppress("UNUSED_PARAMETER") addUrlDraft: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") addModelDraft: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") addTokenDraft: MutableState<String>,
    sheets: MeSheetFlags,
    scope: LazyListScope,
) = with(scope) {
    // Read once and used twice: handed to the stats section, and used to decide whether the IM
    // channels card is added at all.
    val imList = machineInfo.im
    item {
        BasicText(localizedText("Me", "我"), style = BelnenixTheme.t.largeTitle.copy(color = palette.text))
    }
    item {
        // A null snapshot falls back to the generic account title. The right text is the plan name
        // only when logged in, and that plan name may be null, in which case MeLineRow shows no
        // right text.
        val snap = homeStore.account.snapshot
        Column(Modifier.fillMaxWidth().belnenixSurface(radius = 18.dp)) {
            MeLineRow(
                glyph = BelnenixGlyph.DOCK_PERSON,
                name = snap?.primaryTitle ?: localizedText("Belnenix Account", "Belnenix 账号"),
                rightText = if (homeStore.account.isLoggedIn) snap?.planName else localizedText("Sign in", "登录"),
                onClick = { sheets.account.value = true },
            )
        }
    }
    // The devices and IM sections expose Content as a LazyItemScope extension, so with(...) brings
    // it into scope. The connection and stats sections are invoked directly with the item scope.
    item { with(MeScreenDevicesSection(homeStore, overlayController, palette, sheets.selectedMachine)) { Content() } }
    item { MeScreenConnectionSection(homeStore, palette, sheets.connectionSync, sheets.fingerprint)(this) }
    item { MeScreenStatsSection(homeStore, imList, overlayController, sheets.addSource, sheets.usage)(this) }
    // The IM channels card exists only when the active machine reports at least one channel.
    if (imList.isNotEmpty()) {
        item { with(MeScreenImChannelsSection(imList, overlayController, palette)) { Content() } }
    }
    // The settings lines come last and get the permissions, appearance and about flags that their
    // taps set.
    meScreenLinesItem(context, palette, sheets.permissions, sheets.appearance, aboutOpen)
}

/**
 * One line of a Me card: glyph, title and a value on the right. Callers name the glyph `glyph` or
 * `icon`, the title `name`, `title` or `label`, and the value `rightText`, `valueText` or `value`.
 */
@Composable
internal fun MeLineRow(
    glyph: BelnenixGlyph? = null,
    name: String? = null,
    iconColor: Color? = null,
    rightText: String? = null,
    rightTextAccent: Boolean = false,
    icon: BelnenixGlyph? = null,
    title: String? = null,
    label: String? = null,
    valueText: String? = null,
    value: String? = null,
    valueColor: Color? = null,
    onClick: () -> Unit,
) {
    val p = BelnenixTheme.p
    // The whole row is clickable, including rows whose onClick is empty, so those still react to a
    // touch.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        (glyph ?: icon)?.let { BelnenixIcon(it, iconColor ?: p.text, size = 20.dp) }
        // Aliases resolve to the first non-null value: glyph before icon, name before title before
        // label, and rightText before valueText before value. For example, name = null with title
        // = "A" and label = "B" shows "A"; when all three title aliases are null, the title is
        // empty.
        BasicText(name ?: title ?: label.orEmpty(), Modifier.weight(1f), style = BelnenixTheme.t.meRowTitle.copy(color = p.text))
        (rightText ?: valueText ?: value)?.let {
            // An explicit valueColor wins over rightTextAccent. Without one, an accented value is
            // amber and a plain value is secondary.
            val color = valueColor ?: if (rightTextAccent) p.amber else p.secondary
            BasicText(it, style = BelnenixTheme.t.body.copy(color = color))
        }
    }
}

/** A bottom sheet over a scrim while [open] holds, above the root dock; tapping the scrim closes it. */
@Composable
private fun MeSheet(open: MutableState<Boolean>, content: @Composable ColumnScope.() -> Unit) {
    // The early return removes the sheet from composition while it is closed, so its remembered
    // scroll state is discarded and each opening starts scrolled to the top.
    if (!open.value) return
    // The scrim catches taps without a ripple and closes the sheet. Its bottom padding of
    // dockClearance keeps the sheet clear of the dock.
    Box(
        Modifier
            .fillMaxSize()
            .background(BelnenixTheme.p.scrim)
            .clickable(remember { MutableInteractionSource() }, indication = null) { open.value = false }
            .padding(bottom = BelnenixMetrics.dockClearance),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // A sheet taller than the screen (usage) scrolls.
        PorcelainBottomSheet(onDismiss = { open.value = false }, modifier = Modifier.verticalScroll(rememberScrollState()), content = content)
    }
}

/** A one-line text field in a well, with a hint while empty; [secret] hides what is typed. */
@Composable
internal fun MeField(state: MutableState<String>, hint: String, secret: Boolean = false) {
    val p = BelnenixTheme.p
    Box(Modifier.fillMaxWidth().belnenixCardWell(12.dp).padding(horizontal = 14.dp, vertical = 12.dp)) {
        // The hint is drawn in the same Box, under the text field, and only while the state is
        // empty; typing the first character removes it.
        if (state.value.isEmpty()) BasicText(hint, style = BelnenixTheme.t.body.copy(color = p.muted))
        // With secret set, only the display is masked; state.value still holds the plain typed
        // text.
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = BelnenixTheme.t.body.copy(color = p.text),
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(p.violet),
        )
    }
}

/**
 * Emits its text and a 12dp gap straight into the caller's layout, which in a sheet is a Column,
 * so they stack vertically.
 */
@Composable
private fun SheetTitle(text: String, p: BelnenixPalette) {
    BasicText(text, style = BelnenixTheme.t.headline.copy(color = p.text))
    Spacer(Modifier.height(12.dp))
}

/**
 * The full-width button sets the sheet's flag to false, which makes MeSheet stop drawing the
 * sheet.
 */
@Composable
private fun DoneButton(open: MutableState<Boolean>) {
    Spacer(Modifier.height(12.dp))
    BelnenixKeycapButton(label = localizedText("Done", "完成"), onClick = { open.value = false }, modifier = Modifier.fillMaxWidth())
}

/** Storage used on the personal data server, against the quota; opening the sheet fetches it afresh. */
@Composable
private fun ColumnScope.MeSyncSheetContent(p: BelnenixPalette, account: AccountManager, open: MutableState<Boolean>) {
    // Keyed on Unit, the refresh runs once each time the sheet enters composition. Because MeSheet
    // drops the content when closed, every opening triggers a new refresh.
    LaunchedEffect(Unit) { account.refresh() }
    val usage = account.pdsUsage
    SheetTitle(localizedText("Connection & Sync", "连接与同步"), p)
    Column(Modifier.fillMaxWidth().belnenixSurface(radius = 18.dp)) {
        // Informational rows: onClick does nothing, and the value reads as used / quota through
        // formatBytes.
        MeLineRow(
            glyph = BelnenixGlyph.LOCK_CLOUD,
            name = localizedText("Synced data", "同步数据"),
            rightText = AccountManager.formatBytes(usage.bytes) + " / " + AccountManager.formatBytes(usage.quota),
            onClick = {},
        )
        // 52dp equals 16 + 20 + 16, which is MeLineRow's start padding, glyph size and gap, the
        // point where the row's title begins.
        RowHairline(52.dp)
        MeLineRow(
            glyph = BelnenixGlyph.PHOTO,
            name = localizedText("Media", "媒体"),
            rightText = AccountManager.formatBytes(usage.mediaBytes) + " / " + AccountManager.formatBytes(usage.mediaQuota),
            onClick = {},
        )
    }
    Spacer(Modifier.height(8.dp))
    // A footnote under the card with the account's summary text.
    BasicText(account.summarySubtitle, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
    DoneButton(open)
}

/** Notifications, the push channel, this phone's maker and the background settings that keep the link alive. */
@Composable
private fun ColumnScope.MePermissionsSheetContent(p: BelnenixPalette, context: Context, open: MutableState<Boolean>) {
    // Both values are computed once while the sheet stays open; channel is recomputed only if the
    // context changes.
    val profile = remember { OemOrganAdapter.detectProfile() }
    val channel = remember(context) { PushProviderRegistry.activeChannelSummary(context) }
    SheetTitle(localizedText("Notifications & System Permissions", "通知与系统权限"), p)
    Column(Modifier.fillMaxWidth().belnenixSurface(radius = 18.dp)) {
        MeLineRow(glyph = BelnenixGlyph.BELL, name = localizedText("Notification settings", "通知设置"), onClick = {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        })
        RowHairline(52.dp)
        MeLineRow(glyph = BelnenixGlyph.GLOBE, name = localizedText("Push channel", "推送通道"), rightText = channel, onClick = {})
        RowHairline(52.dp)
        MeLineRow(glyph = BelnenixGlyph.PHONE, name = localizedText("This phone", "本机"), rightText = profile.summaryLabel, onClick = {})
        RowHairline(52.dp)
        // The maker-specific background settings screen is opened by OemOrganAdapter; unlike the
        // other two action rows, this call is not wrapped in runCatching here.
        MeLineRow(glyph = BelnenixGlyph.BOLT, name = localizedText("Background activity", "后台运行"), onClick = {
            OemOrganAdapter.openOemBackgroundSettings(context)
        })
        RowHairline(52.dp)
        // ContextCompat uses startForegroundService on Android 8.0 and later and startService
        // below it. Any exception from starting the keep-alive service is discarded, leaving the
        // row with no visible effect.
        MeLineRow(glyph = BelnenixGlyph.SHIELD_LOCK, name = localizedText("Stay connected", "保持连接"), onClick = {
            runCatching { ContextCompat.startForegroundService(context, Intent(context, BelnenixKeepAliveService::class.java)) }
        })
    }
    DoneButton(open)
}

/** System, Light or Dark, applied at once and kept. */
@Composable
private fun ColumnScope.MeAppearanceSheetContent(context: Context, open: MutableState<Boolean>) {
    SheetTitle(localizedText("Appearance", "外观"), BelnenixTheme.p)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The when is used as an expression over the enum with no else branch, so adding a mode to
        // BelnenixAppearanceMode will not compile until it gets a label here.
        BelnenixAppearanceMode.entries.forEach { mode ->
            BelnenixChip(
                text = when (mode) {
                    BelnenixAppearanceMode.SYSTEM -> localizedText("System", "跟随系统")
                    BelnenixAppearanceMode.LIGHT -> localizedText("Light", "浅色")
                    BelnenixAppearanceMode.DARK -> localizedText("Dark", "深色")
                },
                onClick = { BelnenixAppearance.select(context, mode) },
                selected = BelnenixAppearance.preference == mode,
            )
        }
    }
    DoneButton(open)
}

@Composable
private fun ColumnScope.MeAboutSheetContent(p: BelnenixPalette, context: Context, open: MutableState<Boolean>) {
    // versionName is looked up once per context; a failed lookup or a null versionName falls back
    // to the fixed string.
    val version = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "0.3.4"
    }
    SheetTitle(localizedText("About Belnenix", "关于 Belnenix"), p)
    BasicText(
        localizedText(
            "Your computer's agents, their decisions and your memory, on your phone. Version $version.",
            "电脑上的智能体、待你决定的事与你的记忆，都在手机上。版本 $version。",
        ),
        style = BelnenixTheme.t.body.copy(color = p.secondary),
    )
    DoneButton(open)
}

/** Name, base URL, model and key of an own model endpoint; the key goes to the vault. */
@Composable
private fun ColumnScope.MeAddSourceSheetContent(
    store: HomeStore,
    addKind: MutableState<AddKind?>,
    addNameDraft: MutableState<String>,
    addUrlDraft: MutableState<String>,
    addModelDraft: MutableState<String>,
    addTokenDraft: MutableState<String>,
    addSourceError: MutableState<String?>,
    open: MutableState<Boolean>,
) {
    val p = BelnenixTheme.p
    SheetTitle(localizedText("Custom API Keys", "自有模型密钥"), p)
    // Lists the sources already in the store with their health. These rows are display only.
    store.computeSources.forEach { source ->
        MeLineRow(
            glyph = BelnenixGlyph.CPU_SPARK,
            name = source.name,
            rightText = if (source.healthy) localizedText("Ready", "已就绪") else localizedText("Unavailable", "不可用"),
            onClick = {},
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per AddKind entry; tapping a chip stores that kind, and the chip matching
        // addKind shows as selected.
        AddKind.entries.forEach { kind ->
            BelnenixChip(text = kind.label, onClick = { addKind.value = kind }, selected = addKind.value == kind)
        }
    }
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The drafts live in MeScreen, so text typed here survives closing and reopening the
        // sheet; only a successful Save clears it.
        MeField(addNameDraft, localizedText("Name", "名称"))
        MeField(addUrlDraft, localizedText("Base URL (https://…)", "接口地址 (https://…)"))
        MeField(addModelDraft, localizedText("Model", "模型"))
        MeField(addTokenDraft, localizedText("API key", "API 密钥"), secret = true)
    }
    // The error stays visible until the next Save, even across closing and reopening, because it
    // is not reset on Cancel or on close.
    addSourceError.value?.let {
        Spacer(Modifier.height(8.dp))
        BasicText(it, style = BelnenixTheme.t.footnote.copy(color = p.amber))
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cancel only closes the sheet; the drafts and any error are kept.
        BelnenixKeycapButton(label = localizedText("Cancel", "取消"), onClick = { open.value = false }, modifier = Modifier.weight(1f))
        // On Save, the URL, model and key are trimmed, then checked in order. Any failure stores a
        // message and returns before anything is saved. On success, the source is added with a
        // time-based id and the key passed separately, all four drafts are cleared, and the sheet
        // closes.
        BelnenixPrimaryButton(label = localizedText("Save", "保存"), modifier = Modifier.weight(1f), onClick = {
            val kind = addKind.value ?: AddKind.ANTHROPIC
            val url = addUrlDraft.value.trim()
            val model = addModelDraft.value.trim()
            val key = addTokenDraft.value.trim()
            addSourceError.value = when {
                !url.startsWith("http://") && !url.startsWith("https://") -> localizedText("Enter the endpoint's http(s) URL", "请输入 http(s) 接口地址")
                // A blank name is not an error: it falls back to kind.label, so a blank name with
                // OPENAI saves as "OpenAI".
                model.isEmpty() -> localizedText("Enter a model name", "请输入模型名称")
                // The key is checked only for being non-empty after trimming; its format is not
                // checked here.
                key.isEmpty() -> localizedText("Enter the API key", "请输入 API 密钥")
                else -> null
            }
            if (addSourceError.value != null) return@BelnenixPrimaryButton
            val name = addNameDraft.value.trim().ifEmpty { kind.label }
            store.addComputeSource(ComputeSourceConfig("src-" + System.currentTimeMillis(), name, kind.protocol, url, model), key)
            addNameDraft.value = ""; addUrlDraft.value = ""; addModelDraft.value = ""; addTokenDraft.value = ""
            open.value = false
        })
    }
}
