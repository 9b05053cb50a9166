/*
 * Serializable record for a worker routine; new routines start enabled and idle, with instruction
 * defaulting to role.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class MatterWorkerRoutine(
    val id: String,
    val name: String,
    val role: String,
    val scheduleLabel: String,
    val lastRunSummary: String,
    val running: Boolean = false,
    val enabled: Boolean = true,
    val instruction: String = role,
)
