package app.dratelor;

/**
 * A refresh footer, as a ViewCreator creates it: told when the flag (no more data) changes.
 */
public interface EnableListener {

    boolean dispatchFlag(boolean enabled);
}
