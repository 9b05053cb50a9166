package ai.belnenix.core.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Wire DTO for a ledger reply.
 *
 * Both fields are required. `report` is kept as a free-form [JsonObject]
 * rather than a typed struct.
 */
@Serializable
public data class LedgerReplyWire(
    /** Kind of the reply. */
    val what: String,
    /** Free-form report payload. */
    val report: JsonObject,
)
