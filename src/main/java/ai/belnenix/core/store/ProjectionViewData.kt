package ai.belnenix.core.store

/** Data behind the projection view: the mirror fields plus the tenets,
 *  proposals, skills, souls and notes lists and the pulse scalars. */
data class ProjectionViewData(
    val mirrorFocus: String,
    val mirrorShift: String,
    val mirrorTemper: String,
    val mirrorBlindSpot: String,
    val mirrorQuestion: String,
    val mirrorQuotes: List<QuoteAnchor>,
    val tenets: List<TenetRuleItem>,
    val proposals: List<MemoryProposalItem>,
    val skills: List<SkillCraftItem>,
    val souls: List<SoulPersonaItem> = emptyList(),
    val notes: List<ProjectionNoteItem> = emptyList(),
    /** The default memory root, or null when there is none. */
    val memoryDefault: String? = null,
    /** Mirror pulse: when the mirror was written and its session and
     *  spread counts. Null/0 when unset. */
    val mirrorAt: String? = null,
    val mirrorSessions: Int = 0,
    val mirrorSpread: Int = 0,
    /** State pulse: when the state was reflected and its session and
     *  slice counts. Null/0 when unset. */
    val reflectedAt: String? = null,
    val stateSessions: Int = 0,
    val stateSlices: Int = 0,
) {
    companion object {
        /**
         * Positional arguments fill the five mirror strings with empty text, then the six lists in
         * declaration order (quotes, tenets, proposals, skills, souls, notes) with empty lists.
         * memoryDefault and the pulse fields keep their null or zero defaults.
         */
        fun empty() = ProjectionViewData(
            "", "", "", "", "", emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList(), emptyList(),
        )
    }
}
