/*
 * A no-argument function object that opens the run entry's session, or does nothing when the entry
 * has no session.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.MatterRunEntry

internal class MatterRunOpenAction(
    private val runEntry: MatterRunEntry,
    private val onOpenSession: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        runEntry.session?.let(onOpenSession)
    }
}
