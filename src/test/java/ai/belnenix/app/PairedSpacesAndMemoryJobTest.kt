package ai.belnenix.app

import ai.belnenix.core.store.StreamItem
import ai.belnenix.stubs.daemon.DaemonStandIn
import ai.belnenix.stubs.daemon.obj
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Paired with the computer, its matters, rules and notes reach Spaces and the Memory tab, and what they send reaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PairedSpacesAndMemoryJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() {
        closeLiveApp(rule)
        daemon.stop()
    }

    /**
     * Scrolls the first scrollable container until a node with exactly this text is composed,
     * since lazy content off screen is not yet in the tree.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /**
     * Waits up to 15 seconds for any node containing the text, for replies that reach the screen
     * later than one idle.
     */
    private fun showsPart(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aMatterOpensFromSpacesRunsARoutineTakesAMessageAndASchedule() {
        val slug = daemon.change {
            addSession("Fix login bug", "/home/ann/shop")
            // The matter's slug is returned out of change for the later waits and for the owner
            // chat's stream key.
            addMatter("Ship the spring release", "/home/ann/shop", "Spring release").apply { routines["nightly"] = Triple("Nightly build", true, false) }.slug
        }
        launchMain()
        pairLive(daemon)
        await("the computer's matter") { appStore.matters.any { it.slug == slug } }

        rule.onNodeWithText("Spaces").performClick()
        // One session and one matter were seeded, which gives these counts.
        rule.onNodeWithText("1 chat · 1 matter").assertExists()
        rule.onAllNodesWithText("Ship the spring release").onFirst().performClick()
        scrollTo("Run Now")
        rule.onNodeWithText("Run Now").performClick()
        // Needs both the routine_run write and a run recorded on the matter.
        await("the run") { daemon.change { writes.any { it.first == "routine_run" } && matters.getValue(slug).runs.isNotEmpty() } }

        scrollTo("Tell this matter…")
        rule.onNode(hasSetTextAction()).performTextInput("Cut the beta branch")
        rule.onNodeWithText("Send").performClick()
        await("the owner chat's reply") {
            // The owner chat's stream key is rv-m- plus the slug, and the expected reply echoes
            // the text that was sent.
            appStore.streams["rv-m-$slug"]?.mergedItems().orEmpty().any { it is StreamItem.AssistantProse && it.markdown == "Received: Cut the beta branch" }
        }

        scrollTo("+ New Schedule")
        rule.onNodeWithText("+ New Schedule").performClick()
        rule.onNodeWithText("Every").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        // Counting from the end picks the schedule form's last three text fields: name, prompt and
        // interval. This stays right whatever fields come before them.
        val n = fields.fetchSemanticsNodes().size
        fields[n - 3].performTextInput("Sweep the logs")
        fields[n - 2].performTextInput("Trim logs older than a week")
        // Replacement, not input, so the interval field ends up holding only 2h.
        fields[n - 1].performTextReplacement("2h")
        rule.onNodeWithText("Add Schedule").performClick()
        // The schedule counts as arrived only once the matter's worker list, as sent back by the
        // daemon, reaches two.
        await("the schedule back from the computer") { appStore.matters.single { it.slug == slug }.workers.size == 2 }
        scrollTo("Every 2h")
        rule.onNodeWithText("Every 2h").assertExists()
    }

    @Test fun theRulesAndNotesShowAndANoteMakesAMatterAndIsDiscussed() {
        daemon.change {
            val chat = addSession("Fix login bug", "/home/ann/shop")
            addRule("allow", "npm test", "/home/ann/shop")
            addEpisode(chat, "Tokens refresh before login", "The login flow refreshes its token first.")
        }
        val main = launchMain()
        pairLive(daemon)

        rule.onNodeWithText("Memory").performClick()
        // The seeded rule shows as its action and its command joined.
        rule.shows("allow npm test")
        rule.onNodeWithText("Notes").performClick()
        rule.shows("Tokens refresh before login")
        rule.onNodeWithText("Tokens refresh before login").performClick()
        rule.onNodeWithText("Create Matter").performClick()
        await("the matter made from the note") { appStore.matters.any { it.title == "Tokens refresh before login" } }

        rule.onNodeWithText("Tokens refresh before login").performClick()
        rule.onNodeWithText("Discuss").performClick()
        // The daemon's reply names the note and shop, the last part of the seeded folder; a
        // substring match is enough.
        showsPart("Received: Regarding note “Tokens refresh before login” in shop")
        rule.onAllNodesWithText("The login flow refreshes its token first.", substring = true).onFirst().assertExists()

        // Goes back from the discussion so the tab bar, and with it Spaces, can be reached.
        main.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Spaces").performClick()
        // The matter made from the note shows in Spaces under the note's title.
        rule.shows("Tokens refresh before login")
    }

    @Test fun earlierRunsComeAfterTheRunsShown() {
        val slug = daemon.change {
            addMatter("Ship the spring release", "/home/ann/shop", "Spring release").apply {
                // add(0, …) puts each new run at the front, so the list runs from run-20 down to
                // run-0.
                repeat(21) { runs.add(0, obj("id" to "run-$it", "title" to "Run $it", "state" to "done")) }
            }.slug
        }
        launchMain()
        pairLive(daemon)
        // The matter's arrival marks the first page, which holds fewer than the 21 seeded runs.
        await("the first page of runs") { appStore.matters.any { it.slug == slug } }
        rule.onNodeWithText("Spaces").performClick()
        rule.onAllNodesWithText("Ship the spring release").onFirst().performClick()
        scrollTo("Load Earlier Runs")
        rule.onNodeWithText("Load Earlier Runs").performClick()
        await("the earlier run") { appStore.matters.single().runs.size == 21 }
        // After loading, all 21 runs are present newest first, from run-20 to run-0, matching the
        // seeded order.
        assertEquals((20 downTo 0).map { "run-$it" }, appStore.matters.single().runs.map { it.id })
    }
}
