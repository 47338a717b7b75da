// Stand-in for the maker's CSJ (Pangle) splash ad (com.android.vy.csj.CsjSplashAd): loads no ad.
package com.android.vy.csj;

import android.app.Activity;
import android.view.View;

import com.android.vy.AbstractSplashAd;

public class CsjSplashAd extends AbstractSplashAd {
    private static final CsjSplashAd INSTANCE = new CsjSplashAd();

    private CsjSplashAd() {
    }

    public CsjSplashAd(Activity activity, View container, SplashAdCallback callback) {
        super(callback);
    }

    public static CsjSplashAd getInstance() {
        return INSTANCE;
    }
}
