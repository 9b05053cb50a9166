package ai.belnenix.app.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Pinch-to-zoom + pan for image attachments. Scale is clamped to 1x–4x and the
// offset snaps back to zero once the image is (almost) unzoomed.
internal suspend fun PointerInputScope.zoomAndPan(
    scaleState: MutableFloatState,
    offsetState: MutableState<Offset>,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        val newScale = (scaleState.floatValue * zoom).coerceIn(1f, 4f)
        // E.g. 3.5x pinched by 1.5 gives 5.25, clamped to 4.
        scaleState.floatValue = newScale
        // Below 1.01x, pan is dropped and offset reset, so an unzoomed image cannot drift
        // off-centre.
        offsetState.value = if (newScale <= 1.01f) {
            Offset.Zero
        } else {
            offsetState.value + pan
        }
    }
}
