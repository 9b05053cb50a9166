package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/// Info about a place (working directory).
@Serializable
data class PlaceInfo(
    val cwd: String? = null,
    val root: String? = null,
    val name: String? = null,
    val branch: String? = null,
    val worktree: String? = null,
    /** true for cloud cwds. */
    val cloud: Boolean = false,
)
