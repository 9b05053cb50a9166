/*
 * Drives a demo-mode HomeStore through pin, mark-read and dismiss, and after each step checks the
 * order of ids that sortedAtHandRows returns.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.HomeStore
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AtHandOrderTest {
    @Test fun waitingThenPinnedThenHandedBackThenRunningThenOtherAfterEachAction() {
        val store = HomeStore(ApplicationProvider.getApplicationContext()).apply { enterDemoMode() }
        fun ids() = store.sortedAtHandRows().map { it.id }
        // Demo: one waiting, one handed back, two running, two idle.
        assertEquals(listOf("s-android-flagship", "s-relay-push"), ids().take(2))
        // The two running rows are compared as a set, since their order among themselves is not
        // asserted.
        assertEquals(setOf("s-cursor-ui", "grok-sentry"), ids().subList(2, 4).toSet())
        store.togglePinSession(store.rows.first { it.id == "s-relay-gateway" })
        assertEquals(listOf("s-android-flagship", "s-relay-gateway", "s-relay-push"), ids().take(3))
        store.markSessionRead("s-relay-push")
        // Once read, the handed-back row drops to the tail among the idle rows.
        assertEquals(setOf("s-relay-push", "grok-chief"), ids().takeLast(2).toSet())
        store.dismissFromAtHand("s-android-flagship")
        // With the waiting row dismissed, the pinned row leads.
        assertEquals("s-relay-gateway", ids().first())
    }
}
