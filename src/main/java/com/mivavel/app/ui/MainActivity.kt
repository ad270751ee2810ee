/*
 * Hosts a web app in a WebView behind a runtime-permission gate, and provides the native audio,
 * ringtone, wake-lock and deep-link helpers that the page and its clients call. onCreate builds
 * the view binding by hand, configures the WebView and its clients, then calls updateUiState. That
 * call either shows the permission panel and requests what is missing, or, once everything is
 * granted, loads the home page a single time, forwards the messaging token and applies any deep
 * link. Permission results, the settings screen and onResume all route back through updateUiState.
 * Call audio shares the audioManager, audioFocusRequest and wakeLock fields, and onDestroy unwinds
 * them through resetAudioMode and setProximityLock(false).
 */
package com.mivavel.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings
import app.ui.callbacks.ActivityResultHandler
import app.ui.callbacks.ErrorActionListener
import app.ui.callbacks.FileChooserHandler
import app.ui.callbacks.InCallAudioTask
import app.ui.callbacks.ProgressShowAction
import app.ui.callbacks.RingtoneTask
import app.ui.callbacks.SpeakerTask
import app.ui.callbacks.WebCallbackFunction
import com.mivavel.app.webview.MivavelJSBridge
import com.google.firebase.messaging.FirebaseMessaging
import com.mivavel.app.databinding.ActivityMainBinding
import web.AppChromeClient
import web.AppWebViewClient
import java.io.File
import java.util.ArrayList

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    lateinit var webView: WebView

    /**
     * Set when the home page load begins, so that later updateUiState calls (onResume, return from
     * settings, permission results) neither reload the page nor fetch the token again.
     */
    var pageStarted = false
    var pendingCallback: ((Any) -> Any)? = null
    /**
     * Pending answer for the page's file chooser. captureLauncher delivers the result and then
     * nulls this field, so each callback is answered only once.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Used as the chooser result when the capture activity returns OK but its intent carries no
     * data URI.
     */
    var cameraImageUri: Uri? = null

    var inCall: Boolean = false
    var audioManager: AudioManager? = null
    /**
     * Kept so that resetAudioMode can abandon the same request object on API 26+. It is null
     * before the first request and after each reset.
     */
    var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Created lazily by setProximityLock and reused across calls. It stays null on devices that
     * lack the proximity wake-lock level.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Released and nulled in onDestroy.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Result of the main permission prompt. If every permission was granted, updateUiState(false)
     * loads the page without prompting again. Otherwise a toast is shown, and the settings button
     * appears so the user can grant permissions from the system screen.
     */
    val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val allGranted = results.values.all { it }
        // An empty result map also counts as all granted, because all() on no values returns true.
        if (allGranted) {
            updateUiState(false)
        } else {
            Toast.makeText(this, "Required permissions were denied.", Toast.LENGTH_LONG).show()
            // Rechecks the full required list instead of trusting the result map, so the button
            // appears only when something is really still missing.
            if (!hasAllPermissions()) {
                binding.settingsButton.visibility = View.VISIBLE
            }
        }
    }

    // Answers a page's camera/microphone request once the runtime permissions it needs are asked for.
    val pickerLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), ActivityResultHandler(this, 1)::onActivityResult
    )

    /**
     * On RESULT_OK the payload is the returned data URI, or cameraImageUri if there is none. A
     * cancel, or neither URI being present, yields null, which tells the WebView's file chooser
     * that nothing was picked.
     */
    val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val payload = if (result.resultCode == RESULT_OK) {
            result.data?.data?.let { arrayOf(it) } ?: cameraImageUri?.let { arrayOf(it) }
        } else {
            null
        }
        fileChooserCallback?.onReceiveValue(payload)
        fileChooserCallback = null
    }

    /**
     * Coming back from the app's system settings page reruns the check with requestIfTrue = true,
     * so any permission still missing is requested again.
     */
    val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { updateUiState(true) }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val rootView = layoutInflater.inflate(2131427356, null, false)
        // Each view is looked up by ID in the inflated root. A missing ID throws with the resource
        // name, so a layout mismatch fails at startup rather than later.
        fun <T : View> requireView(id: Int): T = ViewBindings.findChildViewById<T>(rootView, id)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))
        val closeButton = requireView<Button>(2131230820)
        val settingsButton = requireView<Button>(2131230821)
        val backButton = requireView<Button>(2131230822)
        val permissionsList = requireView<LinearLayout>(2131230905)
        val loadingOverlay = requireView<FrameLayout>(2131230970)
        val loadingText = requireView<TextView>(2131230971)
        val permissionsPanel = requireView<ScrollView>(2131231081)
        val progressBar = requireView<ProgressBar>(2131231086)
        val cameraStatus = requireView<TextView>(2131231163)
        val storageStatus = requireView<TextView>(2131231164)
        val micStatus = requireView<TextView>(2131231165)
        val notifStatus = requireView<TextView>(2131231166)
        val contentPanel = requireView<SwipeRefreshLayout>(2131231172)
        val pageWebView = requireView<WebView>(2131231236)
        val rootLayout = rootView as ConstraintLayout
        // The arguments are positional, so their order must match the binding constructor's
        // parameters. Swapping two views of the same type would compile but wire the wrong view.
        binding = ActivityMainBinding(
            rootLayout, closeButton, settingsButton, backButton, permissionsList,
            loadingOverlay, loadingText, permissionsPanel, progressBar, cameraStatus,
            storageStatus, micStatus, notifStatus, contentPanel, pageWebView
        )
        setContentView(rootLayout)
        
        webView = binding.webView

        // Configure WebView
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // Lets pages start media playback without a user tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Keeps page text at its CSS size whatever the system font scale is.
        settings.textZoom = 100
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        
        // Strip the WebView marker from the user agent and append the app token
        val originalUA = settings.userAgentString
        // For example, "(Linux; Android; wv) AppleWebKit" becomes "(Linux; Android) AppleWebKit",
        // with the token then appended at the end. The later replacements catch the marker with
        // other spacing.
        settings.userAgentString = originalUA
            .replace("; wv", "")
            .replace(" wv", "")
            .replace("wv ", "") + " NexaApp/1.0"

        // Add JS Bridge
        webView.addJavascriptInterface(MivavelJSBridge(this), "AndroidBridge")

        // Set Clients
        binding.backButton.setOnClickListener { webView.goBack() }
        
        webView.webViewClient = AppWebViewClient(this, WebCallbackFunction(1, this), WebCallbackFunction(2, this), ProgressShowAction(this))
        binding.errorLayout.setOnClickListener(ErrorActionListener(this, 0))

        // The permission lambda receives Any and casts it to PermissionRequest, so passing any
        // other type throws ClassCastException.
        webView.webChromeClient = AppChromeClient(this, { value ->
            val request = value as PermissionRequest
            // The scheme and host are compared exactly. An http URL, or a subdomain of the host,
            // fails the check and is denied.
            val origin = request.origin
            // Only an https page on the app's own host gets camera or microphone access, once the
            // runtime permissions are there. Any other origin is denied outright.
            if (origin.scheme == "https" && origin.host == "nexa.example") {
                WebCallbackFunction(3, this).invoke(request)
            } else {
                request.deny()
            }
        }, FileChooserHandler(this), WebCallbackFunction(4, this))

        // Pull-to-refresh stays off
        binding.contentPanel.isEnabled = false

        // Always enabled. Back steps through the WebView history first and finishes the activity
        // only when there is no history left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        // finishAffinity closes this activity together with those below it in the same task.
        binding.closeButton.setOnClickListener { finishAffinity() }
        binding.settingsButton.setOnClickListener {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // A package: URI makes the details screen open for this app.
                data = "package:$packageName".toUri()
            }
            settingsLauncher.launch(intent)
        }

        // Passing true means the first launch requests any missing permissions immediately.
        updateUiState(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy runs on the main thread, so runOnUiThread executes the release at once instead
        // of posting it.
        runOnUiThread {
            mediaPlayer?.release()
            mediaPlayer = null
        }
        // Runs only if audioManager was ever set. setProximityLock(false) does nothing when no
        // lock is held.
        audioManager?.let { resetAudioMode(it) }
        setProximityLock(false)
    }

    override fun onResume() {
        super.onResume()
        // Passing false rechecks the state without launching a new request on every resume,
        // including the resume that follows the permission dialog.
        updateUiState(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that arrives while the activity is already running is applied only if all
        // permissions are present.
        handleDeepLink(intent)
    }

    fun showStatusMessage(message: String) {
        // Posting to the UI thread lets any thread call this method.
        runOnUiThread {
            binding.loadingText.text = message
            binding.loadingOverlay.visibility = View.VISIBLE
        }
    }

    /**
     * These wrappers only post a task object to the UI thread and return at once. When called from
     * another thread, the work has not run yet when they return.
     */
    fun hideStatusMessage() = runOnUiThread(RingtoneTask(this, 0))

    fun startIncomingCallRingtone() = runOnUiThread(RingtoneTask(this, 2))

    fun stopIncomingCallRingtone() = runOnUiThread(RingtoneTask(this, 1))

    fun playChatMessageTone() = runOnUiThread(RingtoneTask(this, 3))

    fun setInCallAudio(active: Boolean, speakerOn: Boolean) = runOnUiThread(InCallAudioTask(this, active, speakerOn))

    fun setSpeakerOn(on: Boolean) = runOnUiThread(SpeakerTask(this, on, 1))

    fun setScreenProtection(enable: Boolean) = runOnUiThread(SpeakerTask(this, enable, 0))

    fun updateUiState(requestIfTrue: Boolean) {
        // With every permission granted, the content panel replaces the permission panel.
        // Otherwise each status row is refreshed and, if requestIfTrue is set, the missing
        // permissions are requested.
        if (hasAllPermissions()) {
            binding.permissionsPanel.visibility = View.GONE
            binding.contentPanel.visibility = View.VISIBLE

            if (!pageStarted) {
                pageStarted = true
                showStatusMessage("Opening Nexa...")

                // The token arrives asynchronously, after loadUrl has already been issued. A
                // failed task is ignored.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result
                        WebCallbackFunction(0, this).invoke(token)
                        // The typeof guard makes the call a no-op if the page has not defined the
                        // function yet.
                        webView.evaluateJavascript("if (typeof receiveFCMToken === 'function') { receiveFCMToken('$token'); }", null)
                    }
                }

                webView.loadUrl("https://nexa.example/app/home")
                // Runs after the home load, so a link in the launching intent replaces the home
                // page.
                handleDeepLink(intent)
            }
        } else {
            runOnUiThread { binding.loadingOverlay.visibility = View.GONE }
            binding.contentPanel.visibility = View.GONE
            binding.permissionsPanel.visibility = View.VISIBLE

            val camGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            binding.cameraStatus.text = if (camGranted) "✓ Allowed" else "Required"
            binding.cameraStatus.setTextColor(Color.parseColor(if (camGranted) "#00E676" else "#FF2D7C"))

            val micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            binding.micStatus.text = if (micGranted) "✓ Allowed" else "Required"
            binding.micStatus.setTextColor(Color.parseColor(if (micGranted) "#00E676" else "#FF2D7C"))

            // Below API 33 notifications need no runtime permission, so this row shows as allowed.
            val notifGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            } else true
            binding.notifStatus.text = if (notifGranted) "✓ Allowed" else "Required"
            binding.notifStatus.setTextColor(Color.parseColor(if (notifGranted) "#00E676" else "#FF2D7C"))

            // Picks the same gallery permission that getRequiredPermissions includes for this API
            // level.
            val galleryPermissionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            val storageGranted = ContextCompat.checkSelfPermission(this, galleryPermissionName) == PackageManager.PERMISSION_GRANTED
            binding.storageStatus.text = if (storageGranted) "✓ Allowed" else "Required"
            binding.storageStatus.setTextColor(Color.parseColor(if (storageGranted) "#00E676" else "#FF2D7C"))

            if (requestIfTrue) requestMissingPermissions()
        }
    }

    fun hasAllPermissions(): Boolean {
        val required = getRequiredPermissions()
        // An empty list counts as satisfied.
        if (required.isEmpty()) return true
        return required.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun requestMissingPermissions() {
        val required = getRequiredPermissions()
        // Only missing permissions are requested, so granted ones are never prompted again. When
        // nothing is missing, nothing is launched and permissionsLauncher's callback does not
        // fire.
        val missing = required.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
        if (missing.isNotEmpty()) permissionsLauncher.launch(missing)
    }

    /**
     * Requests focus for voice communication. The result is not checked, and any exception is
     * logged and swallowed.
     */
    fun requestVoiceAudioFocus(manager: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener { }
                    .build()
                audioFocusRequest = request
                manager.requestAudioFocus(request)
            } else {
                // Before API 26 the legacy call is used with a null listener.
                manager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
            }
        } catch (e: Exception) {
            Log.e("NexaAudio", "Error requesting voice audio focus: " + e.message)
        }
    }

    /**
     * Steps run in order: clear the communication device, turn the speaker off, return to
     * MODE_NORMAL, then abandon focus. An exception skips every step after the one that threw.
     */
    fun resetAudioMode(manager: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.clearCommunicationDevice()
            }
            manager.isSpeakerphoneOn = false
            manager.mode = AudioManager.MODE_NORMAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { manager.abandonAudioFocusRequest(it) }
                audioFocusRequest = null
            } else {
                // Uses the same null listener that the legacy request passed.
                manager.abandonAudioFocus(null)
            }
        } catch (e: Exception) {
            Log.e("NexaAudio", "Error resetting audio mode: " + e.message)
        }
    }

    /**
     * Idempotent in both directions. Enabling while the lock is held returns early, and disabling
     * when nothing is held does nothing, so two enable calls acquire the lock once.
     */
    fun setProximityLock(enable: Boolean) {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (enable) {
                // The lock is created only once, and only if the device supports the proximity
                // level. On other devices enabling returns without effect.
                if (wakeLock == null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Nexa:InCallProximityWakeLock")
                }
                if (wakeLock == null) return
                if (wakeLock!!.isHeld) return
                // Held for at most two hours
                wakeLock!!.acquire(7_200_000L)
                Log.d("NexaAudio", "Proximity wake lock acquired (screen turns off near ear)")
            } else {
                if (wakeLock == null) return
                if (!wakeLock!!.isHeld) return
                wakeLock!!.release()
                Log.d("NexaAudio", "Proximity wake lock released")
            }
        } catch (e: Exception) {
            Log.e("NexaAudio", "Proximity wake lock error: " + e.message)
        }
    }

    /**
     * Only the URI host is inspected. For example, a URI with host call and session_id=42 loads
     * the path /app/call/room?session_id=42 on the app's site. Any other host is ignored.
     */
    fun handleDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        val path = when (data.host) {
            "chat" -> "/app/chat/room?session_id=${data.getQueryParameter("session_id")}"
            "call" -> "/app/call/room?session_id=${data.getQueryParameter("session_id")}"
            else -> null
        }
        // Without permissions the link is dropped here. The launching intent's link is applied
        // later, when updateUiState first loads the page.
        if (path != null && hasAllPermissions()) {
            webView.loadUrl("https://nexa.example$path")
        }
    }

    /**
     * Creates an empty JPEG file in cacheDir and exposes it through FileProvider. The authority
     * must match the provider declared for this package. Any failure returns null.
     */
    fun createCameraImageUri(): Uri? {
        return try {
            val file = File.createTempFile("nexa_live_", ".jpg", cacheDir)
            file.createNewFile()
            FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", file)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        @JvmStatic
        fun getRequiredPermissions(): ArrayList<String> {
            val permissions = arrayListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // BLUETOOTH_CONNECT is a runtime permission from API 31 onward.
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            return permissions
        }

        // Speaker on: built-in speaker; off: wired headset, then Bluetooth SCO, then earpiece
        @JvmStatic
        fun routeCallAudio(manager: AudioManager, speakerOn: Boolean) {
            // Only API 31+ selects an explicit communication device. On older versions only the
            // speakerphone flag below applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = manager.availableCommunicationDevices
                val descriptions = devices.map { "${it.type}:${it.productName}" }
                Log.d("NexaAudio", "Available communication devices: $descriptions")
                if (speakerOn) {
                    val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    if (speaker == null) {
                        Log.w("NexaAudio", "TYPE_BUILTIN_SPEAKER not found")
                    } else {
                        Log.d("NexaAudio", "setCommunicationDevice(SPEAKER): " + manager.setCommunicationDevice(speaker))
                    }
                } else {
                    // Precedence goes wired headset or headphones, then Bluetooth SCO, then
                    // earpiece. With a headset and the earpiece both present, the headset wins.
                    val device = devices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    if (device == null) {
                        Log.w("NexaAudio", "No earpiece device found, clearing communication device")
                        // With no candidate, clearing the device hands routing back to the system
                        // default.
                        manager.clearCommunicationDevice()
                    } else {
                        val result = manager.setCommunicationDevice(device)
                        Log.d("NexaAudio", "setCommunicationDevice(EARPIECE/HEADSET type=${device.type}): $result")
                    }
                }
            }
            // Set on every API level, after any device selection.
            manager.isSpeakerphoneOn = speakerOn
        }

        const val DEFAULT_FLAG = 0

    }
}
