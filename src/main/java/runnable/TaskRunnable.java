package runnable;

import android.app.Activity;
import android.content.Intent;

import com.mivavel.app.ui.MainActivity;

/**
 * Kind 12 is the splash's end: MainActivity takes over and the splash leaves the back stack.
 */
public final class TaskRunnable implements Runnable {
  public final int kind;
  public final Activity activity;

  public TaskRunnable(int kind, Activity activity) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.startActivity(new Intent(activity, MainActivity.class));
    activity.finish();
  }
}
