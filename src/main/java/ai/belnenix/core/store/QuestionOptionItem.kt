/*
 * Serializable record for one selectable answer option; a missing description decodes as null.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOptionItem(
    val id: String,
    val label: String,
    val description: String? = null,
)
