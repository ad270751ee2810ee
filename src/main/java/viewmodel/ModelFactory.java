/*
 * ViewModel factory that returns a new StoreViewModel on every create call, cast to the type the
 * provider requested.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.state.StoreViewModel;

/** Kind 1 creates StoreViewModel. */
public final class ModelFactory implements ViewModelProvider.Factory {
  public final int kind;

  public ModelFactory(int kind) {
    this.kind = kind;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ViewModel> T create(Class<T> modelClass) {
    return (T) new StoreViewModel();
  }
}
