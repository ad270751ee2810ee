/*
 * Routes the results of the activity's result launchers to a follow-up chosen by the kind given at
 * construction: 0 handles the launch-time permission request, 1 a permission request made for a
 * web page, 2 a camera capture, and any other value a file chooser. Each branch casts the untyped
 * result to the type its launcher delivers, so a handler built with the wrong kind throws a
 * ClassCastException. Branches 1 and up pass their outcome to a callback stored on MainActivity
 * and then clear that field, so a later result cannot reach the same callback again.
 */
package app.ui.callbacks

import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import com.mivavel.app.ui.MainActivity

class ActivityResultHandler(
    private val activity: MainActivity,
    private val kind: Int
) : ActivityResultCallback<Any> {
    override fun onActivityResult(result: Any) {
        when (kind) {
            0 -> {
                val permissions = result as Map<String, Boolean>
                // Hides the loading overlay through RingtoneTask kind 0 before the permission
                // check, whatever the outcome.
                activity.runOnUiThread(RingtoneTask(activity, 0))

                // Grant state is read back from the system for each required permission, not from
                // the result map, so a permission granted earlier also counts.
                val required = MainActivity.getRequiredPermissions()
                val notGranted = required.any { permission ->
                    ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                }

                if (notGranted) {
                    val denied = MainActivity.getRequiredPermissions().filter { permission ->
                        ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    }
                    // A denied permission without a rationale can only be granted in the system settings
                    val needsSettings = denied.any { permission ->
                        !activity.shouldShowRequestPermissionRationale(permission)
                    }
                    val message = if (needsSettings) {
                        "Please allow Camera, Microphone & Notification permissions in Settings."
                    } else {
                        "All permissions are required to access Mivavel."
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }

                // Runs on every path, after any toast.
                activity.updateUiState(false)
            }

            1 -> {
                val permissions = result as Map<String, Boolean>
                // all on an empty map is true, so an empty result map is treated as fully granted.
                val allGranted = permissions.values.all { it }
                activity.pendingCallback?.invoke(
                    if (allGranted) arrayOf(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    ) else emptyArray()
                )
                activity.pendingCallback = null
            }

            2 -> {
                val imageResult = result as ActivityResult
                if (imageResult.resultCode == Activity.RESULT_OK) {
                    // The captured file is taken from cameraImageUri, not from the returned
                    // intent; a missing URI or a cancelled capture answers the chooser with null.
                    val uri = activity.cameraImageUri
                    if (uri != null) {
                        activity.fileChooserCallback?.onReceiveValue(arrayOf(uri))
                    } else {
                        activity.fileChooserCallback?.onReceiveValue(null)
                    }
                } else {
                    activity.fileChooserCallback?.onReceiveValue(null)
                }
                activity.fileChooserCallback = null
            }

            else -> {
                val imageResult = result as ActivityResult
                if (imageResult.resultCode == Activity.RESULT_OK) {
                    val data = imageResult.data
                    // A URI in the returned intent takes priority; when there is none, this branch
                    // falls back to cameraImageUri as kind 2 does.
                    val clipUri = data?.data
                    if (clipUri != null) {
                        activity.fileChooserCallback?.onReceiveValue(arrayOf(clipUri))
                    } else {
                        val uri = activity.cameraImageUri
                        if (uri != null) {
                            activity.fileChooserCallback?.onReceiveValue(arrayOf(uri))
                        } else {
                            activity.fileChooserCallback?.onReceiveValue(null)
                        }
                    }
                } else {
                    activity.fileChooserCallback?.onReceiveValue(null)
                }
                activity.fileChooserCallback = null
            }
        }
    }
}
