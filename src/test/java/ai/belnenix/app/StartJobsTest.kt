package ai.belnenix.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import ai.belnenix.core.pushcapsule.LiveCapsuleManager
import ai.belnenix.core.store.StreamItem
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs a user reaches from the start, through MainActivity as Android launches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class StartJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return ActivityScenario.launch(intent)
    }

    private val store get() = ApplicationProvider.getApplicationContext<BelnenixApplication>().store

    @Test fun firstStartShowsPairingAndTheDemoButtonOpensNowWithItsCards() {
        launch()
        rule.onNodeWithText("Connect your computer").assertExists()
        rule.onNodeWithText("Try the demo").performClick()
        rule.waitForIdle()
        rule.onAllNodesWithText("git push origin main", substring = true).onFirst().assertExists()
    }

    @Test fun eachTabOpens() {
        launch("demo" to "1")
        for (tab in listOf("Spaces", "Memory", "Me", "Now")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForIdle()
        }
        rule.onAllNodesWithText("git push origin main", substring = true).onFirst().assertExists()
    }

    @Test fun resetPairReturnsToPairing() {
        launch("demo" to "1").close()
        launch("reset_pair" to "1")
        rule.onNodeWithText("Connect your computer").assertExists()
        assertEquals(ai.belnenix.core.store.HomeStore.BootMode.UNPAIRED, store.bootMode)
    }
}
