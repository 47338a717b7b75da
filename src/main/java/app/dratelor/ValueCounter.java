/*
 * Holds a private map from string keys to integer counts; use is restricted to the library group.
 */
package app.dratelor;

import android.support.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ValueCounter {
    private Map<String, Integer> counts = new HashMap<>();
}
