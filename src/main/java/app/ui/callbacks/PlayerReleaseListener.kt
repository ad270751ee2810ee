/*
 * Releases the MediaPlayer given at construction when playback completes, not the one passed to
 * onCompletion.
 */
package app.ui.callbacks

import android.media.MediaPlayer

internal class PlayerReleaseListener(
    private val player: MediaPlayer,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        player.release()
    }

}
