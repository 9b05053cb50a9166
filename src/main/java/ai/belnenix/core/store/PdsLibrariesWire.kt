package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * The raw library catalog as read from the PDS: the library records plus
 * the files of each library, keyed by library.
 */
@Serializable
internal data class PdsLibrariesWire(
    val v: Long = 0,
    val at: String = "",
    val libraries: List<LibraryReplyWire> = emptyList(),
    val files: Map<String, List<PdsLibraryFileWire>> = emptyMap(),
)
