/*
 * A function object for WebView events, dispatched by kind, with target holding the MainActivity
 * or, for the last kind, a PermissionRequest. Kind 0 stores the fcm_token, 1 shows the loading
 * state, 2 clears it and gives the stored token to the page, 3 answers a camera or microphone
 * request, 4 supplies a WebView for a new window, and any other kind settles a pending request.
 * Kind 3 puts a last-kind instance in activity.pendingCallback, and ActivityResultHandler kind 1
 * invokes it with the resources it grants. The return value is always Unit.
 */
package app.ui.callbacks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.mivavel.app.ui.MainActivity

class WebCallbackFunction(
    private val kind: Int,
    private val target: Any
) : (Any) -> Any {
    override fun invoke(value: Any): Any {
        when (kind) {
            0 -> {
                val token = value as String
                val activity = target as MainActivity
                activity.getSharedPreferences("mivavel_fcm_prefs", Context.MODE_PRIVATE)
                    .edit().putString("fcm_token", token).apply()
            }
            1 -> {
                val url = value as String
                val activity = target as MainActivity
                activity.binding.progressBar.visibility = View.VISIBLE
                activity.binding.errorLayout.visibility = View.GONE
                activity.showStatusMessage("Loading...")
                // SpeakerTask kind 0 sets the in-call flag and FLAG_SECURE from whether the URL
                // contains /call/room; kind 2 repeats this check when the page finishes.
                activity.runOnUiThread(SpeakerTask(activity, url.contains("/call/room"), 0))
            }
            2 -> {
                val url = value as String
                val activity = target as MainActivity
                activity.binding.progressBar.visibility = View.GONE
                activity.binding.contentPanel.isRefreshing = false
                activity.runOnUiThread(RingtoneTask(activity, 0))

                // Hand the stored FCM token to the page unless it already has one
                val prefs = activity.getSharedPreferences("mivavel_fcm_prefs", Context.MODE_PRIVATE)
                val token = prefs.getString("fcm_token", null)
                if (token != null) {
                    // Double quotes are escaped so that the token stays inside the JavaScript
                    // string literal; for example, a"b becomes a\"b.
                    val escapedToken = token.replace("\"", "\\\"")
                    val script = """
            (function() {
                if (typeof window.fcmToken !== 'undefined') return;
                window.fcmToken = "$escapedToken";
                if (typeof window.initFCM === 'function') {
                    var fcmUrl = window.fcmUpdateUrl || '';
                    window.initFCM(fcmUrl);
                }
            })();
            """.trimIndent()
                    // A freshly loaded page has no window.fcmToken, so the script's guard lets
                    // each page set it and call initFCM at most once.
                    activity.webView.evaluateJavascript(script, null)
                }
                activity.runOnUiThread(SpeakerTask(activity, url.contains("/call/room"), 0))
            }
            3 -> {
                val request = value as PermissionRequest
                val activity = target as MainActivity
                val missing = mutableListOf<String>()
                // Video and audio capture map to CAMERA and RECORD_AUDIO, and each one not yet
                // granted is collected; for example, a request for both with only CAMERA held
                // gives missing = [RECORD_AUDIO].
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(Manifest.permission.CAMERA)
                    }
                }
                if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(Manifest.permission.RECORD_AUDIO)
                    }
                }

                if (missing.isEmpty()) {
                    request.grant(request.resources)
                } else {
                    // The request is stored as a kind-5 function before the system prompt opens,
                    // so the result handler can grant or deny it later.
                    activity.pendingCallback = WebCallbackFunction(5, request)
                    activity.pickerLauncher.launch(missing.toTypedArray())
                }
            }
            4 -> {
                val resultMsg = value as Message
                val activity = target as MainActivity
                val tempWebView = WebView(activity).apply {
                    settings.javaScriptEnabled = true
                    // The new window's WebView runs JavaScript and uses UpiIntentWebViewClient;
                    // placing it in the transport and sending the message lets WebView attach it
                    // as the created window.
                    webViewClient = UpiIntentWebViewClient(activity, this)
                }
                val transport = resultMsg.obj as? WebView.WebViewTransport
                if (transport != null) {
                    transport.webView = tempWebView
                }
                resultMsg.sendToTarget()
            }
            else -> {
                // Outcome of the system permission request made for a WebView PermissionRequest
                val granted = value as Array<String>
                val request = target as PermissionRequest
                // A non-empty array grants all of request.resources, and an empty one denies the
                // whole request.
                if (granted.isNotEmpty()) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
        return Unit
    }
}
