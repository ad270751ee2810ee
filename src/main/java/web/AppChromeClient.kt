/*
 * Adapts WebView chrome events to the MainActivity. Permission requests, file-chooser requests and
 * new-window requests are each wrapped in a task and handed to runOnUiThread. The permission and
 * file-chooser tasks receive this client, while the new-window task receives windowCallback; each
 * task also gets the WebView's request object. Console messages are only written to the debug log.
 */
package web

import filechooser.FileChooserTask
import tasks.UiTask
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.mivavel.app.ui.MainActivity

class AppChromeClient(
    val activity: MainActivity,
    val permissionCallback: (Any) -> Any,
    val chooserCallback: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit,
    val windowCallback: ((Any) -> Any)?
) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest) {
        activity.runOnUiThread(
            UiTask(this, 5, request)
        )
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val task = FileChooserTask(
            this,
            filePathCallback,
            fileChooserParams,
            2
        )

        activity.runOnUiThread(task)

        // Returning true tells WebView that filePathCallback is now owned by the posted task,
        // which must later invoke it, with null if the user cancels, before another chooser can
        // open.
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d(
            "AppWebConsole",
            "[${consoleMessage.messageLevel()}] ${consoleMessage.message()} — ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}"
        )
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        val callback = this.windowCallback

        // Without a window callback the new window is refused.
        if (callback != null) {
            activity.runOnUiThread(
                UiTask(callback, 6, resultMsg)
            )
            return true
        }

        return false
    }
}
