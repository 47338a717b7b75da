package app.dratelor;

/**
 * A predicate expression of a path step, handed to a Visitor.
 */
public abstract class Element {

    public abstract void accept(Visitor visitor);
}
