package app.dratelor;

/**
 * Marker only. It adds no members to BaseMarker.
 */
@Keep2
public interface ResourceMarker extends BaseMarker {
}
