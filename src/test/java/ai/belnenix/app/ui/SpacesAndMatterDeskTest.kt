/*
 * Runs the spaces list and the matter desk against a HomeStore seeded by enterDemoMode, each
 * wrapped in BelnenixTheme and a BelnenixOverlayHost that shares one OverlayController with the
 * screen. The first test reads the per-section count labels, opens a section, narrows it with
 * search text and checks that tapping a chat passes its id to the open callback. The second test
 * flips a routine's switch twice and reads the worker's enabled flag back from the store after
 * each tap.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixOverlayHost
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.withComponentActivity
import ai.belnenix.core.store.HomeStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The plain Application keeps the app's own Application class out of the run, and the qualifier
 * gives a display 400 dp wide and 1600 dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w400dp-h1600dp")
class SpacesAndMatterDeskTest {
    private val rule = createComposeRule()
    /**
     * The chain registers ComponentActivity before this compose rule launches it, so the rule
     * itself is not annotated.
     */
    @get:Rule val rules = withComponentActivity(rule)

    /**
     * JUnit builds a new instance for each test method, so each test gets a freshly seeded demo
     * store.
     */
    private val store = HomeStore(ApplicationProvider.getApplicationContext()).apply { enterDemoMode() }
    private val overlay = OverlayController()

    @Test fun spacesGroupChatsBySectionKeyAndSearchFiltersAProject() {
        val opened = mutableListOf<String>()
        rule.setContent { BelnenixTheme { BelnenixOverlayHost(overlay) { SpacesScreen(store, overlay, { opened += it }, {}) } } }
        // Three chats and the matter under the belnenix root, one under the relay root, the two bots together.
        rule.onNodeWithText("3 chats · 1 matter").assertExists()
        // One chat gives the singular label, and two give the plural.
        rule.onNodeWithText("1 chat").assertExists()
        rule.onNodeWithText("2 chats").assertExists()

        // Before this click no chat title is checked; after it, one section's chats show and
        // another section's do not.
        rule.onNodeWithText("belnenix").performClick()
        rule.onNodeWithText("Refine the Android app and secure approvals").assertExists()
        rule.onNodeWithText("Load-test FCM and UnifiedPush delivery").assertDoesNotExist()
        // The search box is the only node with a set-text action, and "push" hides titles without
        // that word.
        rule.onNode(hasSetTextAction()).performTextInput("push")
        rule.onNodeWithText("Refine the Android app and secure approvals").assertDoesNotExist()
        rule.onNodeWithText("Release Belnenix and Belnenix Hand for Android").assertDoesNotExist()
        rule.onNodeWithText("Encrypted push and live progress testing").performClick()
        // The list holds one id, so the section header click and the typing opened no chat.
        assertEquals(listOf("s-relay-push"), opened)
    }

    @Test fun routineToggleFlipsItsEnabledFlag() {
        rule.setContent { BelnenixTheme { BelnenixOverlayHost(overlay) { MatterDeskScreen(store, "android-flagship-launch", {}, {}) } } }
        // Reads the flag fresh from the store on every call; single() throws unless the demo store
        // holds exactly one matter.
        fun enabled() = store.matters.single().workers.first { it.id == "wk-ci" }.enabled
        // Several switches read "On", and the assertion below shows that the first one belongs to
        // the wk-ci worker.
        rule.onAllNodesWithText("On")[0].performClick()
        assertEquals(false, enabled())
        // onNodeWithText fails if it finds more than one match, so exactly one switch reads "Off"
        // at this point.
        rule.onNodeWithText("Off").performClick()
        assertEquals(true, enabled())
    }
}
