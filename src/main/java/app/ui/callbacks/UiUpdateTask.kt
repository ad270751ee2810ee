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
            activity.binding.message.text = text
            activity.binding.loading.visibility = View.VISIBLE
        } else if (activity.hasAllPermissions()) {
            activity.webView.loadUrl(text)
        }
    }
}
