package ai.belnenix.app

import ai.belnenix.stubs.daemon.DaemonStandIn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** In a chat with a running session: sends queue up, Steer and Edit act on the queue, and stop lets the queue through. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    /**
     * Focuses the composer by its running-session placeholder, types the text, then taps the
     * composer's end to send it.
     */
    private fun say(text: String) {
        rule.onNodeWithText("Send a message while this runs…").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        tapComposerEnd(rule)
    }

    /**
     * single fails unless the daemon holds exactly one session.
     */
    private fun queued() = daemon.change { sessions.values.single().queue.map { it["text"]!!.jsonPrimitive.content } }

    /** The queue as the phone has it back from the computer, which the tray draws. */
    private fun shownQueue() = appStore.streams.values.single().queue.map { it.text }

    @Test fun sendQueueOpsAndStopReachTheComputer() {
        // The running state is what makes sends queue instead of starting a turn.
        daemon.change { addSession("Build the site", "/home/owner/site", state = "running") }
        launchMain()
        pairLive(daemon)
        await("the session row") { appStore.rows.isNotEmpty() }
        rule.waitForIdle()
        rule.onAllNodesWithText("Build the site").onFirst().performClick()

        say("first")
        await("the first queued") { queued() == listOf("first") }
        say("second")
        // Waiting on both sides makes sure the tray has the queue before its label is checked.
        await("both queued") { queued() == listOf("first", "second") && shownQueue() == listOf("first", "second") }
        rule.waitForIdle()
        rule.onNodeWithText("Queued · 2").assertExists()

        // Index 1 is the Steer of the second queued row; promoting it puts "second" ahead of
        // "first".
        rule.onAllNodesWithText("Steer")[1].performClick()
        await("the promote") { queued() == listOf("second", "first") && shownQueue() == listOf("second", "first") }
        rule.waitForIdle()
        // Edit takes the message back into the composer; sending it queues it again.
        rule.onAllNodesWithText("Edit")[1].performClick()
        await("the recall") { queued() == listOf("second") && shownQueue() == listOf("second") }
        // Waits until a text field holds the recalled "first".
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction() and hasText("first")).fetchSemanticsNodes().isNotEmpty() }
        tapComposerEnd(rule)
        // The resent message goes to the back, behind "second".
        await("the resend") { queued() == listOf("second", "first") }

        rule.onNodeWithText("Send a message while this runs…").performClick()
        // With the composer empty, the end tap stops the session, and the daemon then drains the
        // queue and goes idle.
        tapComposerEnd(rule)
        await("the stop and the queued turns") { queued().isEmpty() && daemon.change { sessions.values.single().state } == "idle" }
        rule.waitForIdle()
        rule.onNodeWithText("Received: first").assertExists()
        // Pins the exact order of turns the daemon received, repeats included.
        assertEquals(listOf("first", "second", "first"), daemon.change { sessions.values.single().says })
    }
}
