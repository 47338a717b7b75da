/*
 * Memberless final activity whose behavior all comes from BasePlayerActivity.
 */
package app.dratelor;

import android.support.annotation.Keep;

@Keep
public final class PlayerHost extends BasePlayerActivity {

}
