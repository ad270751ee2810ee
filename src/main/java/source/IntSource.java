package source;

import android.os.Build;

public final class IntSource {
  private IntSource() {
  }

  /** The device's API level. */
  public static int read() {
    return Build.VERSION.SDK_INT;
  }
}
