/*
 * Models one library deliverable for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only path lacks a default, so decoding throws without it; other missing keys take their
 * defaults, such as kind becoming doc.
 */
@Serializable
data class LibraryDeliverableWire(
    @SerialName("artifact_id") val artifactId: String? = null,
    @SerialName("artifact_kind") val artifactKind: String? = null,
    val kind: String = "doc",
    val name: String = "",
    val path: String,
    val title: String? = null,
    val summary: String? = null,
    val bytes: Long? = null,
    val pinned: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("version_count") val versionCount: Int? = null,
)
