package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Wire form of the projects reply. Snake-case fields are mapped to camelCase.
 * `device_names`/`space_names`/`pinned_spaces` default to an empty value rather
 * than null, and `compute` stays null when absent.
 */
@Serializable
internal data class ProjectsReplyWire(
    val projects: List<ProjectSummaryWire> = emptyList(),
    val sections: List<SectionSummaryWire> = emptyList(),
    @SerialName("memory_default") val memoryDefault: String? = null,
    @SerialName("always_on_machine") val alwaysOnMachine: String? = null,
    @SerialName("device_names") val deviceNames: Map<String, String> = emptyMap(),
    @SerialName("space_names") val spaceNames: Map<String, String> = emptyMap(),
    @SerialName("pinned_spaces") val pinnedSpaces: List<String> = emptyList(),
    val compute: JsonObject? = null,
)
