package tasks;

import android.view.View;

import com.mivavel.app.ui.SplashActivity;

import kotlin.jvm.functions.Function1;

import web.AppChromeClient;

/**
 * One Runnable for three callers. Kind 4: the splash pulses its last dot (target is the dot's
 * parent). Kind 5: the chrome client's permission callback gets a PermissionRequest. Kind 6: a window
 * callback gets the new window's Message.
 */
public final class UiTask implements Runnable {
  public final Object target;
  public final int kind;
  public final Object value;

  public UiTask(Object target, int kind, Object value) {
    this.target = target;
    this.kind = kind;
    this.value = value;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void run() {
    switch (kind) {
      case 4:
        ((SplashActivity) ((View) target).getContext()).pulseView((View) value);
        return;
      case 5:
        ((AppChromeClient) target).getPermissionCallback().invoke(value);
        return;
      default:
        ((Function1<Object, Object>) target).invoke(value);
    }
  }
}
