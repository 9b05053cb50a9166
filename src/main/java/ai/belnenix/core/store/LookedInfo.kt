package ai.belnenix.core.store

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Looked info model
// ---------------------------------------------------------------------------

@Serializable
data class LookedInfo(
    val at: String = "",
    val verdict: String = "nod",
    val praise: Boolean = false,
    val again: Boolean = false,
    val sent: Boolean = false,
    val held: String? = null,
    val quote: LookedQuoteInfo? = null,
    val by: String = "claude",
)
