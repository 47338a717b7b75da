// Stand-in for the maker's GDT (Tencent) splash ad (com.android.vy.gdt.GdtSplashAd): loads no ad.
package com.android.vy.gdt;

import android.app.Activity;
import android.view.View;

import com.android.vy.AbstractSplashAd;

public class GdtSplashAd extends AbstractSplashAd {
    private static final GdtSplashAd INSTANCE = new GdtSplashAd();

    private GdtSplashAd() {
    }

    public GdtSplashAd(Activity activity, View container, SplashAdCallback callback) {
        super(callback);
    }

    public static GdtSplashAd getInstance() {
        return INSTANCE;
    }
}
