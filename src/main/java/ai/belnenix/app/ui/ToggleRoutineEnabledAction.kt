/*
 * Wraps the enable toggle as a () -> Unit callback. Each call asks the store to set enabled to the
 * opposite of what routine.enabled reads.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MatterCanvasState
import ai.belnenix.core.store.MatterWorkerRoutine

/** Flips whether the routine is enabled. */
internal class ToggleRoutineEnabledAction(
    private val store: HomeStore,
    private val matter: MatterCanvasState,
    private val routine: MatterWorkerRoutine,
) : () -> Unit {
    override operator fun invoke() {
        store.setMatterRoutineEnabled(matter.slug, routine.id, !routine.enabled)
    }
}
