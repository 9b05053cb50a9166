/*
 * Serializable workspace block; absent keys decode to empty dir, false code and true here.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class LibraryWorkspaceWire(
    val dir: String = "",
    val code: Boolean = false,
    val here: Boolean = true,
)
