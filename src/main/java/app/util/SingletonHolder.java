/*
 * Shared single instance whose current() returns a fresh IntSource.read() value on every call.
 */
package app.util;

import source.IntSource;

public final class SingletonHolder {
  public static final SingletonHolder INSTANCE = new SingletonHolder();

  public final int current() {
    return IntSource.read();
  }
}
