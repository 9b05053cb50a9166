package ai.belnenix.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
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

/** The composer's send button has no label; in an open chat it is the last clickable on screen, closing the composer's row. */
internal fun tapSend(rule: ComposeTestRule) {
    val clickable = rule.onAllNodes(hasClickAction())
    clickable[clickable.fetchSemanticsNodes().size - 1].performClick()
}
