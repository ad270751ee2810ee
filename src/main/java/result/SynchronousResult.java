package result;

/** A contract's result that is known without launching anything. */
public final class SynchronousResult {
  public final Object value;

  public SynchronousResult(Object value) {
    this.value = value;
  }
}
