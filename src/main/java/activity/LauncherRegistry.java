package activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import compat.CompatUtils;
import host.HostActivity;

/**
 * Request codes by launcher key, the keys launched and not yet answered, and the launch itself:
 * the contract's Intent started for a result from the registry's activity.
 */
public class LauncherRegistry {
  public final HostActivity activity;
  public final LinkedHashMap<String, Integer> requestCodes = new LinkedHashMap<>();
  public final ArrayList<String> launchedKeys = new ArrayList<>();

  public LauncherRegistry(HostActivity activity) {
    this.activity = activity;
  }

  public void onLaunch(int requestCode, CompatUtils contract, Object input) {
    activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
  }
}
