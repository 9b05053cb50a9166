// Stand-in for the phone's host: starts the app under Robolectric the way Android would, does the
// taps and typing it is told, and after each step prints the visible texts and writes a screenshot.
// It is the README's start command (`mvn -o -q test -Dtest=StartHost -Dbelnenix.start.*=...`), not a test.
package ai.belnenix.stubs.host

import ai.belnenix.app.MainActivity
import ai.belnenix.app.startManifestProviders
import ai.belnenix.app.tapComposerEnd
import ai.belnenix.app.organs.BelnenixShareActivity
import ai.belnenix.stubs.daemon.DaemonStandIn
import ai.belnenix.stubs.services.ServiceStandIns
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartHost {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val daemon = prop("daemon")?.let { DaemonStandIn(port = 0).start() }
        val link = daemon?.pairLink()?.also { println("PAIR LINK: $it") }
        // The owner's side of pairing: answer each waiting phone as told (approve or deny).
        daemon?.let { d ->
            Thread {
                while (true) {
                    Thread.sleep(200)
                    if (d.pendingFingerprints.isNotEmpty()) {
                        if (prop("daemon") == "deny") d.deny() else d.approve()
                    }
                }
            }.apply { isDaemon = true }.start()
        }
        startManifestProviders()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val scenario = prop("share")?.let { text ->
            ActivityScenario.launch<BelnenixShareActivity>(
                Intent(Intent.ACTION_SEND).setClass(context, BelnenixShareActivity::class.java)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
            )
        } ?: ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).apply {
                prop("extras")?.split(',')?.forEach { pair -> putExtra(pair.substringBefore('='), pair.substringAfter('=')) }
                prop("data")?.let { data = Uri.parse(it.replace("{link}", link.orEmpty())) }
            },
        )
        report(scenario, 0, "start")
        prop("steps")?.split(';')?.filter { it.isNotBlank() }?.forEachIndexed { i, step ->
            val arg = step.substringAfter(':').replace("{link}", link.orEmpty())
                .replace(Regex("\\{code:([^}]*)\\}")) { services?.account?.mailedCode(it.groupValues[1]).orEmpty() }
            // A grant step gives the named android.permission at once through Robolectric's shadow
            // application, with no dialog, unlike Android, where the user grants a runtime
            // permission in the system prompt.
            when (step.substringBefore(':')) {
                "tap" -> rule.onAllNodes(hasText(arg)).onFirst().performClick()
                "type" -> (rule.onAllNodes(isFocused()).fetchSemanticsNodes().firstOrNull()?.let { rule.onAllNodes(isFocused()) }
                    ?: rule.onAllNodes(hasSetTextAction())).onFirst().performTextInput(arg)
                "send" -> tapComposerEnd(rule)
                "grant" -> shadowOf(context).grantPermissions("android.permission." + arg.uppercase())
                "wait" -> rule.waitUntil(45_000) { rule.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
            report(scenario, i + 1, step)
        }
        daemon?.stop()
    }

    private fun report(scenario: ActivityScenario<*>, index: Int, step: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { collect(it) }
        println("== step $index: $step\n" + texts.joinToString("\n") { "  $it" })
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start/step-$index.png").apply { parentFile?.mkdirs() }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  [screenshot ${file.path}]")
        }
    }

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { collect(it) }

    companion object {
        private fun prop(name: String) = System.getProperty("belnenix.start.$name")?.takeIf { it.isNotBlank() }

        // AccountManager reads the service addresses when the application's store is built, before the test body.
        private var services: ServiceStandIns? = null

        @JvmStatic @BeforeClass fun startServices() { services = prop("services")?.let { ServiceStandIns.start() } }

        @JvmStatic @AfterClass fun stopServices() { services?.stop() }
    }
}
