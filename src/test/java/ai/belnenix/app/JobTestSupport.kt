package ai.belnenix.app

import ai.belnenix.core.store.HomeStore
import ai.belnenix.stubs.daemon.DaemonStandIn
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** As Android does at process start (Robolectric leaves it): the manifest's providers set up ProcessLifecycleOwner and ML Kit. */
internal fun startManifestProviders() {
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // ML Kit's context is a static that outlives one test's application in the sandbox and refuses a second start.
    if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java)
}

/** Launches MainActivity as the launcher would, with the given extras. */
internal fun launchMain(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
    startManifestProviders()
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    return ActivityScenario.launch(intent)
}

/** The store the running application made. */
internal val appStore get() = ApplicationProvider.getApplicationContext<BelnenixApplication>().store

/** Runs the main looper until [check] holds; the stand-ins answer on other threads. */
internal fun await(what: String, timeoutMs: Long = 20_000, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Pairs the running app with [daemon] as the deep link does once confirmed; the owner approves; waits for the live link. */
internal fun pairLive(daemon: DaemonStandIn) {
    appStore.pairWithUrl(daemon.pairLink())
    await("the pair request") { daemon.pendingFingerprints.isNotEmpty() }
    daemon.approve()
    await("the live link") { appStore.bootMode == HomeStore.BootMode.PAIRED_LIVE && appStore.peerOnline }
}

/**
 * Ends a live case before its stand-in stops: the app's link closes, so it writes no more state, and
 * Compose settles. Otherwise the compose rule's last frame can write state after the case's last run of
 * the main looper; Robolectric's reset of that looper then drops Compose's pending apply, and since its
 * dispatcher lives as long as the JVM, no later case in the class gets idle.
 */
internal fun closeLiveApp(rule: ComposeTestRule) {
    appStore.transport.close()
    rule.waitForIdle()
}

/** The composer's last button, in the row under its text field: send, or stop while a turn runs and nothing is typed. */
internal fun tapComposerEnd(rule: ComposeTestRule) {
    val field = rule.onNode(hasSetTextAction()).fetchSemanticsNode().boundsInRoot
    val rowHeight = with(rule.density) { 60.dp.toPx() }
    val end = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.top >= field.bottom && it.boundsInRoot.top < field.bottom + rowHeight }
        .maxBy { it.boundsInRoot.right }
    rule.onNode(SemanticsMatcher("the composer's last button") { it.id == end.id }).performClick()
}
