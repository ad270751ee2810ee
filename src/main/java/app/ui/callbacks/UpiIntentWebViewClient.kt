/*
 * Intercepts WebView navigations and hands payment-app schemes and intent: URIs to other apps
 * instead of loading them in the page. An intent: URI is parsed into an Intent with its explicit
 * target and URI grant flags removed, while a listed scheme becomes a VIEW intent. If no app
 * resolves it, an http or https browser_fallback_url is loaded in the activity's WebView,
 * otherwise a toast is shown. Every other URL returns false and loads normally.
 */
package app.ui.callbacks

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.mivavel.app.ui.MainActivity

internal class UpiIntentWebViewClient(
    private val activity: MainActivity,
    private val webView: WebView,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val uri:Uri = request.url ?: return false
        val urlStr = uri.toString()
        // Lowercased so schemes match regardless of case; a missing scheme becomes empty and
        // matches none of the listed ones.
        val scheme = uri.scheme?.lowercase() ?: ""

        Log.d("LumoraRazorpay", "New window URL: $urlStr")

        // Handle UPI deep link schemes directly
        if (scheme in listOf("upi", "tez", "gpay", "phonepe", "paytmmp", "bhim", "credpay")
            || urlStr.startsWith("intent:")) {
            try {
                val intent = if (urlStr.startsWith("intent:")) {
                    Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing component and selector makes the Intent resolve only by its
                        // action and data, and the mask strips any URI grant flags the URI
                        // carried.
                        component = null
                        selector = null
                        flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                    }
                } else {
                    Intent(Intent.ACTION_VIEW, uri)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Check if any app can handle it
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                } else {
                    // If no app handles this intent, check for browser fallback
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    // The fallback is followed only for http or https, so a fallback with any
                    // other scheme shows the toast instead.
                    if (!fallbackUrl.isNullOrEmpty() && Uri.parse(fallbackUrl).scheme?.lowercase() in listOf("http", "https")) {
                        activity.webView.loadUrl(fallbackUrl)
                    } else {
                        Toast.makeText(
                            activity,
                            "No UPI app found. Please install Google Pay, PhonePe, or Paytm.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("LumoraRazorpay", "UPI intent failed: ${e.message}")
            }
            // Return true so the WebView doesn't load these schemes in itself
            webView.destroy()
            return true
        }

        // Any other URL is loaded by the WebView itself
        return false
    }

}
