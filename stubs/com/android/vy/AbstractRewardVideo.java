// Stand-in for the maker's ad module reward-video base (com.android.vy.AbstractRewardVideo): no ad service; never ready.
package com.android.vy;

import java.util.Map;

public abstract class AbstractRewardVideo {

    /** What a reward video tells; every part is optional. */
    public interface XmbRewardVideoADListener {
        default void onReward(Map<String, Object> info) {
        }

        default void onNotReady() {
        }

        default void onPoppingError() {
        }

        default void onADClose() {
        }
    }

    protected final XmbRewardVideoADListener listener;

    protected AbstractRewardVideo(XmbRewardVideoADListener listener) {
        this.listener = listener;
    }

    /** No ad is ever loaded, so showing one only reports that none is ready; nothing rewards. */
    public void showAd() {
        if (listener != null) listener.onNotReady();
    }
}
