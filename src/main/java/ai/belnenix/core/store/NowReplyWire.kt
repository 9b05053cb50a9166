/*
 * Decoded reply where only machine is required; absent lists become empty, upto and history become
 * null, and history and wakes stay raw JSON.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class NowReplyWire(
    val machine: MachineInfo,
    val rows: List<SessionRow> = emptyList(),
    val cards: List<CardView> = emptyList(),
    val upto: Long? = null,
    val history: JsonElement? = null,
    val wakes: List<JsonElement> = emptyList(),
)
