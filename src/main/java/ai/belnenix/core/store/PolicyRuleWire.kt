/*
 * Serializable policy rule record; a missing cwd decodes to null and a missing match to exact.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class PolicyRuleWire(
    val id: String,
    val action: String,
    val subject: String,
    val scope: String,
    val cwd: String? = null,
    val agent: String,
    val match: String = "exact",
)
