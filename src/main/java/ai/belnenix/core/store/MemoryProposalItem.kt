/*
 * Holds one proposed memory change and derives flags for its kind and operation, plus a normalized
 * skill identifier.
 */
package ai.belnenix.core.store

data class MemoryProposalItem(
    val id: String,
    val kind: String,
    val op: String,
    val title: String,
    val body: String,
    val description: String? = null,
    val targetId: String? = null,
    val wasSummary: String? = null,
    val cwd: String? = null,
    val paths: String? = null,
    val alwaysApply: Boolean = true,
    val files: Map<String, String> = emptyMap(),
    val source: String? = null,
    val quote: QuoteAnchor? = null,
) {
    val isSkill: Boolean get() = kind == "skill"
    /**
     * Both "update" and "refine" count as changes to existing content.
     */
    val isUpdate: Boolean get() = op == "update" || op == "refine"
    val skillSlug: String
        get() {
            // A null or blank targetId falls back to id; "skill:My Tool!" becomes "my-tool", and
            // input with no letters or digits becomes "custom-skill".
            val raw = targetId?.ifBlank { null } ?: id
            return raw
                .removePrefix("skill:")
                .lowercase()
                .replace(Regex("[^a-z0-9-]+"), "-")
                .trim('-')
                .ifBlank { "custom-skill" }
        }
}
