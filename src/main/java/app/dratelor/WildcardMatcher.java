/*
 * Single shared Key that prints as "*", hands itself to a NodeVisitor and never reports itself as
 * empty.
 */
package app.dratelor;

public class WildcardMatcher extends Key {

  static final WildcardMatcher INSTANCE = new WildcardMatcher();

  private WildcardMatcher() {}

  @Override
  public String toString() {
    return "*";
  }

  @Override
  public void accept(NodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean isEmpty() {
    return false;
  }
}
