package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** `{"rules":[...]}` reply carrying the policy rules; an absent `rules` decodes to an empty list. */
@Serializable
internal data class RulesReplyWire(val rules: List<PolicyRuleWire> = emptyList())
