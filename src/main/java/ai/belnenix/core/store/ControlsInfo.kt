/*
 * Serializable controls record: optional steer and interrupt strings, with a model flag defaulting
 * to false.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class ControlsInfo(
    val steer: String? = null,
    val interrupt: String? = null,
    val model: Boolean = false
)
