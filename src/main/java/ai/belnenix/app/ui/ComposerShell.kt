/*
 * Renders a chat composer that switches between a collapsed pill and an expanded draft area, and
 * owns all of the draft's state. Draft text, attached images, referenced session ids, the model
 * pick and three bottom-sheet flags live in remembered state in ComposerShell, which hands the
 * same holders down to ComposerShellAnimatedContent, so the collapsed and expanded layouts read
 * and write one shared copy. Images picked from the gallery are read into Base64 and passed
 * through on-device ML Kit text recognition. Spoken input returns through a speech-recognition
 * activity started by launchVoice. Local expand and collapse go through setOpen, which keeps the
 * parent's onExpandedChange and focus clearing in step with the flag.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixFloating
import ai.belnenix.core.design.belnenixGlass
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.ModelCatalogState
import ai.belnenix.core.store.ModelSelection
import ai.belnenix.core.store.ModelSelectionResolver
import ai.belnenix.core.store.SessionRow

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.speech.RecognizerIntent
import android.util.Base64

import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

/**
 * Draft text, images, chosen sessions and the model pick are local state. onSend receives the
 * text, the chosen model, the selected session ids and (mime, Base64) image pairs.
 *
 * [deliveryMode] is "auto", "queue" or "interrupt_and_say"; a [leadingVendor] tile replaces the
 * collapsed pill's attach button; [isBusy] draws the collapsed pill solid. [statusKey] is the
 * stream's say stage; [externalDraftRefill] goes into the draft.
 */
