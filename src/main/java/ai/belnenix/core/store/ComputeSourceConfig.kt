/*
 * Serializable compute source settings; when omitted, healthy defaults to true and latencyMs to
 * null.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class ComputeSourceConfig(
    val id: String,
    val name: String,
    val protocol: String,
    val baseUrl: String,
    val defaultModel: String,
    val healthy: Boolean = true,
    val latencyMs: Long? = null
)
