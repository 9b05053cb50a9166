package ai.belnenix.app.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * JS -> host bridge for the artifact sandbox WebView. Messages posted by the
 * page are handed to [onSendToSession] on the view's UI thread.
 */
internal class ArtifactSandboxBridge(
    private val view: WebView,
    private val onSendToSession: (String) -> Unit
) {
    @JavascriptInterface
    fun postMessage(msg: String) {
        // Runs on a WebView background thread; post hands the message to the UI thread.
        view.post { onSendToSession(msg) }
    }
}
