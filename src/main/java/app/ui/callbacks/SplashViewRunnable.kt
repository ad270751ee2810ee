/*
 * Runnable that spins the given ring image through the splash activity; every mode value leads to
 * the same spinIcon call.
 */
package app.ui.callbacks

import android.widget.ImageView
import com.mivavel.app.ui.SplashActivity

internal class SplashViewRunnable(
    private val activity: SplashActivity,
    private val ring: ImageView,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> activity.spinIcon(ring)
            else -> activity.spinIcon(ring)
        }
    }

}
