/*
 * Runs one step of the splash dot animation chosen by mode: 0 and values above 2 pulse the dot, 1
 * posts a UiTask on its FrameLayout parent, and 2 grows and fades the dot in over 600 ms before
 * running mode 3, which pulses it.
 */
package app.ui.callbacks

import android.view.View
import android.widget.FrameLayout
import android.view.animation.AccelerateInterpolator
import com.mivavel.app.ui.SplashActivity
import tasks.UiTask

internal class SplashAnimationRunnable(
    private val activity: SplashActivity,
    private val dot: View,
    private val mode: Int,
) : Runnable {
    constructor(dot: View, activity: SplashActivity) : this(activity, dot, 2)

    override fun run() {
        when (mode) {
            0 -> activity.pulseView(dot)
            1 -> {
                // The cast throws if the dot's parent is not a FrameLayout.
                val parent = dot.parent as FrameLayout
                parent.post(UiTask(parent, 4, dot))
            }
            2 -> dot.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(600)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction(SplashAnimationRunnable(activity, dot, 3))
                .start()
            else -> activity.pulseView(dot)
        }
    }

}
