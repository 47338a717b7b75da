/*
 * Empty BaseActivity2 subclass that @Keep protects from code shrinking.
 */
package app.dratelor;

import android.support.annotation.Keep;

@Keep
public final class WeiXinPayActivity extends BaseActivity2 {
}
