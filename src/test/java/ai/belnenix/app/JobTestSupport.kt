package ai.belnenix.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity as the launcher would, with the given extras. */
internal fun launchMain(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    return ActivityScenario.launch(intent)
}

/** The store the running application made. */
internal val appStore get() = ApplicationProvider.getApplicationContext<BelnenixApplication>().store

/** Runs the main looper until [check] holds; the daemon stand-in answers on other threads. */
internal fun await(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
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
