/*
 * Switches device audio into or out of call mode on whatever thread runs it, and caches the
 * AudioManager on the activity for SpeakerTask to reuse. Entering a call requests voice focus
 * before setting communication mode, unmutes the microphone, routes output by speakerOn through
 * routeCallAudio and holds the proximity lock only when the speaker is off. Leaving resets the
 * mode and releases the lock. Failures are logged and not rethrown.
 */
package app.ui.callbacks

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.mivavel.app.ui.MainActivity

class InCallAudioTask(
    private val activity: MainActivity,
    private val inCall: Boolean,
    private val speakerOn: Boolean
) : Runnable {
    override fun run() {
        try {
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            activity.audioManager = am

            if (inCall) {
                activity.requestVoiceAudioFocus(am)
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                am.isMicrophoneMute = false
                MainActivity.routeCallAudio(am, speakerOn)
                activity.setProximityLock(!speakerOn)
                Log.d(
                    "MivavelAudio",
                    "In-call audio enabled: speakerOn=$speakerOn, mode=${am.mode}"
                )
            } else {
                activity.resetAudioMode(am)
                activity.setProximityLock(false)
                Log.d("MivavelAudio", "In-call audio disabled, reset to MODE_NORMAL")
            }
        } catch (e: Exception) {
            Log.e("MivavelAudio", "Error in setInCallAudioMode: ${e.message}", e)
        }
    }
}
