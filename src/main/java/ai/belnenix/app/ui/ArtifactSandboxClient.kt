package ai.belnenix.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

/**
 * Blocks every external subresource fetch from inside the artifact WebView.
 * Only data:, about:, and requests to the sandbox host are allowed; all
 * navigation is cancelled.
 */
internal class ArtifactSandboxClient : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Returning null lets the WebView load the request normally.
        val url = request?.url ?: return null
        val scheme = url.scheme?.lowercase().orEmpty()
        val host = url.host
        // The host must match exactly, so subdomains are blocked; the scheme is lowercased first.
        val allowed = scheme == "data" || scheme == "about" ||
            host == "sandbox.host.example"
        if (allowed) return null
        // Everything else gets an empty 403 response instead of a network fetch.
        return WebResourceResponse(
            "text/plain", "utf-8", 403, "Blocked",
            emptyMap(), ByteArrayInputStream(ByteArray(0))
        )
    }

    /**
     * Returning true cancels every navigation, including links clicked inside the page.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean = true
}
