package app.dratelor;

/**
 * Marker interface that ResourceMarker extends.
 */
public interface BaseMarker {
}
