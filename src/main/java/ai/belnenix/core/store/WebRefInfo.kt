/*
 * Serializable record pairing a provider name with an optional URL.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class WebRefInfo(
    val provider: String,
    val url: String? = null,
)
