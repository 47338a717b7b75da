package app.dratelor;

/**
 * Element step that NodeVisitor visits; it has no members.
 */
public class ElementNode {
}
