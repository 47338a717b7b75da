package app.dratelor;

/**
 * Element without content that passes itself to the visitor.
 */
public class EmptyElement extends Element {
  /**
   * Single shared instance; the private constructor prevents any others.
   */
  static final EmptyElement INSTANCE = new EmptyElement();

  private EmptyElement() {
  }

  /**
   * Returns an empty string
   * @return an empty string
   */
  @Override
  public String toString() {
    return "";
  }

  /**
   * Passes this element to the visitor.
   * @param visitor the visitor
   */
  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
