/*
 * A concrete subclass of BaseOptions adding no members, marked @Keep.
 */
package app.dratelor;

import android.support.annotation.Keep;

@Keep
public final class DefaultOptions extends BaseOptions {

}
