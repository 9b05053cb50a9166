/*
 * Carries one note for the projection view's notes list; scope defaults to "global" when omitted.
 */
package ai.belnenix.core.store

data class ProjectionNoteItem(
    val root: String,
    val project: String,
    val file: String,
    val title: String,
    val summary: String,
    val content: String,
    val updatedAt: String = "",
    val scope: String = "global",
)
