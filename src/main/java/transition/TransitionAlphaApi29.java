/*
 * Static wrappers for View's transition alpha getter and setter, public API from level 29.
 */
package transition;

import android.view.View;

public final class TransitionAlphaApi29 {
  private TransitionAlphaApi29() {
  }

  public static float getTransitionAlpha(View view) {
    return view.getTransitionAlpha();
  }

  public static void setTransitionAlpha(View view, float alpha) {
    view.setTransitionAlpha(alpha);
  }
}
