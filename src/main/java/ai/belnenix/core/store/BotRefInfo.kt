/*
 * Serializable bot reference record: only id is required, since every other property has a default
 * that is used when its key is missing.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties use snake_case keys through SerialName.
 */
@Serializable
data class BotRefInfo(
    val id: String,
    val role: String = "main",
    val primary: Boolean = false,
    val shape: String = "blob",
    val color: String = "#6366F1",
    val unread: Int = 0,
    val engine: String? = null,
    @SerialName("account_label") val accountLabel: String? = null,
    @SerialName("seat_blocked") val seatBlocked: String? = null,
)
