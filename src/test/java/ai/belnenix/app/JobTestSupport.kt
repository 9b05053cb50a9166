package ai.belnenix.app

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Launches MainActivity as the launcher would, with the given extras. */
internal fun launchMain(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    return ActivityScenario.launch(intent)
}

/** The store the running application made. */
internal val appStore get() = ApplicationProvider.getApplicationContext<BelnenixApplication>().store
