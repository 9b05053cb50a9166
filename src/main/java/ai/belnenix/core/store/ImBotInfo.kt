package ai.belnenix.core.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A connected IM bot identity. */
@Serializable
public data class ImBotInfo(
    val id: String,
    val platform: String,
    val name: String? = null,
    val state: String = "online",
    val detail: String? = null,
    val chats: Int = 0,
    val bound: List<JsonObject> = emptyList(),
)
