package tasks;

import java.util.concurrent.Executor;

/** The outcome of an operation that may complete later. */
public interface Task {
  boolean isComplete();

  boolean isSuccessful();

  Object getResult();

  Exception getException();

  Task addOnSuccessListener(Executor executor, OnSuccessListener listener);
}
