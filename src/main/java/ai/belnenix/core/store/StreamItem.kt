package ai.belnenix.core.store

/**
 * Typed stream item — pill-folded model.
 *
 *   - Each agent turn folds its tool work into ONE WorkFold item.
 *   - SubagentCluster holds a row of subagent pills.
 *   - The agent's text response is AssistantProse, the main body text.
 *   - System events are SystemEvent.
 */
sealed interface StreamItem {
    /**
     * Every variant overrides id, and it is the only member the interface declares, so code
     * holding a mixed list can read nothing else without a type check. Because the interface is
     * sealed, adding a variant breaks every exhaustive when over StreamItem until a branch is
     * added.
     */
    val id: String

    /**
     * imageCount and images are separate fields and nothing here keeps imageCount equal to
     * images.size, so the two can disagree. delivered and expired each have three states, with
     * null meaning unknown rather than false.
     */
    data class UserTurn(
        override val id: String,
        val text: String,
        val at: String? = null,                 // ISO timestamp
        val contextLabels: List<String> = emptyList(),
        val imageCount: Int = 0,
        /// Image attachments sent with this turn.
        val images: List<StreamImageRef> = emptyList(),
        /// Delivery state of the turn; `null` while unknown.
        val delivered: Boolean? = null,
        val expired: Boolean? = null,
        /// Pending state of a held send; null when the turn isn't held.
        val pendingState: String? = null,
    ) : StreamItem

    /**
     * Agent's actual prose response, as markdown.
     */
    data class AssistantProse(
        override val id: String,
        val markdown: String,
        val at: String? = null,
        /// True while the message text is still streaming in.
        val streaming: Boolean = false,
        /// Image attachments shown with this message.
        val images: List<StreamImageRef> = emptyList(),
        /// Kind of run that produced this message.
        /// Null when the message came from a regular agent response turn.
        val runFromKind: String? = null,
        /// Display name of the run that produced this message.
        val runFromName: String? = null,
    ) : StreamItem

    /** Row of subagent pills. */
    data class SubagentCluster(
        override val id: String,
        val agents: List<SubagentPillItem>,
    ) : StreamItem

    /**
     * Per-turn fold of the agent's tool work.
     */
    data class WorkFold(
        override val id: String,
        val summary: String,
        val durationLabel: String?,
        val steps: List<ToolStepLine>,
        val hasFailure: Boolean = false,
        val at: String? = null,              // ISO timestamp
        val durationSecs: Long? = null,      // duration in seconds
    ) : StreamItem

    /**
     * isRoutineOrEnsemble defaults to false, so an event built without it counts as an ordinary
     * system event.
     */
    data class SystemEvent(
        override val id: String,
        val text: String,
        val at: String? = null,
        /// True when this system event is a routine-run or ensemble-run marker.
        val isRoutineOrEnsemble: Boolean = false,
    ) : StreamItem

    /**
     * A file edit with its added/removed line counts and a patch preview.
     */
    data class CodeChangeCard(
        override val id: String,
        val filePath: String,
        val added: Int,
        val removed: Int,
        val patchPreview: String,
    ) : StreamItem

    /**
     * An interactive artifact the agent emitted.
     */
    data class InteractiveArtifact(
        override val id: String,
        val title: String,
        val kind: String,
        val htmlContent: String,
        val filePath: String? = null,
    ) : StreamItem

    /**
     * Vendor verdict from a `look` invocation.
     */
    data class LookVerdict(
        override val id: String,
        val verdict: String,
        val quote: String?,
        val byVendor: String,
    ) : StreamItem
}
