/*
 * Renders TasteScreen and the usage analytics content over a demo-mode HomeStore, and checks what
 * each action leaves in the store: removing a rule drops it from the projection's tenets,
 * discussing a note posts one user turn into "rv-soul-primary" and asks to open it, and picking
 * All shows the all-time token total.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixOverlayHost
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.withComponentActivity
import ai.belnenix.core.store.DemoSeed
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.StatsFormatters
import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MemoryTabTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)

    private val overlay = OverlayController()
    private val store = HomeStore(ApplicationProvider.getApplicationContext()).apply { enterDemoMode() }
    private val opened = mutableListOf<String>()

    /**
     * The test opens page 0 to reach Rules and page 1 to reach the notes.
     */
    private fun showTaste(page: Int) = rule.setContent {
        BelnenixTheme { BelnenixOverlayHost(overlay) { TasteScreen(store, overlay, page) { opened += it } } }
    }

    @Test fun removingARuleTakesItOutOfTheProjection() {
        showTaste(0)
        // The matcher picks the vertically scrolling node; onNode fails unless exactly one exists.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("Rules"))
        rule.onNodeWithText("Rules").performClick()
        rule.onAllNodesWithText("Remove")[0].performClick()
        // Once the first Remove is tapped, only tenet-2 is left.
        assertEquals(listOf("tenet-2"), store.projection.tenets.map { it.id })
    }

    @Test fun discussingANoteSaysItIntoTheSoulChatAndOpensIt() {
        showTaste(1)
        val note = store.projection.notes.first()
        rule.onNodeWithText(note.title).performClick()
        rule.onNodeWithText("Discuss").performClick()
        assertEquals(listOf("rv-soul-primary"), opened)
        // getValue throws if no stream exists yet; single requires exactly one item across all its
        // blocks.
        val said = store.streams.getValue("rv-soul-primary").blockItems.values.flatten().single() as StreamItem.UserTurn
        // The said text is the title in curly quotes, then the project, a blank line and the
        // summary.
        assertEquals("Regarding note “${note.title}” in ${note.project}:\n\n${note.summary}", said.text)
    }

    @Test fun theChosenPeriodReachesRefreshStats() {
        rule.setContent {
            BelnenixTheme {
                BelnenixOverlayHost(overlay) {
                    // The content gets its own vertical scroll so that performScrollTo can reach
                    // the period buttons.
                    Column(Modifier.verticalScroll(rememberScrollState())) { UsageAnalyticsScreenContent(store, overlay = overlay) }
                }
            }
        }
        // Built from the same formatter and seed data that the screen reads, so the expected text
        // follows changes to either.
        val allTime = StatsFormatters.tokens(DemoSeed.stats().totalTokens)
        // Before All is chosen the total is absent, so the default period is not all time.
        rule.onNodeWithText(allTime).assertDoesNotExist()
        rule.onNodeWithText("All").performScrollTo().performClick()
        rule.onNodeWithText(allTime).assertExists()
    }
}
