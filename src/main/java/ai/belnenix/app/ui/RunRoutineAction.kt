/*
 * Wraps a run-now request as a () -> Unit so it can be handed to any callback slot. When called,
 * it skips the store call while routine.running is true.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MatterCanvasState
import ai.belnenix.core.store.MatterWorkerRoutine

/** Runs the routine now unless it is already running. */
internal class RunRoutineAction(
    private val routine: MatterWorkerRoutine,
    private val store: HomeStore,
    private val matter: MatterCanvasState,
) : () -> Unit {
    override operator fun invoke() {
        if (!routine.running) {
            // The store call is keyed by the matter's slug and the routine's id.
            store.runMatterRoutineNow(matter.slug, routine.id)
        }
    }
}
