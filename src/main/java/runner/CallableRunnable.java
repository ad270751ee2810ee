package runner;

import java.util.concurrent.Callable;

import tasks.TaskImpl;

/** Runs the callable and completes the task with its result, or with what it threw. */
public final class CallableRunnable implements Runnable {
  public final TaskImpl task;
  public final int kind;
  public final Callable<?> callable;

  public CallableRunnable(TaskImpl task, int kind, Callable<?> callable) {
    this.task = task;
    this.kind = kind;
    this.callable = callable;
  }

  @Override
  public final void run() {
    try {
      task.setResult(callable.call());
    } catch (Exception e) {
      task.setException(e);
    } catch (Throwable t) {
      task.setException(new RuntimeException(t));
    }
  }
}
