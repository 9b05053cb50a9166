/*
 * Serializable session record where only session_id is required, absent fields decode as null, and
 * snake_case keys map onto camelCase properties.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchSessionWire(
    @SerialName("session_id")
    val sessionId: String,
    val agent: String? = null,
    val title: String? = null,
    val project: String? = null,
    @SerialName("project_root")
    val projectRoot: String? = null,
)
