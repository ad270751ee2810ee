/*
 * Robolectric tests of the main screen. They cover the permission gate, push token, deep links,
 * back handling, page lifecycle and error view, link routing, file chooser, page camera requests,
 * payment popups, the JavaScript bridge, call tunes, call audio and screen protection. Helpers
 * build fake WebView requests, chooser parameters and page permission requests, and answer runtime
 * permission prompts the way the system does. Most tests call start, which grants every required
 * permission before launch so the page loads; the gate and deep-link tests launch without
 * granting.
 */
package com.mivavel.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mivavel.app.webview.MivavelJSBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Home page the activity loads once the permissions are granted; the room and fallback URLs below
 * share its host.
 */
private const val HOME = "https://nexa.example/app/home"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Grants every permission MainActivity reports as required; this must happen before launch so
     * the gate is passed.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(*MainActivity.getRequiredPermissions().toTypedArray())

    /**
     * Runs the tasks due on the main looper without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup takes the activity to resumed and visible, and idle then runs the work posted during
     * start-up. A null intent gives the activity Robolectric's default Intent.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private fun start(): MainActivity {
        grantAll()
        return launch().get()
    }

    /**
     * The object the activity registered as a JavaScript interface under the name AndroidBridge.
     */
    private val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MivavelJSBridge
    private val MainActivity.url get() = shadowOf(webView).lastLoadedUrl
    /**
     * Kotlin's infix and binds tighter than !=, so this checks the FLAG_SECURE bit of the window
     * flags.
     */
    private val MainActivity.secure get() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * Answers the latest runtime permission prompt with the same result for every requested
     * permission.
     */
    private fun answer(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivered as the system does, which also ends the activity's pending request.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // The hidden Activity method is called by reflection with the prompt's own request code,
        // so the answer reaches the launcher that asked for it.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, data))
    }

    /**
     * A GET request with a user gesture, either for the main frame or for a subresource, fed
     * straight into the WebViewClient callbacks.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * createIntent returns an empty Intent, so any chooser, document or camera Intent the tests
     * inspect is built by the activity itself.
     */
    private class Params(val types: Array<String>, val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /**
     * Asks for camera and microphone, and records either the resources granted or a denial.
     */
    private class PageRequest(val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * With no grants, the gate panel shows and each status reads Required. A denial shows a toast
     * and the settings button, which opens the app details screen for a result. Permissions are
     * granted before the result returns as RESULT_CANCELED, yet the panel hides and the home page
     * loads, so the activity checks the permissions again on return instead of reading the result
     * code.
     */
    @Test
    fun permissionGateAsksOffersSettingsAndCloses() {
        val activity = launch().get()
        val b = activity.binding
        assertEquals(View.VISIBLE, b.permissionsPanel.visibility)
        assertEquals(View.GONE, b.contentPanel.visibility)
        listOf(b.cameraStatus, b.micStatus, b.notifStatus, b.storageStatus).forEach { assertEquals("Required", it.text.toString()) }
        // Camera is among the permissions requested at launch.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        answer(activity, false)
        assertEquals("Required permissions were denied.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, b.settingsButton.visibility)
        b.settingsButton.performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.mivavel.app", settings.dataString)
        grantAll()
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(View.GONE, b.permissionsPanel.visibility)
        assertEquals(View.VISIBLE, b.contentPanel.visibility)
        assertEquals(HOME, activity.url)
        // The close button finishes the activity.
        b.closeButton.performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * Start-up shows the overlay with its opening text and loads the home page. The token is not
     * empty and reaches the page twice: through a receiveFCMToken call after loading, and as
     * window.fcmToken set again when the page finishes.
     */
    @Test
    fun homePageGetsThePushToken() {
        val activity = start()
        assertEquals("Opening Nexa...", activity.binding.loadingText.text.toString())
        assertEquals(View.VISIBLE, activity.binding.loadingOverlay.visibility)
        assertEquals(HOME, activity.url)
        val token = activity.bridge.getFCMToken()
        assertTrue(token.isNotEmpty())
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("receiveFCMToken('$token')"))
        activity.webView.webViewClient.onPageFinished(activity.webView, HOME)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("window.fcmToken = \"$token\""))
    }

    /**
     * Without permissions a deep link loads nothing. With them, chat and call links open their
     * room pages carrying session_id, whether the link arrives at launch or later through
     * newIntent.
     */
    @Test
    fun deepLinksOpenRoomsOnlyWithPermissions() {
        val denied = launch()
        denied.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mivavel://chat?session_id=1")))
        assertNull(denied.get().url)
        grantAll()
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("mivavel://chat?session_id=42")))
        assertEquals("https://nexa.example/app/chat/room?session_id=42", controller.get().url)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mivavel://call?session_id=9")))
        assertEquals("https://nexa.example/app/call/room?session_id=9", controller.get().url)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mivavel://other?session_id=3")))
        // An unknown link host leaves the current page as it was.
        assertEquals("https://nexa.example/app/call/room?session_id=9", controller.get().url)
    }

    /**
     * The system back press and the back button each call goBack while the WebView can go back,
     * two calls in all; once it cannot, back finishes the activity.
     */
    @Test
    fun backWalksHistoryThenCloses() {
        val activity = start()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.binding.backButton.performClick()
        assertEquals(2, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * The client callbacks are called directly. When a call room page starts, the progress bar,
     * FLAG_SECURE and inCall are set; finishing on the home page clears them and hides the
     * overlay.
     */
    @Test
    fun pageLifecycleShowsProgressProtectionAndErrors() {
        val activity = start()
        val b = activity.binding
        val client = activity.webView.webViewClient
        client.onPageStarted(activity.webView, "https://nexa.example/app/call/room?session_id=1", null)
        assertEquals(View.VISIBLE, b.progressBar.visibility)
        assertEquals("Loading...", b.loadingText.text.toString())
        assertTrue(activity.secure && activity.inCall)
        client.onPageFinished(activity.webView, HOME)
        assertEquals(View.GONE, b.progressBar.visibility)
        assertEquals(View.GONE, b.loadingOverlay.visibility)
        assertFalse(activity.secure || activity.inCall)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error for a subresource such as an image leaves the error layout hidden; only a
        // main-frame error shows it.
        client.onReceivedError(activity.webView, request("https://nexa.example/a.png", mainFrame = false), error)
        assertEquals(View.GONE, b.errorLayout.visibility)
        client.onReceivedError(activity.webView, request(HOME), error)
        assertEquals(View.VISIBLE, b.errorLayout.visibility)
        // Tapping the error layout hides it, shows the reconnecting text and reloads the page
        // once.
        b.errorLayout.performClick()
        assertEquals(View.GONE, b.errorLayout.visibility)
        assertEquals("Reconnecting...", b.loadingText.text.toString())
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    /**
     * Pages on the app's own site stay in the WebView, because false lets it load them. Outside
     * web links and tel: links return true and start an Intent whose data is the URL.
     */
    @Test
    fun linksLeaveTheWebViewWhereTheyShould() {
        val activity = start()
        val client = activity.webView.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://nexa.example/app/x")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://wa.me/123")))
        assertEquals("https://wa.me/123", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")))
        assertEquals("tel:123", shadowOf(activity).nextStartedActivity.dataString)
        // After this, starting an activity that nothing resolves throws. The upi intent link
        // therefore falls back to its web address, which loads in the WebView.
        shadowOf(app).checkActivities(true)
        val link = "intent://pay#Intent;scheme=upi;S.browser_fallback_url=https%3A%2F%2Fnexa.example%2Ffallback;end"
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(link)))
        assertEquals("https://nexa.example/fallback", activity.url)
        // A fallback that is no web address is not loaded.
        val script = "intent://pay#Intent;scheme=upi;S.browser_fallback_url=javascript%3Aalert(1);end"
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(script)))
        assertEquals("https://nexa.example/fallback", activity.url)
    }

    /**
     * Each page request starts an activity for a result, and the page's callback is answered
     * exactly once per request.
     */
    @Test
    fun fileChooserAnswersThePageOnce() {
        val activity = start()
        val chrome = activity.webView.webChromeClient!!
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        chrome.onShowFileChooser(activity.webView, callback, Params(arrayOf("image/*"), false))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The accept type is copied onto the Intent wrapped inside the chooser, and one extra
        // initial Intent is offered beside it.
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        // A new request first answers the pending one with null.
        chrome.onShowFileChooser(activity.webView, callback, Params(arrayOf(".pdf"), false))
        // The new request first answers the pending one with null.
        assertEquals(listOf<Array<Uri>?>(null), answers)
        val documents = shadowOf(activity).nextStartedActivityForResult.intent
        // An extension such as .pdf becomes its MIME type on the wrapped Intent.
        assertEquals("application/pdf", documents.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val picked = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(documents, Activity.RESULT_OK, Intent().setData(picked))
        // A second result for the same request is dropped, so the callback holds two answers, not
        // three.
        shadowOf(activity).receiveResult(documents, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(2, answers.size)
        assertArrayEquals(arrayOf(picked), answers[1])
        // With capture on, the camera starts directly; RESULT_OK with no data answers with the Uri
        // the activity prepared for the photo.
        chrome.onShowFileChooser(activity.webView, callback, Params(arrayOf("image/*"), true))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(activity.cameraImageUri!!), answers[2])
        chrome.onShowFileChooser(activity.webView, callback, Params(arrayOf("image/*"), true))
        // A canceled capture answers null; WebView needs some answer before the page can open
        // another chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers[3])
    }

    /**
     * A request from a foreign origin is denied. A request from the app's own origin is granted in
     * full while the app holds the permissions.
     */
    @Test
    fun pageCameraRequestsFollowOriginAndPermissions() {
        val granted = start()
        val other = PageRequest("https://evil.example")
        granted.webView.webChromeClient!!.onPermissionRequest(other)
        assertTrue(other.denied)
        val own = PageRequest("https://nexa.example")
        granted.webView.webChromeClient!!.onPermissionRequest(own)
        assertArrayEquals(own.resources, own.granted)
        // With camera and microphone revoked, each own-origin request asks the user for both, and
        // the page is granted or denied to match the user's answer.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        for (answerGranted in listOf(true, false)) {
            val asked = PageRequest("https://nexa.example")
            granted.webView.webChromeClient!!.onPermissionRequest(asked)
            assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                shadowOf(granted).lastRequestedPermission.requestedPermissions.toList())
            answer(granted, answerGranted)
            assertEquals(answerGranted, asked.granted != null)
            assertEquals(!answerGranted, asked.denied)
        }
    }

    /**
     * onCreateWindow with a user gesture returns true and passes a new WebView back through the
     * transport in the Message; links are then followed inside that popup.
     */
    @Test
    fun paymentWindowsOpenUpiApps() {
        val activity = start()
        val transport = activity.webView.WebViewTransport()
        val message = Handler(Looper.getMainLooper()).obtainMessage().apply { obj = transport }
        assertTrue(activity.webView.webChromeClient!!.onCreateWindow(activity.webView, false, true, message))
        val popup = transport.webView
        val upi = "upi://pay?pa=shop@bank"
        assertTrue(popup.webViewClient.shouldOverrideUrlLoading(popup, request(upi)))
        // With no app for the upi link, a toast is shown instead of a start.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No UPI app found"))
        val fallback = "intent://pay#Intent;scheme=upi;S.browser_fallback_url=https%3A%2F%2Fnexa.example%2Fpay;end"
        // An https fallback loads in the main WebView, not in the popup; the file fallback that
        // follows is not loaded.
        popup.webViewClient.shouldOverrideUrlLoading(popup, request(fallback))
        assertEquals("https://nexa.example/pay", activity.url)
        popup.webViewClient.shouldOverrideUrlLoading(popup, request("intent://pay#Intent;scheme=upi;S.browser_fallback_url=file%3A%2F%2F%2Fdata%2Fx;end"))
        assertEquals("https://nexa.example/pay", activity.url)
        // Registers an activity for exactly this VIEW Intent, so the next attempt resolves and
        // starts it.
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.bank"; name = "Pay" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(upi)), handler)
        popup.webViewClient.shouldOverrideUrlLoading(popup, request(upi))
        assertEquals(upi, shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * Bridge methods are called directly, as the page would call them. The app version string
     * comes back as 1.0.0.
     */
    @Test
    fun bridgeOpensAppsAndShowsLoader() {
        val activity = start()
        val bridge = activity.bridge
        assertTrue(bridge.isAndroid())
        assertEquals("1.0.0", bridge.getAppVersion())
        bridge.showToast("hi")
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        bridge.openExternal("https://x.example")
        assertEquals("https://x.example", shadowOf(activity).nextStartedActivity.dataString)
        bridge.dialPhone("123")
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // Only the phone number's digits are kept (+91 98-76 becomes 919876), and the message text
        // is percent-encoded.
        bridge.openWhatsApp("+91 98-76", "hi there")
        assertEquals("https://api.whatsapp.com/send?phone=919876&text=hi%20there", shadowOf(activity).nextStartedActivity.dataString)
        bridge.navigateTo("/app/x")
        // idle runs any posted work before the URL is read; the path is loaded on a different host
        // from the home page.
        idle()
        assertEquals("https://webapp.example/app/x", activity.url)
        bridge.showLoaderWithText("Hold on")
        assertEquals("Hold on", activity.binding.loadingText.text.toString())
        // With no text, the loader shows its default wait message.
        bridge.showLoader()
        assertEquals("Please wait...", activity.binding.loadingText.text.toString())
        bridge.hideLoader()
        assertEquals(View.GONE, activity.binding.loadingOverlay.visibility)
        // Once starts fail, each opener shows its own toast instead of letting the exception
        // escape.
        shadowOf(app).checkActivities(true)
        for ((call, toast) in listOf<Pair<() -> Unit, String>>(
            { bridge.openExternal("https://x.example") } to "Unable to open link",
            { bridge.dialPhone("1") } to "Unable to open dialer",
            { bridge.openWhatsApp("1", "") } to "WhatsApp is not installed")) {
            call()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun tunesPlayAndStop() {
        val activity = start()
        for (type in listOf(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION)) {
            // Registers the default ringtone and notification sounds with ShadowMediaPlayer, one
            // second long and with no preparation delay, so playing them succeeds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(type)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        activity.bridge.playIncomingCallTune()
        val player = activity.mediaPlayer!!
        assertTrue(player.isPlaying && player.isLooping)
        // Repeat index 0 loops the pattern from its first element until the vibration is
        // cancelled.
        assertArrayEquals(longArrayOf(0, 1000, 500, 1000, 500), vibrator.pattern)
        assertEquals(0, vibrator.repeat)
        // Stopping releases the player, which reaches the END state, clears the field and stops
        // the vibration.
        activity.bridge.stopIncomingCallTune()
        assertNull(activity.mediaPlayer)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(vibrator.isVibrating)
        activity.bridge.playChatTune()
        // The chat tune uses a single 120 ms vibration instead of a pattern.
        assertEquals(120, vibrator.milliseconds)
    }

    @Test
    fun callAudioRoutesAndHoldsProximityLock() {
        // Permissions are granted before setup so the gate is passed and the bridge is registered.
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { grantAll() }.setup()
        val activity = controller.get()
        val audio = activity.getSystemService(AudioManager::class.java)
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        // Marks the proximity screen-off wake lock level as supported, which the held-lock checks
        // below depend on.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        // Call mode routes audio to the earpiece and holds the proximity lock; turning on the
        // speaker switches the device and releases the lock.
        activity.bridge.setInCallAudioMode(true, false)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(earpiece, audio.communicationDevice)
        assertTrue(activity.wakeLock!!.isHeld)
        activity.bridge.toggleSpeaker(true)
        assertEquals(speaker, audio.communicationDevice)
        assertFalse(activity.wakeLock!!.isHeld)
        activity.bridge.setInCallAudioMode(false, false)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // Leaving call mode restores MODE_NORMAL and clears the chosen device.
        assertNull(audio.communicationDevice)
        activity.bridge.setInCallAudioMode(true, false)
        // Destroying the activity during a call also restores normal audio and releases the lock.
        controller.pause().stop().destroy()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(activity.wakeLock!!.isHeld)
    }

    /**
     * The bridge switch sets and clears FLAG_SECURE on the window, and its getter reports the same
     * state.
     */
    @Test
    fun screenProtectionFollowsTheBridge() {
        val activity = start()
        activity.bridge.enableScreenRecordingProtection(true)
        assertTrue(activity.secure && activity.bridge.isScreenRecordingProtected())
        activity.bridge.enableScreenRecordingProtection(false)
        assertFalse(activity.secure || activity.bridge.isScreenRecordingProtected())
    }
}
