/*
 * Applies call-screen settings, picked by kind. For kind 0 the speakerOn flag carries whether the
 * page is a call room, and the task sets activity.inCall and turns FLAG_SECURE on or off to match.
 * Any other kind switches call audio output. It enters communication mode first only if the
 * AudioManager is not already in it, so a mid-call toggle does not request focus again. It then
 * routes output and sets the proximity lock the way InCallAudioTask does.
 */
package app.ui.callbacks

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.WindowManager
import com.mivavel.app.ui.MainActivity

class SpeakerTask(
    private val activity: MainActivity,
    private val speakerOn: Boolean,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) {
            activity.inCall = speakerOn
            // Block screenshots and screen recording while in a call room
            if (speakerOn) {
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else {
            try {
                // Reuses the AudioManager cached by InCallAudioTask, and fetches and caches one
                // when none is set.
                val am = activity.audioManager
                    ?: (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also {
                        activity.audioManager = it
                    }

                if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                    activity.requestVoiceAudioFocus(am)
                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                    am.isMicrophoneMute = false
                }

                MainActivity.routeCallAudio(am, speakerOn)
                activity.setProximityLock(!speakerOn)

                Log.d("MivavelAudio", "Audio output toggled: speakerOn=$speakerOn")
            } catch (e: Exception) {
                Log.e("MivavelAudio", "Error in toggleSpeaker: ${e.message}", e)
            }
        }
    }
}
