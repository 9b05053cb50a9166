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

    @Test fun aMatterAndEachMemoryPageShowTheirContent() {
        val spaces = launchMain("demo" to "1")
        rule.onNodeWithText("Spaces").performClick()
        rule.onAllNodesWithText("Release Belnenix and Belnenix Hand for Android").onFirst().performClick()
        rule.onAllNodesWithText("Deliverables", substring = true).onFirst().assertExists()
        spaces.close()
        // Each Memory page shows its part of the demo seed's projection: a skill, a note, the review's focus.
        launchMain("tab" to "taste")
        rule.onNodeWithText("Android 16 KB page alignment").assertExists()
        rule.onAllNodesWithText("Notes").onFirst().performClick()
        rule.onNodeWithText("Cross-platform encryption and secure approvals").assertExists()
        rule.onAllNodesWithText("Review").onFirst().performClick()
        rule.onNodeWithText("Your recent work focuses on native interactions and secure communication across devices.").assertExists()
    }
}
