/*
 * Declares an empty final subclass of BaseLayoutParent, marked @Keep so code shrinking retains it.
 */
package app.dratelor;

import android.support.annotation.Keep;

@Keep
public final class BaseLayout extends BaseLayoutParent {
}
