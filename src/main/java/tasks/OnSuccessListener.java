/*
 * Given the task's result once it has completed successfully and not canceled.
 */
package tasks;

public interface OnSuccessListener {
  void onSuccess(Object result);
}
