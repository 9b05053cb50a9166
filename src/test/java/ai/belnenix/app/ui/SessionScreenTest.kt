/*
 * Renders SessionScreen for the demo session "s-relay-push" after writing its stream straight into
 * the store, and checks timeline stamps and gaps, the queue tray's actions, refilling the composer
 * from a failed turn or a restored draft, and markdown rendering. The launched FragmentActivity is
 * handed to the screen. Each test sets store.streams[sid] before show().
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixOverlayHost
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.RowStatus
import ai.belnenix.core.store.SessionStreamState
import ai.belnenix.core.store.StreamItem
import android.content.ComponentName
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionScreenTest {
    private val rule = createAndroidComposeRule<FragmentActivity>()

    // The screen takes a FragmentActivity, which the app's manifest does not declare bare.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // This runs outside the compose rule, so the registration happens before that rule
            // launches the activity.
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, FragmentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    private val store = HomeStore(ApplicationProvider.getApplicationContext()).apply { enterDemoMode() }
    private val overlay = OverlayController()
    private val sid = "s-relay-push"

    /**
     * Replaces the stream with one block "b" that holds the items in order; with no items, the
     * block is empty.
     */
    private fun stream(vararg items: StreamItem) {
        store.streams[sid] = SessionStreamState(sid, blockOrder = listOf("b"), blockItems = mapOf("b" to items.toList()))
    }

    private fun show() = rule.setContent {
        BelnenixTheme {
            BelnenixOverlayHost(overlay) { SessionScreen(store, overlay, sid, rule.activity, true, {}, null, {}) }
        }
    }

    /**
     * Stamps follow the default time zone; pinning UTC makes the Z times print as written, and
     * finally restores the zone even if a check fails.
     */
    @Test fun timelineStampsFollowPausesAndDays() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try { stampsAndGaps() } finally { TimeZone.setDefault(zone) }
    }

    private fun stampsAndGaps() {
        stream(
            StreamItem.UserTurn("u1", "first", at = "2024-03-05T09:00:00Z"),
            StreamItem.AssistantProse("a1", "soon after", at = "2024-03-05T09:02:00Z"),
            StreamItem.UserTurn("u2", "after a pause", at = "2024-03-05T09:30:00Z"),
            StreamItem.UserTurn("u3", "next day", at = "2024-03-06T08:00:00Z"),
            StreamItem.UserTurn("u4", "right after", at = "2024-03-06T08:03:00Z"),
        )
        show()
        // Here a 28-minute pause earns the time alone and the next day earns date and time, while
        // the first item and the 2- and 3-minute gaps get no stamp.
        rule.onNodeWithText("09:30").assertExists()
        rule.onNodeWithText("2024-3-6 08:00").assertExists()
        listOf("09:00", "09:02", "08:03").forEach { rule.onNodeWithText(it, substring = true).assertDoesNotExist() }
        val user = StreamItem.UserTurn("x", "x")
        // A stamp adds 16 dp between two user turns: 6 without one, 22 with one.
        assertEquals(6.dp, streamItemTopGap(user, user, hasStamp = false, conversational = false))
        assertEquals(22.dp, streamItemTopGap(user, user, hasStamp = true, conversational = false))
    }

    @Test fun trayActionsReachTheQueue() {
        val i = store.rows.indexOfFirst { it.id == sid }
        store.rows[i] = store.rows[i].copy(status = RowStatus("running"))
        stream()
        listOf("one", "two", "three").forEach { store.sendSay(sid, it, null, emptyList(), emptyList(), "queue") {} }
        fun queue() = store.streams[sid]!!.queue.map { it.text }
        show()
        // Steer on the second entry moves "two" ahead, so one, two, three becomes two, one, three.
        rule.onAllNodesWithText("Steer")[1].performClick()
        assertEquals(listOf("two", "one", "three"), queue())
        // Stop & send on the head takes "two" out of the queue, and its text stays on screen.
        rule.onAllNodesWithText("Stop & send")[0].performClick()
        assertEquals(listOf("one", "three"), queue())
        rule.onNodeWithText("two").assertExists()
        // Edit on the head takes "one" out of the queue, and its text stays on screen.
        rule.onAllNodesWithText("Edit")[0].performClick()
        assertEquals(listOf("three"), queue())
        rule.onNodeWithText("one").assertExists()
        // The pause is set on the stream directly so that the Resume button appears.
        store.streams[sid] = store.streams[sid]!!.copy(queuePaused = true)
        rule.onNodeWithText("Resume").performClick()
        assertEquals(false, store.streams[sid]!!.queuePaused)
        sendQueueAction(store, sid, "delete", store.streams[sid]!!.queue.first().id, {})
        assertEquals(emptyList<String>(), queue())
        store.sendSay(sid, "four", null, emptyList(), emptyList(), "queue") {}
        rule.onNodeWithText("Clear").performClick()
        assertEquals(emptyList<String>(), queue())
        rule.onNodeWithText("Queued", substring = true).assertDoesNotExist()
    }

    @Test fun failedTurnAndStoredDraftGoBackToTheComposer() {
        // A failed pending state gives the turn its "Couldn't send" receipt.
        stream(StreamItem.UserTurn("u1", "retry me", pendingState = "failed"))
        show()
        rule.onNodeWithText("Couldn\u2019t send").performClick()
        // Tapping the receipt leaves the text twice, once in the turn and once in the composer.
        rule.onAllNodesWithText("retry me").assertCountEquals(2)
        store.refillComposerRestoredDraft(sid, "from the canvas")
        rule.waitForIdle()
        // The restored draft is joined after a newline, and the store's restored drafts are empty
        // afterwards.
        rule.onNode(hasText("retry me\nfrom the canvas")).assertExists()
        assertTrue(store.restoredDrafts.isEmpty())
    }

    @Test fun markdownKeepsCodeVerbatimAndShowsChecklistState() {
        rule.setContent {
            BelnenixTheme {
                BelnenixMarkdownView("```kotlin\nval **x** = 1\n```\n\n- [x] shipped\n- [ ] pending", sid, emptyList(), store)
            }
        }
        // Code inside the fence is shown as written, bold markers and all, with the fence's
        // language as a label.
        rule.onNodeWithText("val **x** = 1").assertExists()
        rule.onNodeWithText("kotlin").assertExists()
        rule.onNodeWithText("[x]", substring = true).assertDoesNotExist()
        // The two task items become one checked and one unchecked toggle, with their bracket
        // markers hidden.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, ToggleableState.On)).assertCountEquals(1)
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, ToggleableState.Off)).assertCountEquals(1)
        rule.onNodeWithText("shipped").assertExists()
        rule.onNodeWithText("pending").assertExists()
    }
}
