package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * As a data class, equality compares all six fields, path included.
 */
@Serializable
data class MatterDeliverable(
    val path: String,
    val title: String,
    val kind: String,
    val previewContent: String,
    val summary: String? = null,
    val updatedAt: String? = null,
) {
    /** The text this record carries: its preview content. */
    val body: String get() = previewContent
}