@Composable
internal fun ComposerShell(
    placeholder: String,
    isRunning: Boolean,
    statusKey: String?,
    modelCatalog: ModelCatalogState?,
    modelSelection: ModelSelection?,
    availableSessionsForContext: List<SessionRow>,
    onSend: (String, ModelSelection?, List<String>, List<Pair<String, String>>) -> Unit,
    onStop: (() -> Unit)? = null,
    canInterrupt: Boolean = true,
    sayBlockedMessage: String? = null,
    /** 投递方式（auto / queue / interrupt_and_say），默认 auto。 */
    deliveryMode: String = "auto",
    onDeliveryModeChange: ((String) -> Unit)? = null,
    /** 外部写入的草稿：回填到输入区并展开 */
    externalDraftRefill: String? = null,
    onDraftRefillConsumed: (() -> Unit)? = null,
    leadingVendor: String? = null,
    /** 是否正在生成。 */
    isBusy: Boolean = false,
    collapsedPlaceholder: String = placeholder,
    /** 工作区标签。 */
    workspaceLabel: String? = null,
    /** 电脑名称。 */
    machineLabel: String? = null,
    machineOnline: Boolean = true,
    /** 草稿区展开状态变化时的可选回调。 */
    onExpandedChange: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val p = BelnenixTheme.p
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Remembered so the same requester survives recompositions; it is passed to the animated
    // content and focused by the effect below whenever the draft opens.
    val focusRequester = remember { FocusRequester() }
    // 草稿区是否展开
    val expanded = remember { mutableStateOf(false) }
    // The draft lives in this parent and not in either animated child, so it survives
    // AnimatedContent swapping between the collapsed and expanded layouts.
    val text = remember { mutableStateOf("") }
    // 选中的模型：初始取对话级 selection，由 ModelCatalogState 规范化
    val selectedModel = remember(modelSelection, modelCatalog) {
        // Keyed on both inputs, so a new catalog or conversation-level selection replaces whatever
        // was picked in the model sheet. When either input is null, the raw modelSelection is used
        // unchanged.
        mutableStateOf(
            modelCatalog?.let { state -> modelSelection?.let { ModelSelectionResolver.normalize(state, it) } } ?: modelSelection
        )
    }
    // A snapshot list, so adding or removing an id in the context sheet recomposes the idle check
    // and the layouts that read it.
    val selectedSessionIds = remember { mutableStateListOf<String>() }
    // Each entry is a (mime, Base64) pair, the same shape onSend takes for images.
    val attachedImages = remember { mutableStateListOf<Pair<String, String>>() }
    // Set asynchronously by the OCR success listener and shown through the ocrHint parameter; it
    // holds only a character count, never the recognized text.
    val ocrNote = remember { mutableStateOf<String?>(null) }
    // Each flag drives one PorcelainBottomSheet at the end of this function; the children and the
    // tray rows flip them.
    val showModelSheet = remember { mutableStateOf(false) }
    val showContextSheet = remember { mutableStateOf(false) }
    val showAttachTray = remember { mutableStateOf(false) }
    // Single local path for opening or closing the draft, so the parent callback always matches
    // the flag; closing also clears focus, which dismisses the keyboard.
    fun setOpen(open: Boolean) {
        expanded.value = open
        onExpandedChange?.invoke(open)
        if (!open) {
            focusManager.clearFocus()
        }
    }
    // 仅「展开」时请求焦点
    LaunchedEffect(expanded.value) {
        if (expanded.value) {
            // requestFocus throws if the requester is not yet attached to a placed node, which can
            // happen while the expanded layout is still animating in; the failure is swallowed.
            runCatching { focusRequester.requestFocus() }
        }
    }
    // 外部草稿回填到输入框并展开
    LaunchedEffect(externalDraftRefill) {
        // Null or empty refills exit early. Clearing the value through onDraftRefillConsumed lets
        // the same text trigger this effect again later. Example: draft "fix bug" plus refill "add
        // test" gives "fix bug" and "add test" on two lines.
        val refill = externalDraftRefill?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        text.value = when {
            text.value.isBlank() -> refill
            else -> "${text.value}\n$refill"
        }
        setOpen(true)
        onDraftRefillConsumed?.invoke()
    }
    // The uri is null when the user cancels the picker; runCatching swallows read failures and any
    // synchronous ML Kit error.
    val photoPicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) runCatching {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching
            // Falls back to "image/jpeg" when the resolver reports no type.
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            // NO_WRAP keeps the Base64 on one line, with no inserted line breaks.
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            attachedImages.add(mime to b64)
            // The image is attached and the draft opened before OCR runs, so a bitmap that fails
            // to decode still leaves the image attached.
            setOpen(true)
            // 本机 OCR：识别出文字后记录一条提示
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching
            val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            // Rotation 0 treats the bitmap as upright. The note records the length of the trimmed
            // text, so "  hello  " yields 5 characters. The complete listener closes the
            // recognizer on both success and failure.
            recognizer.process(InputImage.fromBitmap(bitmap, 0)).addOnSuccessListener { result ->
                val recognized = result.text.trim()
                if (recognized.isNotEmpty()) {
                    ocrNote.value = localizedText("Extracted text · ${recognized.length} characters", "已识字 ${recognized.length} 字")
                }
            }.addOnCompleteListener { recognizer.close() }
        }
    }
    // Only the first recognition result is used. It is appended after a space, whereas external
    // refills are appended after a newline.
    val voiceLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // A null data intent or missing results list gives null, which the blank check below
            // ignores.
            val spoken = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (!spoken.isNullOrBlank()) {
                text.value = when {
                    text.value.isBlank() -> spoken
                    else -> "${text.value} $spoken"
                }
                setOpen(true)
            }
        }
    }
    // 空闲：未展开，且没有草稿、图片或引用的对话
    val idle = !expanded.value && text.value.isEmpty() && attachedImages.isEmpty() && selectedSessionIds.isEmpty()

    // Back is intercepted only when the composer is not idle. Closing keeps the text, images and
    // sessions, so while any of them is present the composer stays non-idle and later back presses
    // keep being consumed here.
    if (!idle) {
        BackHandler {
            focusManager.clearFocus()
            setOpen(false)
        }
    }

    // imePadding lifts the whole column above the on-screen keyboard.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 状态提示：圆点加一行说明
        if (!statusKey.isNullOrBlank()) {
            // Only two keys have their own message; any other non-blank key, for example "queued",
            // shows the generic delivered line.
            val statusText = when (statusKey) {
                "waking_ide" -> localizedText("Opening the tool on your computer…", "正在唤醒桌面工具窗口…")
                "switching_model" -> localizedText("Switching model and reasoning effort…", "正在切换模型与思考强度…")
                else -> localizedText("Delivered. Starting…", "已送达，准备开始…")
            }
            // A centered glass chip with a violet dot, drawn above the composer only while a
            // status key is present.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .belnenixGlass(cornerRadius = 16.dp)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(p.violet))
                BasicText(statusText, style = BelnenixTheme.t.captionMedium.copy(color = p.text2))
            }
        }
        // 空闲与展开之间淡入淡出切换
        AnimatedContent(
            targetState = idle,
            transitionSpec = { fadeIn(tween(140)) togetherWith fadeOut(tween(110)) },
            label = "composerState",
        ) { collapsed ->
            ComposerShellAnimatedContent(
                collapsed = collapsed,
                solidPill = isBusy,
                onExpandedChange = { onExpandedChange?.invoke(it) },
                focusManager = focusManager,
                expanded = expanded,
                leadingVendor = leadingVendor,
                palette = p,
                collapsedPlaceholder = collapsedPlaceholder,
                isRunning = isRunning,
                canInterrupt = canInterrupt,
                onInterrupt = onStop,
                voiceLauncher = voiceLauncher,
                showAttachTray = showAttachTray,
                workspaceLabel = workspaceLabel,
                machineLabel = machineLabel,
                attachedContextIds = selectedSessionIds,
                attachedImages = attachedImages,
                sayBlockedMessage = sayBlockedMessage,
                showContextSheet = showContextSheet,
                machineOnline = machineOnline,
                availableSessionsForContext = availableSessionsForContext,
                ocrHint = ocrNote,
                placeholder = placeholder,
                focusRequester = focusRequester,
                text = text,
                onDeliveryModeChange = onDeliveryModeChange,
                deliveryMode = deliveryMode,
                catalog = modelCatalog,
                currentSelection = selectedModel,
                showModelSheet = showModelSheet,
                onSend = onSend,
            )
        }
    }

    // 添加图片与上下文的底部托盘
    if (showAttachTray.value) {
        // Dismissing the sheet only clears its flag; nothing already attached is removed.
        PorcelainBottomSheet(onDismiss = { showAttachTray.value = false }) {
            BasicText(
                localizedText("Add images and context", "添加图片与上下文"),
                style = BelnenixTheme.t.headline.copy(color = p.text),
            )
            Spacer(Modifier.height(12.dp))
            Column(modifier = Modifier.fillMaxWidth().belnenixFloating(18.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The tray is closed before the picker launches, so it is not still
                            // showing when the picker returns.
                            showAttachTray.value = false
                            // ImageOnly limits the system picker to images, excluding video.
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    BelnenixIcon(BelnenixGlyph.PHOTO, tint = p.violet, size = 18.dp)
                    Column {
                        BasicText(
                            localizedText("Choose an image", "从相册选图（自动本机识字）"),
                            style = BelnenixTheme.t.bodyMedium.copy(color = p.text),
                        )
                        BasicText(
                            localizedText("Belnenix extracts text from the image on this device.", "截图或白板照片在本地提取文字后一并附上"),
                            style = BelnenixTheme.t.caption.copy(color = p.secondary),
                        )
                    }
                }
                // The context row and its divider appear only when there are sessions to
                // reference, so an empty list leaves just the image row.
                if (availableSessionsForContext.isNotEmpty()) {
                    // A 46 dp start inset equals 16 dp row padding plus the 18 dp icon plus 12 dp
                    // spacing, which aligns the divider with the text column.
                    Box(Modifier.fillMaxWidth().padding(start = 46.dp).height(BelnenixMetrics.hairline).background(p.line))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Both flags change in one click, so the tray closes as the
                                // context sheet opens and the two never show together.
                                showAttachTray.value = false
                                showContextSheet.value = true
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        BelnenixIcon(BelnenixGlyph.CHAT_BUBBLE, tint = p.text, size = 18.dp)
                        Column {
                            BasicText(
                                localizedText("Include findings from another chat", "引用其他对话的结论"),
                                style = BelnenixTheme.t.bodyMedium.copy(color = p.text),
                            )
                            BasicText(
                                localizedText("Attach the relevant context from another conversation.", "把另一条对话的关键上下文一起带上"),
                                style = BelnenixTheme.t.caption.copy(color = p.secondary),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Cancel closes the tray without launching anything.
            BelnenixKeycapButton(localizedText("Cancel", "取消"), onClick = { showAttachTray.value = false }, modifier = Modifier.fillMaxWidth())
        }
    }

    // 模型选择底部弹层
    if (showModelSheet.value && modelCatalog != null) {
        // Shown only while a catalog exists. The sheet writes into the same selectedModel holder
        // the composer sends with, and clears showModelSheet itself.
        PorcelainBottomSheet(onDismiss = { showModelSheet.value = false }) {
            ModelSheetContent(p, modelCatalog, selectedModel, showModelSheet)
        }
    }

    // 选择其他对话作为上下文
    if (showContextSheet.value) {
        PorcelainBottomSheet(onDismiss = { showContextSheet.value = false }) {
            // contextSheetContent returns a lambda over the sheet's scope, which is invoked here
            // with this. It shares the session-id list, the draft text and the expanded flag with
            // the composer.
            contextSheetContent(
                p = p,
                availableSessionsForContext = availableSessionsForContext,
                attachedContextIds = selectedSessionIds,
                onExpandedChange = { onExpandedChange?.invoke(it) },
                focusManager = focusManager,
                text = text,
                showContextSheet = showContextSheet,
                expanded = expanded,
            ).invoke(this)
        }
    }
}

/** 启动系统语音识别；失败时静默忽略。 */
internal fun launchVoice(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // Launching throws ActivityNotFoundException when no speech recognizer is installed;
    // runCatching drops that failure, so the tap simply does nothing.
    runCatching {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            // Free-form language model, meant for dictation rather than short web-search phrases.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        }
        launcher.launch(intent)
    }
}
