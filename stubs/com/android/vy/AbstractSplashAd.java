// Stand-in for the maker's ad module splash base (com.android.vy.AbstractSplashAd): no ad service, so no ad ever
// loads; each splash reports that and the app goes on.
package com.android.vy;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;

public abstract class AbstractSplashAd {

    /** next: the ad ended; nextReserve: no ad came, try the reserve one (default: go on to the main UI); nextMainUI: go on. */
    public static abstract class SplashAdCallback {
        public abstract void next();

        public abstract void nextMainUI();

        public void nextReserve() {
            nextMainUI();
        }
    }

    protected SplashAdCallback callback;

    protected AbstractSplashAd() {
    }

    protected AbstractSplashAd(SplashAdCallback callback) {
        this.callback = callback;
    }

    /** The provider's SDK would start here; there is none. */
    public void preInit(Context context) {
    }

    public void loadMyAd() {
        LogUtils.i(getClass().getSimpleName(), "no ad");
        callback.nextReserve();
    }
}
