/*
 * Immutable skill record holding a markdown body plus extra files keyed by string.
 */
package ai.belnenix.core.store

data class SkillCraftItem(
    val id: String,
    val name: String,
    val summary: String,
    val skillMarkdown: String,
    val files: Map<String, String> = emptyMap(),
)
