package ai.belnenix.app

import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.StreamItem
import ai.belnenix.stubs.services.ServiceStandIns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Solo on this phone with the owner's own model endpoint (the stand-in), at a phone's size; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SoloReplyJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun startSolo() {
        launchMain()
        rule.onNodeWithText("Start with this phone").performClick()
        rule.onNodeWithText("Get started").performClick()
        // The recovery phrase sheet comes first.
        rule.onNodeWithText("Done").performClick()
    }

    @Test fun aKeySavedFromTheSheetStillAnswersAfterARestart() {
        startSolo()
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Custom API Keys").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        listOf("Mine", services.model.url, "stand-in-1", services.model.apiKey).forEachIndexed { i, text -> fields[i].performTextInput(text) }
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Mine"), appStore.computeSources.map { it.name })

        // The app starts again: a new store on the same vault.
        val restarted = HomeStore(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("Mine"), restarted.computeSources.map { it.name })
        var session = ""
        restarted.launchNewSession("claude", "", "tell me about tides") { session = it }
        val prose = { restarted.streams[session]?.blockItems?.values?.flatten().orEmpty().filterIsInstance<StreamItem.AssistantProse>() }
        // The turn runs off the main thread and posts its reply back to the main looper.
        await("the reply", timeoutMs = 15_000) { prose().isNotEmpty() }
        assertEquals("You wrote 4 words. Backwards: tides about me tell", prose().single().markdown)
    }

    @Test fun aChatWithoutAKeyTellsWhereToAddOneAndItsTurnGoesBackToTheComposer() {
        startSolo()
        rule.onNodeWithText("Start a chat in this device…").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("tell me about tides")
        tapComposerEnd(rule)
        rule.shows("Add a custom API key in Me first.")
        // Sent, the composer folds back to its empty pill; the failed turn's receipt refills it.
        rule.shows("Couldn\u2019t send")
        rule.onNodeWithText("Couldn\u2019t send").performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("tell me about tides"))
    }

    companion object {
        // AccountManager reads the service addresses when the application's store is built, before the test runs.
        private lateinit var services: ServiceStandIns

        @JvmStatic @BeforeClass fun startServices() { services = ServiceStandIns.start() }

        @JvmStatic @AfterClass fun stopServices() = services.stop()
    }
}
