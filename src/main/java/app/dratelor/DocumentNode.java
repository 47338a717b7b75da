package app.dratelor;

/**
 * Document step that NodeVisitor visits; it has no members.
 */
public class DocumentNode {
}
