/*
 * Package-private subtype of java.lang.reflect.Type, kept by @Keep.
 */
package app.dratelor;

import android.support.annotation.Keep;

import java.lang.reflect.Type;

@Keep
interface TypeAlias extends Type {
}
