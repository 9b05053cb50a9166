/*
 * Holds one decoded library reply: its scope, ids and title, plus an optional workspace and a list
 * of deliverables.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null, zero or an empty list; the snake_case keys map through
 * SerialName.
 */
@Serializable
data class LibraryReplyWire(
    val scope: String,
    val id: String,
    @SerialName("library_id") val libraryId: String,
    val title: String,
    @SerialName("updated_at") val updatedAt: String? = null,
    val workspace: LibraryWorkspaceWire? = null,
    @SerialName("deliverables_count") val deliverablesCount: Int = 0,
    val deliverables: List<LibraryDeliverableWire> = emptyList(),
)
