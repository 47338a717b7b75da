/*
 * Single-method test of whether an object, possibly null, matches.
 */
package app.dratelor;

import android.support.annotation.Nullable;

public interface ObjectMatcher {
  boolean matches(@Nullable Object other);
}
