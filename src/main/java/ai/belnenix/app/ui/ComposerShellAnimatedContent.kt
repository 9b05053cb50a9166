/*
 * Draws the chat composer in one of two forms, chosen by `collapsed`: a one-line pill, or an
 * expanded panel with a context row, attachment chips, a text field and a footer of controls. All
 * draft state lives in `MutableState` and snapshot lists owned by the caller, and this code reads
 * and writes them directly. Every open and close goes through `setOpen`, which updates `expanded`,
 * notifies `onExpandedChange` and, on close, clears focus. Sending copies the draft, clears it,
 * collapses the panel and only then calls `onSend`, so the caller receives values the composer no
 * longer holds.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.AgentTile
import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.design.belnenixGlass
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.ModelCatalogState
import ai.belnenix.core.store.ModelSelection
import ai.belnenix.core.store.ModelSelectionResolver
import ai.belnenix.core.store.SessionRow
import ai.belnenix.core.store.vendorDisplayName
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Content of the composer's AnimatedContent: the collapsed pill or the expanded composer.
@Composable
internal fun AnimatedContentScope.ComposerShellAnimatedContent(
    collapsed: Boolean,
    solidPill: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    focusManager: FocusManager,
    expanded: MutableState<Boolean>,
    leadingVendor: String?,
    palette: BelnenixPalette,
    collapsedPlaceholder: String,
    isRunning: Boolean,
    canInterrupt: Boolean,
    onInterrupt: (() -> Unit)?,
    voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    showAttachTray: MutableState<Boolean>,
    workspaceLabel: String?,
    machineLabel: String?,
    attachedContextIds: SnapshotStateList<String>,
    attachedImages: SnapshotStateList<Pair<String, String>>,
    sayBlockedMessage: String?,
    showContextSheet: MutableState<Boolean>,
    machineOnline: Boolean,
    availableSessionsForContext: List<SessionRow>,
    ocrHint: MutableState<String?>,
    placeholder: String,
    focusRequester: FocusRequester,
    text: MutableState<String>,
    onDeliveryModeChange: ((String) -> Unit)?,
    deliveryMode: String,
    catalog: ModelCatalogState?,
    currentSelection: MutableState<ModelSelection?>,
    showModelSheet: MutableState<Boolean>,
    onSend: (String, ModelSelection?, List<String>, List<Pair<String, String>>) -> Unit,
) {
    // Collapsed form: a pill-shaped row at dock height. It uses the floating surface when
    // `solidPill` is true and the glass surface otherwise.
    if (collapsed) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(BelnenixMetrics.dockHeight)
                .then(if (solidPill) Modifier.belnenixFloating(26.dp) else Modifier.belnenixGlass(26.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                        // Tapping anywhere on the pill opens the composer. `indication = null`
                        // means the tap draws no ripple. The inner plus and voice buttons have
                        // their own `clickable`, so taps on them do not reach this handler.
                        setOpen(onExpandedChange, focusManager, expanded, true)
                    }
                .padding(start = 9.dp, end = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When a leading vendor is set, its agent tile takes the place of the plus button. In
            // that case the pill gives no way to open the attach tray.
            if (leadingVendor != null) {
                AgentTile(vendor = leadingVendor, size = 34.dp, background = palette.lift)
            } else {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(palette.well.copy(alpha = 0.72f), CircleShape)
                        .clickable { showAttachTray.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    BelnenixIcon(BelnenixGlyph.PLUS, palette.text2, size = 15.dp)
                }
            }
            BasicText(
                text = collapsedPlaceholder,
                modifier = Modifier.weight(1f),
                style = BelnenixTheme.t.body.copy(color = palette.muted),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The stop button needs all four conditions: a run in progress, permission to
            // interrupt, a non-null callback and no leading vendor. If any one fails, the voice
            // button is shown in this slot instead.
            if (isRunning && canInterrupt && onInterrupt != null && leadingVendor == null) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(palette.redSoft, CircleShape)
                        .border(BelnenixMetrics.hairline, palette.red.copy(alpha = 0.4f), CircleShape)
                        .clickable { onInterrupt() },
                    contentAlignment = Alignment.Center,
                ) {
                    BelnenixIcon(BelnenixGlyph.STOP_SQUARE, palette.red, size = 14.dp)
                }
            } else {
                // Voice button: it passes the caller's launcher to `launchVoice`, and does the
                // same thing as the voice button in the expanded footer.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .clickable { launchVoice(voiceLauncher) },
                    contentAlignment = Alignment.Center,
                ) {
                    BelnenixIcon(BelnenixGlyph.WAVEFORM, palette.text2, size = 17.dp)
                }
            }
        }
        // This early return keeps the expanded column below from also being composed while the
        // composer is collapsed.
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .belnenixFloating(24.dp)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When both labels are null or blank, there is no context row. A full-width strip with a
        // small bar becomes the only collapse target, and it too has no ripple.
        if (workspaceLabel.isNullOrBlank() && machineLabel.isNullOrBlank()) {
            Box(Modifier.fillMaxWidth().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                setOpen(onExpandedChange, focusManager, expanded, false)
            }.padding(vertical = 3.dp), contentAlignment = Alignment.Center) {
                // Decorative bar, 32 by 3.5 dp, drawn in the strong line color.
                Box(Modifier.size(width = 32.dp, height = 3.5.dp).clip(CircleShape).background(palette.lineStrong))
            }
        } else {
            // Context row: workspace chip and machine status, with the collapse chevron.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each label is checked on its own, so the row can show the workspace chip,
                    // the machine status, or both.
                    if (!workspaceLabel.isNullOrBlank()) {
                        // Tapping the workspace chip opens the context sheet.
                        BelnenixChip(
                            text = workspaceLabel,
                            onClick = { showContextSheet.value = true },
                            glyph = BelnenixGlyph.DOCK_FOLDER,
                            selected = true,
                        )
                    }
                    if (!machineLabel.isNullOrBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            // Status dot: green when `machineOnline` is true, amber otherwise.
                            Box(Modifier.size(6.dp).clip(CircleShape).background(if (machineOnline) palette.green else palette.amber))
                            BasicText(
                                text = machineLabel,
                                style = BelnenixTheme.t.captionMedium.copy(color = palette.secondary),
                                maxLines = 1,
                            )
                        }
                    }
                }
                // Collapse chevron.
                Box(
                    Modifier.size(26.dp).clip(CircleShape).background(palette.well, CircleShape)
                        .clickable { setOpen(onExpandedChange, focusManager, expanded, false) },
                    contentAlignment = Alignment.Center,
                ) { BelnenixIcon(BelnenixGlyph.CHEVRON_DOWN, palette.text2, size = 11.dp) }
            }
        }

        // The attachment strip appears only when there is at least one context id or image. It
        // scrolls sideways, so many chips never wrap.
        if (attachedContextIds.isNotEmpty() || attachedImages.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each context id is looked up among the available sessions to find a title. If no
                // session matches, the raw id is shown. The text is cut to 14 characters, so a
                // 20-character title shows only its first 14 after the "@". Tapping a chip removes
                // just that id.
                attachedContextIds.forEach { tid ->
                    val row = availableSessionsForContext.firstOrNull { it.id == tid }
                    val title = row?.displayTitle() ?: tid
                    BelnenixChip(
                        text = "@${title.take(14)}",
                        onClick = { attachedContextIds.remove(tid) },
                        tintText = palette.violet,
                    )
                }
                // All images share one chip showing the count, with the OCR hint appended when
                // present. For example, 2 images and the hint "text found" give "Images: 2 · text
                // found". Tapping the chip clears every image and the hint together.
                if (attachedImages.isNotEmpty()) {
                    val n = attachedImages.size
                    val hint = ocrHint.value
                    val t =
                        localizedText("Images: $n" + (hint?.let { " · $it" } ?: ""), "图片 $n 张" + (hint?.let { " · $it" } ?: ""))
                    BelnenixChip(
                        text = t,
                        onClick = { attachedImages.clear(); ocrHint.value = null },
                        tintText = palette.text,
                    )
                }
            }
        }

        // The input field — borderless, grows with content up to a cap.
        Box(
            modifier = Modifier
                .heightIn(min = 58.dp, max = 160.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn only while the draft is empty. It comes before the field in
            // the Box, so the field sits on top and still receives input.
            if (text.value.isEmpty()) {
                BasicText(
                    text = placeholder,
                    style = BelnenixTheme.t.composerInput.copy(color = palette.muted),
                )
            }
            // The box caps the field's height between 58 and 160 dp. The field writes each edit
            // straight into the caller's `text` state.
            BasicTextField(
                value = text.value,
                onValueChange = { v ->
                    text.value = v
                    // A trailing "@" opens the context sheet when there are chats to include.
                    if (v.endsWith("@") && availableSessionsForContext.isNotEmpty()) {
                        // This check runs after every edit, not only after typing "@". Deleting
                        // the character that followed an "@" also opens the sheet. It does nothing
                        // when there are no sessions to include.
                        showContextSheet.value = true
                    }
                },
                textStyle = BelnenixTheme.t.composerInput.copy(color = palette.text),
                cursorBrush = SolidColor(palette.violet),
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            )
        }
        // A non-blank blocked message appears in amber under the field. It also disables sending,
        // through `canSend` below.
        if (!sayBlockedMessage.isNullOrBlank()) {
            BasicText(
                text = sayBlockedMessage,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                style = BelnenixTheme.t.caption.copy(color = palette.amber),
            )
        }

        // Footer: attach, delivery mode and model on the left; voice, stop and send on the right.
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "+" opens the attach tray.
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(palette.well, CircleShape)
                        .border(BelnenixMetrics.hairline, palette.wellEdge, CircleShape)
                        .clickable { showAttachTray.value = true },
                    contentAlignment = Alignment.Center,
                ) { BelnenixIcon(BelnenixGlyph.PLUS, palette.text2, size = 15.dp) }
                // While running: the chip cycles the delivery mode.
                if (isRunning && onDeliveryModeChange != null && leadingVendor == null) {
                    // Only "queue" and "interrupt_and_say" have labels of their own. Every other
                    // mode value, including "auto" and "steer", is shown as Steer.
                    val (modeLabel, modeTint) = when (deliveryMode) {
                        "queue" -> localizedText("Queue", "排队") to palette.amber
                        "interrupt_and_say" -> localizedText("Stop & send", "先停再发") to palette.red
                        else -> localizedText("Steer", "插话") to palette.violet
                    }
                    // The chip does not store a mode itself. It only reports the next mode, and
                    // the label changes when the caller passes the new `deliveryMode` back in.
                    // From "queue" with `canInterrupt` false the next mode is "auto", which still
                    // reads as Steer. In that case the visible label goes from Queue straight back
                    // to Steer.
                    BelnenixChip(
                        text = modeLabel,
                        onClick = {
                            // auto/steer -> queue -> interrupt_and_say (if allowed) -> auto
                            onDeliveryModeChange(
                                when (deliveryMode) {
                                    "auto", "steer" -> "queue"
                                    "queue" -> if (canInterrupt) "interrupt_and_say" else "auto"
                                    else -> "auto"
                                },
                            )
                        },
                        tintText = modeTint,
                    )
                }
                // The model chip appears only for a non-empty catalog. If there is no selection,
                // or the selected model is not found, it falls back to the catalog's first entry.
                // That keeps the label non-null.
                if (catalog != null && catalog.models.isNotEmpty()) {
                    val activeEntry = ModelSelectionResolver.findEntry(
                        catalog,
                        currentSelection.value?.model,
                    ) ?: catalog.models.first()
                    // An optional "effort" parameter is added to the model's short name. For
                    // example, short name "M" with effort "high" gives "M · high". A missing or
                    // blank effort leaves just "M".
                    val effort = currentSelection.value?.params?.get("effort")
                    val label = if (!effort.isNullOrBlank()) "${activeEntry.short} · $effort" else activeEntry.short
                    Row(
                        modifier = Modifier
                            .height(30.dp)
                            .clip(CircleShape)
                            .background(palette.tile, CircleShape)
                            .border(BelnenixMetrics.hairline, palette.tileEdge, CircleShape)
                            .clickable { showModelSheet.value = true }
                            .padding(
                                start = 6.dp,
                                end = 9.dp,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Vendor for the tile, in order: the leading vendor, then the catalog's
                        // vendor, then "claude" when the catalog vendor is an empty string.
                        AgentTile(vendor = leadingVendor ?: catalog.vendor.ifEmpty { "claude" }, size = 20.dp)
                        BasicText(
                            text = label,
                            style = BelnenixTheme.t.captionStrong.copy(color = palette.text),
                            maxLines = 1,
                        )
                        BelnenixIcon(BelnenixGlyph.CHEVRON_DOWN, palette.muted, size = 9.5.dp)
                    }
                } else if (leadingVendor != null) {
                    // With no usable catalog but a leading vendor, a selected chip shows the
                    // vendor's display name. Tapping it opens the context sheet.
                    val v = vendorDisplayName(leadingVendor)
                    BelnenixChip(text = v, onClick = { showContextSheet.value = true }, selected = true)
                } else {
                    // In all other cases, the offer to include another chat appears only when
                    // sessions exist and no run is in progress.
                    if (availableSessionsForContext.isNotEmpty() && !isRunning) {
                        BelnenixChip(
                            text = localizedText("Include another chat", "带上其他对话"),
                            onClick = { showContextSheet.value = true },
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier.size(34.dp).clip(CircleShape)
                        .clickable { launchVoice(voiceLauncher) },
                    contentAlignment = Alignment.Center,
                ) { BelnenixIcon(BelnenixGlyph.WAVEFORM, palette.text2, size = 17.dp) }
                // Sending is allowed when there is non-blank text or at least one image, and no
                // blocked message. One image with blank text can be sent. "hi" with a blocked
                // message cannot. Attached context ids alone never allow a send.
                val canSend = !((text.value.isBlank() && attachedImages.isEmpty()) || !sayBlockedMessage.isNullOrBlank())
                // Unlike the collapsed pill, this stop check ignores `leadingVendor`, so the
                // footer can show stop even when the pill would not.
                val showStop = isRunning && canInterrupt && onInterrupt != null
                if (showStop) {
                    Box(
                        Modifier.size(34.dp).clip(CircleShape).background(palette.redSoft, CircleShape)
                            .border(BelnenixMetrics.hairline, palette.red.copy(alpha = 0.45f), CircleShape)
                            .clickable { onInterrupt?.invoke() },
                        contentAlignment = Alignment.Center,
                    ) { BelnenixIcon(BelnenixGlyph.STOP_SQUARE, palette.red, size = 14.dp) }
                }
                // Send is hidden only when stop is showing and there is nothing to send. While a
                // run can be interrupted, both buttons appear once a draft exists. When neither
                // applies, the send button is drawn disabled in the well color.
                if (canSend || !showStop) {
                    Box(
                        Modifier.size(34.dp).clip(CircleShape)
                            .background(if (canSend) palette.porcelain else palette.well, CircleShape)
                            .clickable(enabled = canSend) {
                                // Copy every value before any clearing. `toList()` makes new
                                // lists, so the clears below do not empty what reaches `onSend`.
                                val outgoing = text.value
                                val selection = currentSelection.value
                                val contextIds = attachedContextIds.toList()
                                val images = attachedImages.toList()
                                // Clearing the text, chips, images and OCR hint resets the
                                // composer for the next draft before the send is reported.
                                text.value = ""
                                attachedContextIds.clear()
                                attachedImages.clear()
                                ocrHint.value = null
                                // The composer collapses, and focus is cleared, before `onSend`
                                // runs. The caller therefore sees it already closed.
                                setOpen(onExpandedChange, focusManager, expanded, false)
                                onSend(outgoing, selection, contextIds, images)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The arrow uses the porcelain text color when sending is allowed, and the
                        // muted color when it is not.
                        BelnenixIcon(
                            BelnenixGlyph.ARROW_UP,
                            if (canSend) palette.porcelainText else palette.muted,
                            size = 16.dp,
                        )
                    }
                }
            }
        }
    }
}

/** Opens or closes the draft area and reports it; closing also drops focus so the keyboard hides. */
internal fun setOpen(
    onExpandedChange: (Boolean) -> Unit,
    focusManager: FocusManager,
    expanded: MutableState<Boolean>,
    open: Boolean,
) {
    // Local state is set before the caller is notified. The same value reaches both places.
    expanded.value = open
    onExpandedChange(open)
    // Only closing clears focus. Opening changes no focus here, and the `focusRequester` on the
    // field is not called in this code.
    if (!open) focusManager.clearFocus()
}
