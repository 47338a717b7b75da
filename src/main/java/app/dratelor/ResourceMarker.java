/*
 * Marker interface that @Keep preserves during code shrinking.
 */
package app.dratelor;

import android.support.annotation.Keep;

@Keep
public interface ResourceMarker extends BaseMarker {
}
