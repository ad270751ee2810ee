/*
 * ViewModel that owns an IndexedStore and exposes a shared factory; onCleared empties the store
 * when the owning scope ends.
 */
package app.state;

import viewmodel.ModelFactory;

import androidx.lifecycle.ViewModel;

import checks.ObjectChecks;
import collection.IndexedStore;

public final class StoreViewModel extends ViewModel {
  public static final ModelFactory FACTORY = new ModelFactory(1);
  public final IndexedStore store = new IndexedStore();

  @Override
  public final void onCleared() {
    // This count bounds the emptiness check, the slot-clearing loop and the reset.
    int entryCount = store.count;
    if (entryCount > 0) {
      // A non-empty store fails here.
      ObjectChecks.check(store.values[0]);
      throw null;
    }
    Object[] storage = store.values;
    for (int i = 0; i < entryCount; ++i) {
      storage[i] = null;
    }
    store.count = 0;
  }
}
