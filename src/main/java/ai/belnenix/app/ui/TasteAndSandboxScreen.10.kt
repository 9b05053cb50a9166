package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixTheme
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Renders model-supplied HTML in a fixed-height WebView, injects the host theme, and relays page
 * messages to onSendToSession.
 */
@Composable
fun ArtifactWebSandbox(
    html: String,
    height: Dp,
    onSendToSession: (String) -> Unit,
) {
    val p = BelnenixTheme.p
    val dark = p.isDark
    val shape = RoundedCornerShape(BelnenixMetrics.paperRadius)
    val themeStyle =
        remember(html, dark) {
            // window.belnenix.sendToSession converts the message to a string. It silently does
            // nothing when the BelnenixHost bridge is absent.
            val vars =
                if (dark) {
                    """
                    <style data-belnenix-host-theme="dark">
                      :root {
                        color-scheme: dark;
                        --rv-text: #f2f3f7;
                        --rv-muted: #9a9eab;
                        --rv-line: rgba(255,255,255,0.10);
                        --rv-accent: #5e8bff;
                        --rv-surface: #181920;
                        --rv-chart-1: #5e8bff;
                        --rv-chart-2: #a38873;
                        --rv-chart-3: #30d158;
                        --rv-chart-4: #ffb340;
                        --rv-chart-5: #a78bfa;
                        --rv-chart-6: #22d3ee;
                        --bg: #0d0d10;
                        --card: #18181d;
                        --well: #1f1f26;
                        --text: #f2f3f7;
                        --text2: #aeaeb6;
                        --muted: #858896;
                        --background: #121216;
                        --foreground: #ebedf3;
                      }
                      html, body { color: var(--rv-text); background: transparent; }
                    </style>
                    """.trimIndent()
                } else {
                    """
                    <style data-belnenix-host-theme="light">
                      :root {
                        color-scheme: light;
                        --rv-text: #101114;
                        --rv-muted: #6b7080;
                        --rv-line: rgba(16,17,20,0.085);
                        --rv-accent: #3b63e8;
                        --rv-surface: #f8f9fc;
                        --rv-chart-1: #3b63e8;
                        --rv-chart-2: #d4b49c;
                        --rv-chart-3: #16a34a;
                        --rv-chart-4: #d97706;
                        --rv-chart-5: #7c3aed;
                        --rv-chart-6: #0891b2;
                        --bg: #f6f6f8;
                        --card: #ffffff;
                        --well: #efeff4;
                        --text: #141417;
                        --text2: #48484f;
                        --muted: #8a8a93;
                        --background: #ffffff;
                        --foreground: #141518;
                      }
                      html, body { color: var(--rv-text); background: transparent; }
                    </style>
                    """.trimIndent()
                }
            """
            $vars
            <script>
              document.documentElement.classList.toggle('dark', ${if (dark) "true" else "false"});
              document.documentElement.classList.toggle('light', ${if (dark) "false" else "true"});
              window.belnenix = {
                theme: '${if (dark) "dark" else "light"}',
                sendToSession: function(msg) {
                  if (window.BelnenixHost && window.BelnenixHost.postMessage) {
                    window.BelnenixHost.postMessage(String(msg));
                  }
                }
              };
            </script>
            """.trimIndent()
        }
    // Insert the theme style directly after the opening <head ...> tag
    // so the theme intent reaches the artifact before any later <style>.
    val document =
        remember(html, dark) {
            // Lowercasing only makes the "<head" search case-insensitive. The slices are still cut
            // from the original html.
            val lower = html.lowercase()
            val headStart = lower.indexOf("<head")
            if (headStart >= 0) {
                // This is the first '>' after "<head". For "<html><head lang=x><style>", the theme
                // is inserted between "<head lang=x>" and "<style>".
                val headEnd = lower.indexOf(">", headStart)
                if (headEnd >= 0) {
                    html.substring(0, headEnd + 1) + themeStyle + html.substring(headEnd + 1)
                } else {
                    // If there is no closing '>' or no head tag at all, the theme is prepended so
                    // it still precedes the artifact's own styles.
                    themeStyle + html
                }
            } else {
                themeStyle + html
            }
        }

    // Clipping keeps the WebView's corners inside the rounded border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(p.paper, shape)
            .border(BelnenixMetrics.hairline, p.line, shape),
    ) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Transparent so the Box's paper colour shows through, matching the injected
                    // CSS background.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    settings.javaScriptEnabled = true
                    // Storage and file/content access stay off.
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    val view = this
                    // Bridge exposed to the page as window.BelnenixHost
                    addJavascriptInterface(
                        object {
                            @JavascriptInterface
                            fun postMessage(message: String) {
                                // JavascriptInterface methods are not called on the UI thread, so
                                // the callback is posted to the view's thread before it touches
                                // Compose state.
                                view.post { onSendToSession(message) }
                            }
                        },
                        "BelnenixHost",
                    )
                    // The artifact stays on its own document; page-initiated
                    // navigation away from it is not followed.
                    webViewClient = object : WebViewClient() {
                        // Returning true cancels every page-initiated navigation.
                        // loadDataWithBaseURL calls from this file are not routed through it.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?,
                        ): Boolean = true
                    }
                    // The tag holds the last loaded document; update compares against it so
                    // recomposition reloads the page only when the HTML or theme actually changed.
                    tag = document
                    // The fixed https base URL is what relative links in the artifact resolve
                    // against.
                    loadDataWithBaseURL("https://sandbox.host.example/", document, "text/html", "utf-8", null)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                if (webView.tag != document) {
                    webView.tag = document
                    webView.loadDataWithBaseURL("https://sandbox.host.example/", document, "text/html", "utf-8", null)
                }
            },
        )
    }
}
