/*
 * Serializable presence record; missing fields decode to unknown state, null since and manual
 * false.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class PresenceInfo(
    val state: String = "unknown",
    val since: String? = null,
    val manual: Boolean = false,
)
