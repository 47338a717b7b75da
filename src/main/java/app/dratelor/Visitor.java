package app.dratelor;

/**
 * Visits the Element expressions.
 */
public interface Visitor {

    void visit(EmptyElement element);
}
