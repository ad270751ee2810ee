package anim;

import android.view.animation.Interpolator;

/**
 * Preset 1 is an ease-out curve: fast at first, slowing to rest at the end.
 */
public final class PresetInterpolator implements Interpolator {
  public final int preset;

  public PresetInterpolator(int preset) {
    this.preset = preset;
  }

  @Override
  public final float getInterpolation(float input) {
    float remaining = 1.0f - input;
    return 1.0f - remaining * remaining;
  }
}
