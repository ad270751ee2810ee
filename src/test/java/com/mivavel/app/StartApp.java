/*
 * Runs the app as a launcher would, without assertions, and prints a text outline of what the
 * screen shows. It finds the launcher activity from the package's launch Intent, advances the
 * clock three seconds past the splash, and builds MainActivity from the Intent the splash started.
 * It can deliver a deep link to the running activity, then prints each visible view with its id,
 * text or loaded URL.
 */
package com.mivavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivavel.app.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app as a launcher would and prints what its screen shows (README: "Run the app").
 * -Dgrant=true grants the app's permissions first; -Dlink=mivavel://... hands it a deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    // The splash spins forever: frames run only as the clock is advanced.
    ShadowChoreographer.setPaused(true);
    Application app = RuntimeEnvironment.getApplication();
    // Boolean.getBoolean is true only when the system property equals true, ignoring case;
    // otherwise no permission is granted and the permission gate stays up.
    if (Boolean.getBoolean("grant")) {
      shadowOf(app).grantPermissions(MainActivity.getRequiredPermissions().toArray(new String[0]));
    }
    // This is null when no activity handles the launcher entry, and the next line then fails with
    // a NullPointerException.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
    System.out.println("Launched " + launcher.getSimpleName());
    // Three seconds covers the splash delay, which the start-up test places between 2500 and 2700
    // ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Intent next = shadowOf(splash).getNextStartedActivity();
    System.out.println(launcher.getSimpleName() + " finished: " + splash.isFinishing());
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
    String link = System.getProperty("link", "");
    if (!link.isEmpty()) {
      // newIntent delivers the link through onNewIntent, the same path a link takes while the
      // activity is already running.
      main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
    // Runs the work the activity posted while handling the link, before the screen is printed.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Front activity: " + main.get().getClass().getSimpleName());
    print(main.get().getWindow().getDecorView(), "  ");
  }

  private static void print(View view, String indent) {
    // isShown is false if the view or any of its ancestors is not visible, so hidden subtrees are
    // skipped whole.
    if (!view.isShown()) {
      return;
    }
    // A view with no id (NO_ID is -1) gets an empty name instead of a resource lookup, which would
    // throw.
    String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
    if (view instanceof WebView) {
      System.out.println(indent + id + " WebView url=" + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof TextView) {
      System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
    } else if (view instanceof ViewGroup) {
      if (!id.isEmpty()) System.out.println(indent + id);
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Children of an unnamed group keep the parent's indent, so wrapper layouts add no depth;
        // a named group indents by two spaces.
        print(((ViewGroup) view).getChildAt(i), id.isEmpty() ? indent : indent + "  ");
      }
    }
  }
}
