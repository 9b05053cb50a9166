/*
 * One library file entry, as listed in the catalog's per-library files map.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * Decoding requires path and sha256; absent other fields take their defaults.
 */
@Serializable
internal data class PdsLibraryFileWire(
    val path: String,
    val sha256: String,
    val size: Long = 0,
    val mime: String? = null,
    val chunks: List<String> = emptyList(),
)
