package app.dratelor;

/**
 * A wrapped value that a ChainBuilder can append; it has no members.
 */
public class ValueWrapper {
}
