/*
 * Given the exception of a task that completed neither successfully nor canceled.
 */
package tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
