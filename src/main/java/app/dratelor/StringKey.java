/*
 * A Key wrapping one string, printed with an "@" prefix, always reported cacheable, and passed to
 * the visitor's StringKey overload of visit.
 */
package app.dratelor;

public class StringKey extends Key {
  private final String value;

  StringKey(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "@" + value;
  }

  @Override
  public void accept(NodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean isCacheable() {
    return true;
  }
  public String getValue() {
    return value;
  }
}
