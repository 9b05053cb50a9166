/*
 * Provides withComponentActivity, the rule chain that every compose test here uses, and checks
 * that OverlayController's confirm dialog and menu, drawn by BelnenixOverlayHost, run their
 * actions only on the right tap and then clear their active state.
 */
package ai.belnenix.core.design

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** createComposeRule starts androidx's ComponentActivity, which the app's manifest does not declare. */
internal fun withComponentActivity(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        // Runs before the inner compose rule because of outerRule, so the activity is registered
        // by the time the compose rule launches it.
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            // addActivityIfNotPresent leaves an existing entry alone, so running this again is
            // harmless.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(compose)

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OverlayHostTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)

    private val controller = OverlayController()

    // The host's content is empty, so every node the tests find comes from the overlay the
    // controller shows.
    private fun showHost() = rule.setContent { BelnenixTheme { BelnenixOverlayHost(controller) {} } }

    @Test fun confirmRunsOnlyOnTheConfirmButton() {
        showHost()
        var confirmed = 0
        controller.showConfirm("Delete this chat?", body = "It cannot be undone.", confirmLabel = "Delete", onConfirm = { confirmed++ })
        rule.onNodeWithText("Delete this chat?").assertExists()
        // Cancel dismisses the dialog without calling onConfirm and clears activeConfirm.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(0, confirmed)
        assertNull(controller.activeConfirm)

        // The same call in positional form, with onConfirm as the trailing lambda.
        controller.showConfirm("Delete this chat?", "It cannot be undone.", "Delete") { confirmed++ }
        // Text matching is exact by default, so "Delete" finds the confirm button and not the
        // title "Delete this chat?".
        rule.onNodeWithText("Delete").performClick()
        assertEquals(1, confirmed)
        assertNull(controller.activeConfirm)
    }

    @Test fun menuRunsTheChosenItem() {
        showHost()
        val ran = mutableListOf<String>()
        // Each menu item pairs its label with the action it runs.
        controller.showMenu(listOf("Pin" to { ran += "pin" }, "Rename" to { ran += "rename" }))
        rule.onNodeWithText("Rename").performClick()
        assertEquals(listOf("rename"), ran)
        // Choosing an item both runs its action and closes the menu.
        assertNull(controller.activeTopMenu)
    }
}
