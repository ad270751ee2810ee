/*
 * A JavaScript-callable bridge that lets scripts in the app's WebView act on the host
 * MainActivity. Through it they can query the platform and app version, show toasts and a status
 * overlay, and open links, the dialer or WhatsApp. They can also load paths on a fixed web origin,
 * read a stored push token, drive ringtones and call audio, and switch screen protection. Each
 * method forwards to the activity, an Intent or SharedPreferences. Work that touches views, audio
 * or activities is wrapped in runOnUiThread, while the value getters run directly on the bridge
 * thread. The bridge keeps no state beyond the activity reference.
 */
package com.mivavel.app.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.mivavel.app.ui.MainActivity

/**
 * JavaScript interface exposed to the web content.
 *
 * JavaScript calls the bridge from a background thread, so UI work is
 * posted to the UI thread.
 */
class MivavelJSBridge(private val activity: MainActivity) {

    // --- General helpers ---------------------------------------------------

    @JavascriptInterface
    fun isAndroid(): Boolean = true

    /**
     * Reads versionName of the app's own package and answers "1.0" when the package info carries
     * no version name.
     */
    @JavascriptInterface
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersion(): String =
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "1.0"

    @JavascriptInterface
    fun showToast(message: String) {
        // A Toast is built and shown on the UI thread, which has the Looper it needs.
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        activity.runOnUiThread {
            try {
                // Any URI scheme is accepted, and Android picks the handling app.
                // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: Exception) {
                // Reached when no app can handle the URI or the start fails in another way. The
                // page gets no error back, only this toast.
                Toast.makeText(activity, "Unable to open link", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun navigateTo(path: String) {
        activity.runOnUiThread {
            val base = "https://webapp.example"
            val full = "$base$path"
            // Even though this already runs on the UI thread, posting defers loadUrl to a later
            // turn of the WebView's message queue rather than running it inside this runnable.
            activity.webView.post { activity.webView.loadUrl(full) }
        }
    }

    // --- Loader overlay ----------------------------------------------------

    @JavascriptInterface
    fun showLoader() {
        // Uses the same overlay as showLoaderWithText with fixed text. hideLoader clears it in
        // either case.
        activity.runOnUiThread { activity.showStatusMessage("Please wait...") }
    }

    @JavascriptInterface
    fun hideLoader() {
        activity.runOnUiThread { activity.hideStatusMessage() }
    }

    // --- Android-specific navigation helpers -------------------------------

    @JavascriptInterface
    fun showLoaderWithText(message: String) {
        activity.runOnUiThread { activity.showStatusMessage(message) }
    }

    @JavascriptInterface
    fun dialPhone(phoneNumber: String) {
        activity.runOnUiThread {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call is
                // placed. The number is inserted into the tel: URI without encoding.
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
                    .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            } catch (e: Exception) {
                Toast.makeText(activity, "Unable to open dialer", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun openWhatsApp(phone: String, text: String) {
        activity.runOnUiThread {
            // Only "+", spaces and dashes are removed, so "+1 555-0100" becomes "15550100", while
            // other characters such as parentheses pass through.
            val cleaned = phone.replace("+", "").replace(" ", "").replace("-", "")
            // The message text is encoded so that spaces, "&" and "=" stay inside the text
            // parameter. The phone part is used as cleaned.
            val url = "https://api.whatsapp.com/send?phone=$cleaned&text=${Uri.encode(text)}"
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            } catch (e: Exception) {
                Toast.makeText(activity, "WhatsApp is not installed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // --- FCM push notifications --------------------------------------------

    @JavascriptInterface
    fun getFCMToken(): String {
        // Runs on the bridge thread with no UI hop. It reads the token from a private preferences
        // file that this class never writes.
        val prefs = activity.getSharedPreferences(
            "mivavel_fcm_prefs",
            Context.MODE_PRIVATE
        )
        // A missing token comes back as an empty string rather than null, so scripts should treat
        // "" as "no token yet".
        return prefs.getString("fcm_token", null)
            ?: ""
    }

    /** Called from JS after it saves the token to the server. */
    @JavascriptInterface
    fun onFCMTokenSaved() {
        // Only writes a debug log line. Nothing is stored or changed.
        Log.d("WebBridge", "FCM token saved to server successfully")
    }

    // --- Ringtone/notification tunes ----------------------------------------

    @JavascriptInterface
    fun playIncomingCallTune() {
        activity.runOnUiThread {
            activity.startIncomingCallRingtone()
        }
    }

    @JavascriptInterface
    fun stopIncomingCallTune() {
        activity.runOnUiThread {
            activity.stopIncomingCallRingtone()
        }
    }

    @JavascriptInterface
    fun playChatTune() {
        activity.runOnUiThread {
            activity.playChatMessageTone()
        }
    }

    /**
     * Sets call mode and speaker together in one activity call. toggleSpeaker below changes only
     * the speaker.
     */
    @JavascriptInterface
    fun setInCallAudioMode(active: Boolean, speakerOn: Boolean) {
        activity.runOnUiThread {
            activity.setInCallAudio(active, speakerOn)
        }
    }

    @JavascriptInterface
    fun toggleSpeaker(on: Boolean) {
        activity.runOnUiThread {
            activity.setSpeakerOn(on)
        }
    }

    // --- Screen recording / screenshot protection ---------------------------

    @JavascriptInterface
    fun enableScreenRecordingProtection(enable: Boolean) {
        activity.runOnUiThread {
            activity.setScreenProtection(enable)
        }
    }

    /**
     * Answers from activity.inCall, read directly on the bridge thread. The flag passed to
     * enableScreenRecordingProtection is not consulted here.
     */
    @JavascriptInterface
    fun isScreenRecordingProtected(): Boolean = activity.inCall
}
