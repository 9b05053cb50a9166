package ai.belnenix.app

import ai.belnenix.core.store.HomeStore
import ai.belnenix.stubs.daemon.DaemonStandIn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pairing through MainActivity with a pasted link, against the daemon stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PairJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val daemon = DaemonStandIn().start()

    @After fun stop() = daemon.stop()

    @Test fun aPastedLinkPairsOnceTheComputerApprovesTheSameFingerprint() {
        launchMain()
        rule.onNodeWithText("Paste a pairing link").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(daemon.pairLink())
        rule.onNodeWithText("Connect").performClick()
        await("the pending fingerprint") { appStore.pendingPairFingerprint != null && daemon.pendingFingerprints.isNotEmpty() }
        assertEquals(listOf(appStore.pendingPairFingerprint), daemon.pendingFingerprints)
        daemon.approve()
        await("the live link") { appStore.bootMode == HomeStore.BootMode.PAIRED_LIVE }
        rule.waitForIdle()
        rule.onNodeWithText("Spaces").assertExists()
    }
}
