package collection;

/** Values held by index; count is how many of them are in use. */
public final class IndexedStore {
  public int count;
  public Object[] values = new Object[0];
}
