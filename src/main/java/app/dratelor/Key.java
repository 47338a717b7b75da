package app.dratelor;

/**
 * A step test of a path expression (".", "*", "@name"), handed to a NodeVisitor.
 */
public abstract class Key {

    public abstract void accept(NodeVisitor visitor);

    public boolean isEmpty() {
        return false;
    }

    public boolean isCacheable() {
        return false;
    }
}
