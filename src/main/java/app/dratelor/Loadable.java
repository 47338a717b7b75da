package app.dratelor;

/**
 * Marker interface that ResourceSource joins with Storable.
 */
public interface Loadable {
}
