package com.mivavel.app.ui;

import runnable.TaskRunnable;

import anim.PresetInterpolator;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewPropertyAnimator;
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
  public static final int DEFAULT_VALUE;
  public final long splashDelay;

  static {
    DEFAULT_VALUE = 0;
  }

  public SplashActivity() {
    // Milliseconds before the final delayed task. The entrance animations all end by 1200 ms,
    // leaving the screen settled for 1400 ms.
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
    // The logo starts invisible at zero scale; the overshoot makes it grow briefly past full size
    // before settling.
    ivLogo.setScaleX(0.0f);
    ivLogo.setScaleY(0.0f);
    ivLogo.setAlpha(0.0f);
    ViewPropertyAnimator setInterp = ivLogo.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(700L).setStartDelay(100L).setInterpolator(new OvershootInterpolator(1.2f));
    setInterp.start();
    ivTitle.setAlpha(0.0f);
    ViewPropertyAnimator setInterp2 = ivTitle.animate().alpha(1.0f).setDuration(800L).setStartDelay(200L).setInterpolator(new DecelerateInterpolator());
    Runnable withEndAction = new SplashViewRunnable(this, ivTitle, 0);
    ViewPropertyAnimator start = setInterp2.withEndAction(withEndAction);
    start.start();
    // Starts 40 px low. Its alpha is not reset here, so the fade-in begins from whatever alpha the
    // layout set.
    tvSubtitle.setTranslationY(40.0f);
    ViewPropertyAnimator setInterp3 = tvSubtitle.animate().alpha(1.0f).translationY(0.0f).setDuration(600L).setStartDelay(350L).setInterpolator(new PresetInterpolator(1));
    setInterp3.start();
    llDots.setScaleX(0.75f);
    llDots.setScaleY(0.75f);
    ViewPropertyAnimator setInterp4 = llDots.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(500L).setStartDelay(520L).setInterpolator(new OvershootInterpolator(1.0f));
    setInterp4.start();
    Handler dot1Handler = new Handler(Looper.getMainLooper());
    SplashAnimationRunnable dot1Runnable = new SplashAnimationRunnable(this, dot1, 0);
    // Both dot pulses are posted for 650 ms, while the dot row is still scaling in until 1020 ms
    // (520 + 500).
    dot1Handler.postDelayed(dot1Runnable, 650L);
    tvLoading.animate().alpha(1.0f).setDuration(500L).setStartDelay(700L).setInterpolator(new DecelerateInterpolator()).start();
    Handler dot3Handler = new Handler(Looper.getMainLooper());
    SplashAnimationRunnable dot3Runnable = new SplashAnimationRunnable(this, dot3, 1);
    dot3Handler.postDelayed(dot3Runnable, 650L);
    new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(12, this), splashDelay);
  }

  /**
   * Grows to 1.5x while fading to 0.4 alpha over 600 ms, then hands the view to its end action.
   */
  public final void pulseView(View view) {
    ViewPropertyAnimator setInterp = view.animate().scaleX(1.5f).scaleY(1.5f).alpha(0.4f).setDuration(600L).setInterpolator(new DecelerateInterpolator());
    Runnable withEndAction = new SplashAnimationRunnable(view, this);
    ViewPropertyAnimator start = setInterp.withEndAction(withEndAction);
    start.start();
  }

  /**
   * rotationBy is relative, so each call adds a full turn to the current angle rather than
   * returning to 0.
   */
  public final void spinIcon(ImageView imageView) {
    ViewPropertyAnimator setInterp = imageView.animate().rotationBy(360.0f).setDuration(4500L).setInterpolator(new AccelerateInterpolator(0.3f));
    Runnable withEndAction = new SplashViewRunnable(this, imageView, 1);
    ViewPropertyAnimator start = setInterp.withEndAction(withEndAction);
    start.start();
  }
}
