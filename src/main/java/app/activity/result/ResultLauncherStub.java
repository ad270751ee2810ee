/*
 * Holds a registry and a key as a result launcher, adding no behaviour beyond keeping those two
 * fields.
 */
package app.activity.result;

import activity.LauncherRegistry;
import compat.CompatUtils;

public final class ResultLauncherStub extends ResultLauncher {
  public final String key;
  public final LauncherRegistry registry;

  public ResultLauncherStub(LauncherRegistry registry, String key, CompatUtils contract) {
    this.registry = registry;
    this.key = key;
  }
}
