package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Wire shape of a project summary. Absent optional fields fall back to
 * their null, zero or empty defaults.
 */
@Serializable
data class ProjectSummaryWire(
    val id: String? = null,
    val name: String,
    val root: String,
    val branches: List<String> = emptyList(),
    val worktrees: List<String> = emptyList(),
    val sessions: List<String> = emptyList(),
    val count: Int? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val pending: Int = 0,
    val running: Int = 0,
    val rules: Int = 0,
    @SerialName("hits_7d") val hits7d: Int = 0,
    @SerialName("proposals_pending") val proposalsPending: Int? = null,
    val matters: List<JsonObject> = emptyList(),
    val threads: List<JsonObject> = emptyList(),
    @SerialName("memory_scope") val memoryScope: String? = null,
    @SerialName("model_channel") val modelChannel: String? = null,
    val machines: List<String>? = null,
    @SerialName("remote_url") val remoteUrl: String? = null,
    @SerialName("dev_ports") val devPorts: List<Int> = emptyList(),
    @SerialName("pinned_works") val pinnedWorks: List<String> = emptyList()
)
