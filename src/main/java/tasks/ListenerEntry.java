package tasks;

import java.util.concurrent.Executor;

/**
 * One queued listener. A listener may be of several kinds (AwaitListener is all three), so the
 * entry keeps the kind it was queued as and is called only for that outcome.
 */
public final class ListenerEntry {
  private static final int SUCCESS = 0;
  private static final int FAILURE = 1;
  private static final int CANCELED = 2;

  public final Executor executor;
  public final Object listener;
  private final int kind;

  public ListenerEntry(Executor executor, OnSuccessListener listener) {
    this(executor, listener, SUCCESS);
  }

  public ListenerEntry(Executor executor, OnFailureListener listener) {
    this(executor, listener, FAILURE);
  }

  public ListenerEntry(Executor executor, OnCanceledListener listener) {
    this(executor, listener, CANCELED);
  }

  private ListenerEntry(Executor executor, Object listener, int kind) {
    this.executor = executor;
    this.listener = listener;
    this.kind = kind;
  }

  final void dispatch(TaskImpl task) {
    if (task.canceled) {
      if (kind == CANCELED) executor.execute(((OnCanceledListener) listener)::onCanceled);
    } else if (task.isSuccessful()) {
      if (kind == SUCCESS) executor.execute(() -> ((OnSuccessListener) listener).onSuccess(task.getResult()));
    } else if (kind == FAILURE) {
      executor.execute(() -> ((OnFailureListener) listener).onFailure(task.getException()));
    }
  }
}
