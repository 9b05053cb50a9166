/*
 * Reads the shared text, subject and stream URIs out of the incoming intent once in onCreate, then
 * draws a Compose bottom sheet that previews them, runs ML Kit text recognition on the first URI
 * in the background, and lets the user pick archive-only or follow-up and type a note. The OCR
 * result, the chip choice and the note live in remembered Compose state. The save button reads
 * that state together with the intent values, passes everything to the application's store in one
 * call, and then finishes. Dismissing the sheet or pressing Cancel finishes without calling the
 * store.
 */
package ai.belnenix.app.organs

import ai.belnenix.app.R
import ai.belnenix.app.BelnenixApplication
import ai.belnenix.core.design.PorcelainBottomSheet
import ai.belnenix.core.design.BelnenixChip
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCardWell
import ai.belnenix.core.nativebridge.localizedText
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.tasks.await

/**
 * Share target: shows the shared text and attachments in a bottom sheet, runs on-device OCR on the
 * first shared image, and hands the clip with an optional note to [ai.belnenix.core.store.HomeStore].
 */
class BelnenixShareActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // SystemBarStyle.auto with a 0 scrim for both light and dark mode leaves the status and
        // navigation bars transparent, so the sheet's own scrim fills the screen behind them.
        enableEdgeToEdge(SystemBarStyle.auto(0, 0), SystemBarStyle.auto(0, 0))
        super.onCreate(savedInstanceState)
        window.isNavigationBarContrastEnforced = false
        // The cast throws if the application object is not a BelnenixApplication; the store taken
        // here is the one the save button submits to.
        val store = (application as BelnenixApplication).store

        // EXTRA_TEXT wins whenever it is non-null, even if it is empty. Only without it are the
        // clip items coerced to text, trimmed, and the first non-empty one kept; items "" and "
        // hi " give "hi".
        val sharedText = intent?.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent?.clipData?.let { clip ->
                (0 until clip.itemCount).mapNotNull { i ->
                    clip.getItemAt(i)?.coerceToText(this)?.toString()?.trim()
                }.firstOrNull { it.isNotEmpty() }
            }
        val sharedSubject = intent?.getStringExtra(Intent.EXTRA_SUBJECT)
        // ACTION_SEND_MULTIPLE reads a URI list; any other action, including ACTION_SEND, reads at
        // most one EXTRA_STREAM. A missing extra yields an empty list, never null.
        val sharedUris: List<Uri> = when (intent?.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // API 33 added the class-typed overload; older releases need the deprecated
                // reified form.
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                list ?: emptyList()
            }
            else -> {
                val one = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                if (one != null) listOf(one) else emptyList()
            }
        }
        // Only this first URI goes through OCR; the others are counted but not otherwise used
        // here.
        val primaryUri = sharedUris.firstOrNull()

        setContent {
            BelnenixTheme {
                val p = BelnenixTheme.p
                // null means archive only and "primary" means follow-up; the value is handed to
                // the store unchanged.
                var dispatchToSoul by remember { mutableStateOf<String?>(null) }
                var note by remember { mutableStateOf("") }
                var extractedOcr by remember { mutableStateOf<String?>(null) }

                // Keyed on primaryUri, so recognition runs once for this screen. runCatching
                // swallows unreadable streams, decode problems and recognizer errors, which leaves
                // extractedOcr null and hides the OCR line.
                LaunchedEffect(primaryUri) {
                    primaryUri ?: return@LaunchedEffect
                    runCatching {
                        // The whole stream is read into memory before decoding.
                        val bytes = contentResolver.openInputStream(primaryUri)?.use { it.readBytes() }
                            ?: return@runCatching
                        // decodeByteArray returns null for non-image data, such as a shared PDF,
                        // and recognition is then skipped.
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching
                        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
                        // Rotation 0 means the bitmap is treated as already upright. The client is
                        // closed once it has answered.
                        val result = recognizer.use { it.process(InputImage.fromBitmap(bitmap, 0)).await() }
                        // Blank results are dropped. Setting the state recomposes the sheet so the
                        // OCR caption appears once recognition finishes.
                        if (result.text.isNotBlank()) extractedOcr = result.text.trim()
                    }
                }

                // A full-screen scrim with the sheet aligned to the bottom; the activity content
                // is the dialog itself.
                Box(
                    modifier = Modifier.fillMaxSize().background(p.scrim),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    PorcelainBottomSheet(onDismiss = { finish() }) {
                        BasicText(
                            text = stringResource(R.string.share_to_belnenix),
                            style = BelnenixTheme.t.headline.copy(color = p.text),
                        )
                        // The count caption appears only for two or more attachments; one
                        // attachment shows nothing here.
                        if (sharedUris.size > 1) {
                            Spacer(Modifier.height(4.dp))
                            BasicText(
                                text = localizedText(
                                    "Attachments shared: ${sharedUris.size}",
                                    "已接住 ${sharedUris.size} 份拖入/分享附件",
                                ),
                                style = BelnenixTheme.t.captionMedium.copy(color = p.violet),
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The preview is cut to 240 characters, but the full text is still
                        // submitted.
                        sharedText?.takeIf { it.isNotBlank() }?.let { raw ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .belnenixCardWell()
                                    .padding(12.dp),
                            ) {
                                BasicText(text = raw.take(240), style = BelnenixTheme.t.footnote.copy(color = p.text2))
                            }
                        }
                        // Only the first 120 characters are shown, while the full trimmed OCR text
                        // is what gets submitted.
                        extractedOcr?.takeIf { it.isNotBlank() }?.let { ocr ->
                            Spacer(Modifier.height(8.dp))
                            BasicText(
                                text = localizedText("Text extracted on this device: ${ocr.take(120)}", "端侧离线提取图片文字：${ocr.take(120)}"),
                                style = BelnenixTheme.t.caption.copy(color = p.violet),
                            )
                        }

                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The two chips act as a radio pair: the selected one is drawn in
                            // violet and the other in text2.
                            BelnenixChip(
                                text = localizedText("Archive only", "仅归档备查"),
                                color = if (dispatchToSoul == null) p.violet else p.text2,
                                onClick = { dispatchToSoul = null },
                            )
                            BelnenixChip(
                                text = localizedText("Ask @Belnenix to follow up", "@Belnenix 跟进"),
                                color = if (dispatchToSoul == "primary") p.violet else p.text2,
                                onClick = { dispatchToSoul = "primary" },
                            )
                        }

                        Spacer(Modifier.height(10.dp))
                        Box(modifier = Modifier.fillMaxWidth().belnenixCardWell().padding(12.dp)) {
                            // BasicTextField has no placeholder, so a hint is drawn under it and
                            // only while the note is empty.
                            if (note.isEmpty()) {
                                BasicText(
                                    text = localizedText("Add a note (optional)…", "顺手补一句交代（可选）…"),
                                    style = BelnenixTheme.t.footnote.copy(color = p.muted),
                                )
                            }
                            BasicTextField(
                                value = note,
                                onValueChange = { note = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = BelnenixTheme.t.body.copy(color = p.text),
                                cursorBrush = SolidColor(p.violet),
                            )
                        }

                        Spacer(Modifier.height(12.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A blank note becomes null, and the OCR list holds zero or one entry.
                            // sharedText is passed as received, even if blank or null.
                            BelnenixPrimaryButton(
                                text = localizedText("Save and sync", "保存并同步"),
                                onClick = {
                                    val url = sharedText?.takeIf {
                                        it.startsWith("https://") || it.startsWith("http://")
                                    }
                                    store.submitSharedClip(
                                        sourceName = sharedSubject,
                                        sharedText = sharedText,
                                        capturedURL = url,
                                        ocrTexts = listOfNotNull(extractedOcr),
                                        dispatchToSoul = dispatchToSoul,
                                        userNote = note.takeIf { it.isNotBlank() },
                                    )
                                    finish()
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // Cancel behaves like dismissing the sheet: it finishes without
                            // submitting anything.
                            BelnenixKeycapButton(text = localizedText("Cancel", "取消"), onClick = { finish() }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
