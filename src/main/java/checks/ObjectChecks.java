/*
 * Throws a bare NullPointerException, with no message, when the value is null.
 */
package checks;

public final class ObjectChecks {
  private ObjectChecks() {
  }

  public static void check(Object value) {
    if (value == null) {
      throw new NullPointerException();
    }
  }
}
