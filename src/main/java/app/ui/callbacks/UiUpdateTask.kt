/*
 * Runs one UI step by kind: 0 shows the loading overlay with text as its label, and any other kind
 * loads text as a URL in the WebView, but only when hasAllPermissions is true.
 */
package app.ui.callbacks

import android.view.View
import com.mivavel.app.ui.MainActivity

class UiUpdateTask(
    private val activity: MainActivity,
    private val text: String,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) {
            activity.binding.loadingText.text = text
            activity.binding.loadingOverlay.visibility = View.VISIBLE
        } else if (activity.hasAllPermissions()) {
            activity.webView.loadUrl(text)
        }
    }
}
