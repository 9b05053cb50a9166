/*
 * Holds one queued message for kotlinx.serialization, with an id and text required and three
 * optional string fields that default to null when absent.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class QueuedMessageItem(
    val id: String,
    val text: String,
    val delivery: String? = null,
    val at: String? = null,
    val from: String? = null,
)
