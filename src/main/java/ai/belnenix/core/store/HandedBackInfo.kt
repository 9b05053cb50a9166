/*
 * Serializable record whose fields all have defaults, so payloads missing any of them still
 * deserialize; fromPhone is read from "from_phone".
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HandedBackInfo(
    val at: String = "",
    val away: Boolean = false,
    @SerialName("from_phone") val fromPhone: Boolean = false,
    val read: Boolean = false,
)
