package tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
  /** Runs each listener at once on the thread that completes the task or adds the listener. */
  public static final Executor immediate = Runnable::run;

  private TaskExecutors() {
  }
}
