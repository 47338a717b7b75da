package app.dratelor;

/**
 * Instruction step that NodeVisitor visits; it has no members.
 */
public class InstructionNode {
}
