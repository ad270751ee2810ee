/*
 * Handles taps on the error screen's buttons, with the action code choosing the response: 0 hides
 * the error layout and reloads the WebView, 1 asks again for missing permissions, and any other
 * value opens this app's system settings page.
 */
package app.ui.callbacks

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Toast
import com.mivavel.app.ui.MainActivity

internal class ErrorActionListener(
    private val activity: MainActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                activity.binding.errorLayout.visibility = View.GONE
                activity.showStatusMessage("Reconnecting...")
                activity.webView.reload()
            }
            1 -> {
                activity.showStatusMessage("Requesting permissions...")
                activity.requestMissingPermissions()
            }
            else -> {
                activity.showStatusMessage("Opening settings...")
                Toast.makeText(activity, "Please enable Camera, Microphone & Notifications", Toast.LENGTH_LONG).show()
                // A package-scheme URI naming this app is what makes the details screen open on
                // this app's own page.
                val uri = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
            }
        }
    }

}
