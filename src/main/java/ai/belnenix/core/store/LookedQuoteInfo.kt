package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails unless both text and at are present.
 */
@Serializable
data class LookedQuoteInfo(val text: String, val at: String)
