/*
 * Starts a registered result contract: launch() looks up the key's request code in the shared
 * registry, marks the key launched, then hands code, contract and input to the registry.
 */
package app.activity.result;

import java.util.ArrayList;

import activity.LauncherRegistry;
import compat.CompatUtils;

public final class ContractLauncher extends ResultLauncher {
  public final CompatUtils contract;
  public final String key;
  public final LauncherRegistry registry;

  public ContractLauncher(LauncherRegistry registry, String key, CompatUtils contract) {
    this.registry = registry;
    this.key = key;
    this.contract = contract;
  }

  public final void launch(Object input) {
    Object requestCode = registry.requestCodes.get(key);
    // Unregistered keys fail before any state changes.
    if (requestCode == null) {
      String message = "Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().";
      throw new IllegalStateException(message);
    }
    int code = ((Number)requestCode).intValue();
    ArrayList pendingKeys = registry.launchedKeys;
    // The key is added before onLaunch and removed if onLaunch throws, so a failed launch leaves
    // no pending key.
    pendingKeys.add(key);
    try {
      registry.onLaunch(code, contract, input);
      return;
    } catch (Exception e) {
      pendingKeys.remove(key);
      throw e;
    }
  }
}
