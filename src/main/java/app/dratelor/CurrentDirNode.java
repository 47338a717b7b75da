/*
 * Path node for the current directory. It prints as ".", is never empty and passes itself to a
 * NodeVisitor.
 */
package app.dratelor;

public class CurrentDirNode extends Key {
  static final CurrentDirNode INSTANCE = new CurrentDirNode();
  
  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private CurrentDirNode() {}
  
  @Override
  public String toString() {
    return ".";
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
