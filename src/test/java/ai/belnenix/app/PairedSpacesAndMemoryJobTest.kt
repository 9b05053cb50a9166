package ai.belnenix.app

import ai.belnenix.stubs.daemon.DaemonStandIn
import ai.belnenix.stubs.daemon.obj
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Paired with the computer, its matters, rules and notes reach Spaces and the Memory tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PairedSpacesAndMemoryJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    @Test fun aMatterOpensFromSpacesRunsARoutineAndTheRulesAndNotesShow() {
        val slug = daemon.change {
            val chat = addSession("Fix login bug", "/home/ann/shop")
            addRule("allow", "npm test", "/home/ann/shop")
            addEpisode(chat, "Tokens refresh before login", "The login flow refreshes its token first.")
            addMatter("Ship the spring release", "/home/ann/shop", "Spring release").apply { routines["nightly"] = Triple("Nightly build", true, false) }.slug
        }
        val main = launchMain()
        pairLive(daemon)
        await("the computer's matter") { appStore.matters.any { it.slug == slug } }

        rule.onNodeWithText("Spaces").performClick()
        rule.onNodeWithText("1 chat · 1 matter").assertExists()
        rule.onAllNodesWithText("Ship the spring release").onFirst().performClick()
        scrollTo("Run Now")
        rule.onNodeWithText("Run Now").performClick()
        await("the run") { daemon.change { writes.any { it.first == "routine_run" } && matters.getValue(slug).runs.isNotEmpty() } }

        main.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Memory").performClick()
        rule.shows("allow npm test")
        rule.onNodeWithText("Notes").performClick()
        rule.shows("Tokens refresh before login")
        // A matter made from a note comes back from the computer (the note's sheet does this).
        appStore.createOwnerMatter("Tokens refresh before login", "/home/ann/shop")
        await("the matter made from the note") { appStore.matters.any { it.title == "Tokens refresh before login" } }
    }

    @Test fun earlierRunsComeAfterTheRunsShown() {
        val slug = daemon.change {
            addMatter("Ship the spring release", "/home/ann/shop", "Spring release").apply {
                repeat(21) { runs.add(0, obj("id" to "run-$it", "title" to "Run $it", "state" to "done")) }
            }.slug
        }
        launchMain()
        pairLive(daemon)
        await("the first page of runs") { appStore.matters.any { it.slug == slug } }
        rule.onNodeWithText("Spaces").performClick()
        rule.onAllNodesWithText("Ship the spring release").onFirst().performClick()
        scrollTo("Load Earlier Runs")
        rule.onNodeWithText("Load Earlier Runs").performClick()
        await("the earlier run") { appStore.matters.single().runs.size == 21 }
        assertEquals((20 downTo 0).map { "run-$it" }, appStore.matters.single().runs.map { it.id })
    }
}
