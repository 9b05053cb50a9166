/*
 * Serializable question record; when header, options or multiSelect are omitted, they decode as
 * null, an empty list and false.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class QuestionPromptItem(
    val question: String,
    val header: String? = null,
    val options: List<QuestionOptionItem> = emptyList(),
    val multiSelect: Boolean = false,
)
