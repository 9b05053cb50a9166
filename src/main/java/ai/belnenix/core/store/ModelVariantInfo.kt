/*
 * Serializable variant record holding string parameters and a default flag stored under the
 * is_default key.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelVariantInfo(
    val params: Map<String, String> = emptyMap(),
    @SerialName("is_default") val isDefault: Boolean = false,
)
