/*
 * Serializable collaborator record: a required vendor, with optional name and BotRefInfo.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class CollaboratorInfo(
    val vendor: String,
    val name: String? = null,
    val bot: BotRefInfo? = null
)
