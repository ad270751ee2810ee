/*
 * Plays and stops the tones and vibrations for incoming calls and chats, chosen by kind: 0 hides
 * the loading overlay, 1 stops the call tune, 2 starts a looping ringtone with a repeating
 * vibration, and any other value plays one notification sound with a short buzz. The looping
 * player is kept in activity.mediaPlayer so that kind 1 can find and release it. The one-shot
 * player is never stored and releases itself when playback completes. Errors are logged rather
 * than thrown, and the playing branches release any half-built player they still own.
 */
package app.ui.callbacks

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import com.mivavel.app.ui.MainActivity

class RingtoneTask(
    private val activity: MainActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.binding.loadingOverlay.visibility = View.GONE
            1 -> {
                try {
                    activity.mediaPlayer?.apply {
                        if (isPlaying) {
                            stop()
                        }
                        release()
                    }
                    // Clearing the field means later starts and stops see no stale player; cancel
                    // also ends the repeating vibration started by kind 2.
                    activity.mediaPlayer = null
                    (activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.cancel()
                } catch (e: Exception) {
                    Log.e("MivavelAudio", "Error stopping incoming call tune: ${e.message}")
                }
            }
            2 -> {
                var player: MediaPlayer? = null
                try {
                    // Stop any tune that is still playing before starting a new one
                    activity.runOnUiThread(RingtoneTask(activity, 1))
                    val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    // player keeps a local handle so that the catch block can release a player
                    // that failed before it was stored in activity.mediaPlayer.
                    activity.mediaPlayer = MediaPlayer().also { player = it }.apply {
                        setDataSource(activity, ringtoneUri)
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build()
                        )
                        isLooping = true
                        prepare()
                        start()
                    }

                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    if (vibrator != null) {
                        // Wait 0 ms, vibrate 1000, pause 500, vibrate 1000, pause 500; repeat
                        // index 0 restarts the pattern from its first entry until cancel is
                        // called.
                        val pattern = longArrayOf(0, 1000, 500, 1000, 500)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator.vibrate(pattern, 0)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MivavelAudio", "Error playing incoming call tune: ${e.message}")
                    // If the failure came after the assignment, mediaPlayer === player and the
                    // ringtone keeps playing; otherwise the unstored player is released.
                    if (activity.mediaPlayer !== player) player?.release()
                }
            }
            else -> {
                var player: MediaPlayer? = null
                try {
                    val tuneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    MediaPlayer().also { player = it }.apply {
                        setDataSource(activity, tuneUri)
                        @Suppress("DEPRECATION")
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                .build()
                        )
                        isLooping = false
                        // Frees the player when the single play ends, since no field holds it.
                        setOnCompletionListener { release() }
                        prepare()
                        start()
                        // Cleared once playback starts, so a later failure such as in vibration
                        // leaves release to the completion listener and not to the catch block.
                        player = null
                    }

                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    if (vibrator != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A 120 ms pulse at amplitude 100 on the 1 to 255 scale; older
                            // releases get the same duration at default strength.
                            vibrator.vibrate(VibrationEffect.createOneShot(120, 100))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator.vibrate(120)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MivavelAudio", "Error playing chat tune: ${e.message}")
                    player?.release()
                }
            }
        }
    }
}
