package checks;

import android.os.HandlerThread;
import android.os.Looper;

public final class Preconditions {
  private Preconditions() {
  }

  public static void checkNotMainThread(String message) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      throw new IllegalStateException(message);
    }
  }

  /** Refuses to block a thread that runs a Handler loop, which could never deliver the result. */
  public static void checkNotHandlerThread() {
    if (Thread.currentThread() instanceof HandlerThread) {
      throw new IllegalStateException("Must not be called on a handler thread");
    }
  }

  public static <T> T checkNotNull(T reference, Object message) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(message));
    }
    return reference;
  }
}
