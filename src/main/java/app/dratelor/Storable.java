package app.dratelor;

/**
 * Marker interface that ResourceSource joins with Loadable.
 */
public interface Storable {
}
