/*
 * Decodes encoded image bytes into a Compose ImageBitmap for display.
 */
package ai.belnenix.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? = runCatching {
    // decodeByteArray returns null for unreadable data, and runCatching turns any thrown exception
    // into null as well.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()
