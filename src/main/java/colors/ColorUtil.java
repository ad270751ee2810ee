/*
 * Colour helpers that pass straight through to the AndroidX ColorUtils methods of the same names.
 */
package colors;

import androidx.core.graphics.ColorUtils;

public final class ColorUtil {
  /** A per-thread buffer for XYZ colour components. */
  public static final ThreadLocal<double[]> TEMP_ARRAY = new ThreadLocal<>();

  private ColorUtil() {
  }

  public static int compositeColors(int foreground, int background) {
    return ColorUtils.compositeColors(foreground, background);
  }

  public static int setAlphaComponent(int color, int alpha) {
    return ColorUtils.setAlphaComponent(color, alpha);
  }
}
