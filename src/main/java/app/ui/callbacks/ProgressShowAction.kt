/*
 * Shows the activity's error layout, then has RingtoneTask with code 0 run on the UI thread.
 */
package app.ui.callbacks

import android.view.View
import com.mivavel.app.ui.MainActivity

internal class ProgressShowAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.binding.errorLayout.visibility = View.VISIBLE
        activity.runOnUiThread(RingtoneTask(activity, 0))
    }

}
