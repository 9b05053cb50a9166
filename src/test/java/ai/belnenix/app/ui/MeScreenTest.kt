/*
 * Shows MeScreen over a demo-mode HomeStore inside the theme and an overlay host, and checks two
 * actions through the store: tapping a listed machine makes it active, and the Custom API Keys
 * sheet turns down an empty form but saves a filled one as a new compute source.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixOverlayHost
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.withComponentActivity
import ai.belnenix.core.store.AndroidKeystoreVault
import ai.belnenix.core.store.HomeStore
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MeScreenTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own demo store.
     */
    private val store = HomeStore(context).apply { enterDemoMode() }

    private fun showMe() = rule.setContent {
        val overlay = OverlayController()
        BelnenixTheme { BelnenixOverlayHost(overlay) { MeScreen(store, overlay) {} } }
    }

    /**
     * Scrolls the single scrollable node until the text shows; onNode fails if more than one node
     * scrolls.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test fun theChosenMachineBecomesActive() {
        showMe()
        // Needs the demo seed to list at least two machines.
        val other = store.machines[1]
        rule.onNodeWithText(other.name).performClick()
        assertEquals(other.id, store.activeMachineId)
    }

    @Test fun anAddedSourceIsKeptWithItsKeyInTheVault() {
        showMe()
        val before = store.computeSources.size
        scrollTo("Custom API Keys")
        rule.onNodeWithText("Custom API Keys").performClick()
        // The sheet scrolls on its own, over the list.
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Saving the empty form shows the URL prompt and adds no source.
        rule.onNodeWithText("Enter the endpoint's http(s) URL").assertExists()
        assertEquals(before, store.computeSources.size)

        // Fields are filled by position as name, URL, model and key; reordering the sheet's fields
        // breaks this test.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("My endpoint")
        fields[1].performTextInput("https://models.example")
        fields[2].performTextInput("model-1")
        fields[3].performTextInput("sk-mine")
        rule.onNodeWithText("Save").performClick()

        val added = store.computeSources.last()
        // The protocol comes out as "anthropic" even though no field set it.
        assertEquals(listOf("My endpoint", "anthropic", "https://models.example", "model-1"), listOf(added.name, added.protocol, added.baseUrl, added.defaultModel))
        // A new vault instance reads the key back under the name derived from the source id.
        assertEquals("sk-mine", AndroidKeystoreVault(context).get(HomeStore.computeKeyName(added.id)))
    }
}
