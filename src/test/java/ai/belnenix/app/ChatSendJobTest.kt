/*
 * Opens the demo's foldable-layout chat through MainActivity and checks two things against the
 * store: a message sent from the chat, and a card answered from inside it.
 */
package ai.belnenix.app

import ai.belnenix.core.store.StreamItem
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs in an open demo chat, reached through MainActivity as Android launches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatSendJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Launches in demo mode and opens the first row whose text contains the foldable-layout
     * subject.
     */
    private fun openFoldableChat() {
        launchMain("demo" to "1")
        rule.onAllNodesWithText("Review the foldable layout", substring = true).onFirst().performClick()
        rule.waitForIdle()
    }

    @Test fun aMessageSentInADemoChatShowsAsTheUsersTurn() {
        openFoldableChat()
        rule.onNodeWithText("Send a message while this runs…").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("also run lint")
        tapComposerEnd(rule)
        rule.onNodeWithText("also run lint").assertExists()
        // The store keys the stream by session id. Flattening its blocks and keeping only user
        // turns puts the message just sent last.
        val turns = appStore.streams["s-cursor-ui"]!!.blockItems.values.flatten().filterIsInstance<StreamItem.UserTurn>()
        assertEquals("also run lint", turns.last().text)
    }

    @Test fun aDemoCardAnsweredFromItsChatLeaves() {
        openFoldableChat()
        // The card in this chat shows its command, which must vanish once the card is denied.
        rule.onNodeWithText("./gradlew testDebugUnitTest").assertExists()
        rule.onNodeWithText("Deny").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("./gradlew testDebugUnitTest").assertDoesNotExist()
        // Afterwards the store holds card-high-risk-push alone.
        assertEquals(listOf("card-high-risk-push"), appStore.cards.map { it.id })
    }
}
