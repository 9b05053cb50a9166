package ai.belnenix.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Returns null for empty or undecodable bytes, or if decoding throws.
 */
internal fun decodeImageBitmap(bs: ByteArray): ImageBitmap? = runCatching {
    BitmapFactory.decodeByteArray(bs, 0, bs.size)?.asImageBitmap()
}.getOrNull()
