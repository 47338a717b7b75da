package app.dratelor;

/**
 * Marker interface that EmptyLoader implements.
 */
public interface Loader {
}
