/*
 * Answers a demo card from the deck through MainActivity and checks that the store holds one card
 * fewer.
 */
package ai.belnenix.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A job reached through MainActivity as Android launches it; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DeckJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aDemoCardAnsweredFromTheDeckLeaves() {
        launchMain("demo" to "1")
        val before = appStore.cards.size
        // onNodeWithText needs exactly one Deny on screen, so the deck must show the actions of a
        // single card.
        rule.onNodeWithText("Deny").performClick()
        rule.waitForIdle()
        // Counting cards rather than naming them keeps the check independent of which card was
        // shown.
        assertEquals(before - 1, appStore.cards.size)
    }
}
