/*
 * Connects WebView page events and link clicks to the host activity. Page start and page finish
 * pass the URL to the two callbacks. Load errors reach errorHandler only for the main frame.
 * shouldOverrideUrlLoading decides link by link: http(s) links to the listed hosts and every
 * non-web scheme are handed to other apps as intents, and other http(s) links stay in the WebView.
 */
package web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AppWebViewClient(
    val activity: Activity,
    val pageStartedCallback: (Any) -> Any,
    val pageFinishedCallback: (Any) -> Any,
    val errorHandler: () -> Unit
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        this.pageStartedCallback.invoke(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        this.pageFinishedCallback.invoke(url)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // A failed image or script on a page that otherwise loads does not reach errorHandler.
        if (request.isForMainFrame) {
            super.onReceivedError(view, request, error)
            this.errorHandler()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A request without a URL is left for the WebView to load.
        val url: Uri = request.url ?: return false
        val urlString: String = url.toString()

        // Web links to these hosts are opened in an external app instead of the WebView.
        val shareDomains: List<String> = listOf("api.whatsapp.com", "wa.me", "web.whatsapp.com")
        if (urlString.startsWith("https://") || urlString.startsWith("http://")) {
            val host: String? = request.url?.host

            for (domain in shareDomains) {
                if (host != null && host.endsWith(domain)) {
                    try {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlString)).also {
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        )
                        return true
                    } catch (exception: Exception) {
                        Log.e(
                            "AppWebViewClient",
                            "Failed to open external URL: $urlString — ${exception.message}"
                        )
                        // When no app can take the link, returning false lets the WebView load it
                        // itself.
                        return false
                    }
                }
            }
        }

        // Non-web schemes go to other apps; the page's web fallback URL is loaded when no app handles them.
        return if (!urlString.startsWith("https://") && !urlString.startsWith("http://")) {
            try {
                val intent: Intent = if (urlString.startsWith("intent://")) {
                    Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME).also {
                        it.addCategory(Intent.CATEGORY_BROWSABLE)
                        it.component = null
                        it.selector = null
                    }
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.w("AppWebViewClient", "No app found for: $urlString")
                    val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                    // Only an http or https fallback is loaded. The scheme is lowercased first, so
                    // "HTTPS" counts; any other fallback ends with the link consumed and nothing
                    // loaded.
                    if (fallbackUrl == null || fallbackUrl.isEmpty() || Uri.parse(fallbackUrl).scheme?.lowercase() !in listOf("http", "https")) {
                        return true
                    }
                    view.loadUrl(fallbackUrl)
                }
                // Returns true whether the intent started or the fallback loaded, since the
                // WebView must never try to load the non-web URL itself.
                true
            } catch (exception: Exception) {
                // Errors from Intent.parseUri or from launching are logged, and the link is still
                // consumed.
                Log.e("AppWebViewClient", "Failed to dispatch URL: $urlString — ${exception.message}")
                true
            }
        } else {
            false
        }
    }
}
