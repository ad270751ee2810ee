/*
 * Answers WebView file-chooser requests by storing the WebView's callback on the activity and
 * launching either a camera capture or a system chooser through the activity's captureLauncher.
 * The page's accepted types are first normalized into MIME types, which decide the picker's type
 * filter and whether a camera option is offered. The stored callback and cameraImageUri stay on
 * the activity for whatever handles captureLauncher's result.
 */
package app.ui.callbacks

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.mivavel.app.ui.MainActivity

/** Handles file-picker / camera intent requests originating from the WebView. */
internal class FileChooserHandler(
    private val activity: MainActivity,
) : (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit {
    override fun invoke(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ) {
        // Any earlier request still waiting is answered with null before being replaced, so the
        // page's previous chooser call is not left pending.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = callback
        val cameraCaptureRequested = params.isCaptureEnabled
        val acceptedMimeTypes = params.acceptTypes
            .orEmpty()
            .flatMap { it.split(",") }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map { mimeType ->
                when {
                    mimeType.startsWith("image/") -> mimeType
                    mimeType.startsWith("video/") -> mimeType
                    mimeType.startsWith("application/") -> mimeType
                    mimeType == ".jpg" || mimeType == ".jpeg" -> "image/jpeg"
                    mimeType == ".png" -> "image/png"
                    mimeType == ".gif" -> "image/gif"
                    mimeType == ".webp" -> "image/webp"
                    mimeType == ".pdf" -> "application/pdf"
                    mimeType == "image/*" -> "image/*"
                    else -> "*/*"
                }
            }
            .distinct()
        val imagePreferred = acceptedMimeTypes.any { it.startsWith("image") }
        val documentRequested = acceptedMimeTypes.any { it.endsWith("pdf") }
        val requestedMimeType = when {
            acceptedMimeTypes.size == 1 -> acceptedMimeTypes.first()
            imagePreferred && !documentRequested -> "image/*"
            else -> "*/*"
        }

        if (cameraCaptureRequested) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without camera permission only the permission request is launched; the camera is
                // not opened and the callback stays stored.
                activity.permissionsLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            } else {
                val uri = activity.createCameraImageUri()
                // If no output URI can be made, the request is ended with null and cleared so the
                // page is not left waiting.
                if (uri == null) {
                    Toast.makeText(activity, "Could not initialize camera", Toast.LENGTH_SHORT).show()
                    activity.fileChooserCallback?.onReceiveValue(null)
                    activity.fileChooserCallback = null
                } else {
                    activity.cameraImageUri = uri
                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        // These extras ask for the front camera; a camera app may ignore them.
                        putExtra("android.intent.extras.CAMERA_FACING", 1)
                        putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                        putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                    }
                    activity.captureLauncher.launch(captureIntent)
                }
            }
        } else {
            // Build document picker intent
            val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = requestedMimeType
                // The full list narrows the picker when the single type set above is a wildcard.
                if (acceptedMimeTypes.size > 1) {
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes.toTypedArray())
                }
            }

            // Build chooser with optional camera intent (only for image types and if CAMERA permission is granted)
            val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, contentIntent)
                putExtra(Intent.EXTRA_TITLE, "Select File")
                // Only add camera option if permission is available
                if (imagePreferred &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The camera is offered beside the picker only when images are accepted,
                    // permission is held and a URI can be created; otherwise the chooser shows the
                    // picker alone.
                    activity.createCameraImageUri()?.let { uri ->
                        activity.cameraImageUri = uri
                        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                            putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
                    }
                }
            }

            activity.captureLauncher.launch(chooserIntent)
        }
    }

}
