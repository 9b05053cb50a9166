/*
 * Ties a quoted excerpt to one session turn plus a display label.
 */
package ai.belnenix.core.store

data class QuoteAnchor(
    val sessionId: String,
    val turnNumber: Int,
    val excerpt: String,
    val atLabel: String,
)
