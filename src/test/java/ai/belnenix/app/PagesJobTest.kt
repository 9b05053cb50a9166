package ai.belnenix.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A matter from Spaces and each Memory page open, through MainActivity in demo mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PagesJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aMatterAndEachMemoryPageOpen() {
        launchMain("demo" to "1")
        rule.onNodeWithText("Spaces").performClick()
        rule.onAllNodesWithText("Release Belnenix and Belnenix Hand for Android").onFirst().performClick()
        rule.onAllNodesWithText("Deliverables", substring = true).onFirst().assertExists()
        launchMain("tab" to "taste")
        for (page in listOf("Notes", "Review", "Capabilities")) {
            rule.onAllNodesWithText(page).onFirst().performClick()
            rule.waitForIdle()
        }
        rule.onAllNodesWithText("Capabilities").onFirst().assertExists()
    }
}
