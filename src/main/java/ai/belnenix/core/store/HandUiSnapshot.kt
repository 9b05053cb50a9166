package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * foreground_bundle has no default, so a payload missing it fails to deserialize.
 */
@Serializable
data class HandUiSnapshot(
    @SerialName("foreground_bundle") val foregroundBundle: String,
    @SerialName("window_title") val windowTitle: String? = null,
    // Defaulted so a payload without these fields still deserializes.
    val width: Int = 1080,
    val height: Int = 2400,
    val elements: List<HandUiElement> = emptyList(),
)
