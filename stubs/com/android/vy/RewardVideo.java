// Stand-in for the maker's ad module reward video (com.android.vy.RewardVideo): loads nothing, never rewards.
package com.android.vy;

import android.app.Activity;

public class RewardVideo extends AbstractRewardVideo {
    public RewardVideo(Activity activity, boolean autoLoad, XmbRewardVideoADListener listener) {
        super(listener);
    }
}
