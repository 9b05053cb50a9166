/*
 * Persona settings record whose skill and space flags default to true, with empty name and root
 * lists.
 */
package ai.belnenix.core.store

data class SoulPersonaItem(
    val id: String,
    val name: String,
    val description: String = "",
    val outfit: String = "crown",
    val glaze: String = "porcelain",
    val portrait: String? = null,
    val allSkills: Boolean = true,
    val skillNames: List<String> = emptyList(),
    val allSpaces: Boolean = true,
    val spaceRoots: List<String> = emptyList(),
    val model: String? = null,
) {
    /**
     * Derived only from an exact, case-sensitive id match.
     */
    val isPrimary: Boolean get() = id == "primary"
}
