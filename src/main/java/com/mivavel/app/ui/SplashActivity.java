/*
 * Plays a staggered intro animation on the splash layout and, after a fixed delay, runs a
 * follow-up task on the main thread. onCreate starts each element with a rising start delay, while
 * pulseView and spinIcon are animation steps whose end actions pass control to runnables holding
 * this activity.
 */
package com.mivavel.app.ui;

import runnable.TaskRunnable;

import anim.PresetInterpolator;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.BaseActivity;

import app.ui.callbacks.SplashAnimationRunnable;
import app.ui.callbacks.SplashViewRunnable;

@SuppressLint("CustomSplashScreen")
public final class SplashActivity extends BaseActivity {
  public static final int DEFAULT_VALUE = 0;
  public final long splashDelay;

  public SplashActivity() {
    // The follow-up task is posted 2600 ms after onCreate.
    splashDelay = 2600L;
  }

  // Back navigation is ignored while the splash screen is shown.
  @Override
  public final void onBackPressed() {
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(2131427357);
    ImageView ivLogo = findViewById(2131231142);
    ImageView ivTitle = findViewById(2131231144);
    TextView tvSubtitle = findViewById(2131231146);
    LinearLayout llDots = findViewById(2131231140);
    View dot1 = findViewById(2131231141);
    View dot3 = findViewById(2131231143);
    TextView tvLoading = findViewById(2131231145);
    // Start delays rise from 100 ms (logo) through 200, 350 and 520 ms to 700 ms (loading text),
    // so the elements appear one after another.
    ivLogo.setScaleX(0.0f);
    ivLogo.setScaleY(0.0f);
    ivLogo.setAlpha(0.0f);
    ivLogo.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(700L).setStartDelay(100L).setInterpolator(new OvershootInterpolator(1.2f)).start();
    ivTitle.setAlpha(0.0f);
    // When the title finishes fading in, a SplashViewRunnable built with 0 runs.
    ivTitle.animate().alpha(1.0f).setDuration(800L).setStartDelay(200L).setInterpolator(new DecelerateInterpolator()).withEndAction(new SplashViewRunnable(this, ivTitle, 0)).start();
    tvSubtitle.setTranslationY(40.0f);
    tvSubtitle.animate().alpha(1.0f).translationY(0.0f).setDuration(600L).setStartDelay(350L).setInterpolator(new PresetInterpolator(1)).start();
    llDots.setScaleX(0.75f);
    llDots.setScaleY(0.75f);
    llDots.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(500L).setStartDelay(520L).setInterpolator(new OvershootInterpolator(1.0f)).start();
    // Both dot runnables fire at 650 ms, while the dots are still scaling in from 520 to 1020 ms.
    new Handler(Looper.getMainLooper()).postDelayed(new SplashAnimationRunnable(this, dot1, 0), 650L);
    tvLoading.animate().alpha(1.0f).setDuration(500L).setStartDelay(700L).setInterpolator(new DecelerateInterpolator()).start();
    new Handler(Looper.getMainLooper()).postDelayed(new SplashAnimationRunnable(this, dot3, 1), 650L);
    // Posting to the main looper keeps these callbacks on the UI thread.
    new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(12, this), splashDelay);
  }

  public final void pulseView(View view) {
    // Grows the view to 1.5x while fading it to 0.4 alpha over 600 ms, then runs the end action.
    view.animate().scaleX(1.5f).scaleY(1.5f).alpha(0.4f).setDuration(600L).setInterpolator(new DecelerateInterpolator()).withEndAction(new SplashAnimationRunnable(view, this)).start();
  }

  public final void spinIcon(ImageView imageView) {
    // rotationBy adds 360 degrees to the current rotation, so each repeated call turns the icon
    // another full circle instead of stopping at a fixed angle.
    imageView.animate().rotationBy(360.0f).setDuration(4500L).setInterpolator(new AccelerateInterpolator(0.3f)).withEndAction(new SplashViewRunnable(this, imageView, 1)).start();
  }
}
