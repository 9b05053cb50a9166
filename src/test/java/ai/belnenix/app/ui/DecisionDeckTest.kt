/*
 * Renders DecisionDeckSection with one question card, picks an option and confirms, then checks
 * that the callback got the card id, the button's action and the option's id.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.withComponentActivity
import ai.belnenix.core.store.CardButton
import ai.belnenix.core.store.CardView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DecisionDeckTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)

    @Test fun aQuestionIsAnsweredWithTheChosenOption() {
        // The body's questions[0].options give each option an id, which comes back on answer, and
        // a label, which is shown on screen.
        val card = CardView(
            id = "q1", sessionId = "s1", kind = "question",
            body = buildJsonObject {
                putJsonArray("questions") {
                    addJsonObject {
                        put("question", "Which branch?")
                        putJsonArray("options") {
                            addJsonObject { put("id", "dev"); put("label", "Develop") }
                            addJsonObject { put("id", "main"); put("label", "Main") }
                        }
                    }
                }
            },
            buttons = listOf(CardButton("answer", "Answer", "answer"), CardButton("deny", "Deny", "deny")),
        )
        // Stays null unless the answer callback fires, so the final check also proves that it was
        // called.
        var answered: Triple<String, String, String?>? = null
        rule.setContent {
            BelnenixTheme {
                // The third argument gets the card, the tapped button and the chosen option id;
                // the other lists and callbacks are empty.
                DecisionDeckSection(listOf(card), emptyList(), { c, b, option -> answered = Triple(c.id, b.action, option) }, {})
            }
        }
        rule.onNodeWithText("Main").performClick()
        // The confirming tap is on "Allow", not on the button's own label "Answer".
        rule.onNodeWithText("Allow").performClick()
        assertEquals(Triple("q1", "answer", "main"), answered)
    }
}
