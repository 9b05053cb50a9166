/*
 * Serializable card button; all three string fields are required when decoding.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class CardButton(
    val id: String,
    val label: String,
    val action: String,
)
