package tasks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * A Task completed once, by a result, an exception or a cancel. Queued listeners are called when
 * it completes, or at once by flushIfComplete when it already has.
 */
public final class TaskImpl implements Task {
  public final Queue<ListenerEntry> listenerQueue = new ConcurrentLinkedQueue<>();
  public volatile boolean canceled;
  private volatile boolean complete;
  private Object result;
  private Exception exception;

  public final void setResult(Object result) {
    synchronized (this) {
      checkNotComplete();
      this.result = result;
      complete = true;
    }
    flushIfComplete();
  }

  public final void setException(Exception exception) {
    synchronized (this) {
      checkNotComplete();
      this.exception = exception;
      complete = true;
    }
    flushIfComplete();
  }

  public final void cancel() {
    synchronized (this) {
      checkNotComplete();
      canceled = true;
      complete = true;
    }
    flushIfComplete();
  }

  private void checkNotComplete() {
    if (complete) {
      throw new IllegalStateException("Task is already complete");
    }
  }

  /** Calls and removes each queued listener once the task is complete; each entry runs once. */
  public final void flushIfComplete() {
    if (!complete) {
      return;
    }
    ListenerEntry entry;
    while ((entry = listenerQueue.poll()) != null) {
      entry.dispatch(this);
    }
  }

  @Override
  public final boolean isComplete() {
    return complete;
  }

  @Override
  public final synchronized boolean isSuccessful() {
    return complete && !canceled && exception == null;
  }

  @Override
  public final synchronized Object getResult() {
    return result;
  }

  @Override
  public final synchronized Exception getException() {
    return exception;
  }

  @Override
  public final Task addOnSuccessListener(Executor executor, OnSuccessListener listener) {
    listenerQueue.add(new ListenerEntry(executor, listener));
    flushIfComplete();
    return this;
  }
}
