/*
 * Shows a splash ad at launch and then moves on to the app's main screen or closes. onCreate picks
 * a main ad from the enabled SDK switches, and optionally a reserve, then starts loading the main
 * one; ad callbacks come back through next, nextReserve and nextMainUI. next goes through a
 * canJump handshake with onPause and onResume, so the hand-off waits until the screen is in front.
 * Where the flow ends depends on the auto_finish and isStartAsCP extras set by start and
 * startAsCP.
 */
package com.android.vy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.android.OpenAdSDK.R;
import com.android.vy.csj.CsjSplashAd;
import com.android.vy.gdt.GdtSplashAd;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.Fs;
import com.nil.sdk.utils.Gid;
import com.nil.sdk.utils.NetworkUtils;
import com.nil.sdk.utils.StringUtils;
import com.nil.vvv.utils.AdSwitchUtils;

public class SplashUI extends BaseAppCompatActivity {

    private static final String TAG = "SplashUI";

    /**
     * Request code used by startAsCP, for the caller's onActivityResult.
     */
    public static final int START_AS_CP_REQUEST_CODE = 0x410;

    private boolean isStartAsCP;
    private boolean mIsAutoFinish = false;

    AbstractSplashAd mainSplashAd;
    AbstractSplashAd resSplashAd;

    /**
     * 初始化Splash广告(主要用来加载SDK)
     */
    public static void preInit() {
        // Uses the application context so the SDKs can be set up before any activity exists.
        Context context = Utils.getApp();

        preInitGdt(context);
    }


    public static void preInitGdt(Context context) {
        // Each SDK is prepared only when its switch is on; both, one or neither may run.
        if (AdSwitchUtils.Ads.Csj.flag) CsjSplashAd.getInstance().preInit(context);
        if (AdSwitchUtils.Ads.Qq.flag) GdtSplashAd.getInstance().preInit(context);
    }


    /**
     * 作为CP调用传入的Flag
     */
    public static void startAsCP(Activity act, boolean autoFinish) {
        Intent it = new Intent(act, SplashUI.class);
        it.putExtra("isStartAsCP", true);
        it.putExtra("auto_finish", autoFinish);
        // Started for a result and flagged, so gotoMainUI opens no next screen.
        ActivityUtils.startActivityForResult(act,it,START_AS_CP_REQUEST_CODE);
    }


    /**
     * 启动SplashUI；autoFinish为true时，广告结束后直接关闭。
     */
    public static void start(Context act, boolean autoFinish) {

        // Failures to start are logged and swallowed, so callers never see an exception.
        try {
            Intent it = new Intent(act, SplashUI.class);
            it.putExtra("auto_finish", autoFinish);
            BaseUtils.startActivity(act, it);

        } catch (Exception e) {
            LogUtils.eTag(TAG, StringUtils.getExcetionInfo(e));
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsAutoFinish = getIntent().getBooleanExtra("auto_finish", false);
        isStartAsCP = getIntent().getBooleanExtra("isStartAsCP", false);

        preInitGdt(getActivity());
        BarUtils.setStatusBarVisibility(this, false);

        if (mIsAutoFinish)
            BaseUtils.popDebugToast("回到APP，进入定时闪屏>>");

        setFullScreen();
        setContentView(R.layout.splash_ui);
        hideActionBar();

        View splashHolder = getWindow().getDecorView();

        // With the Csj switch on, Csj is the main ad, and Gdt becomes a reserve only if its switch
        // is also on; otherwise Gdt is the main ad without any check of its switch.
        if (AdSwitchUtils.Ads.Csj.flag) {
            mainSplashAd = new CsjSplashAd(this, splashHolder, new AbstractSplashAd.SplashAdCallback() {

                @Override
                public void next() {
                    gotoNext();
                }

                @Override
                public void nextReserve() {
                    // Falls back to the main UI when there is no reserve or no network.
                    if (resSplashAd!=null && NetworkUtils.isNetworkAvailable(getActivity()))
                        resSplashAd.loadMyAd();
                    else gotoMainUI();
                }

                @Override
                public void nextMainUI() {
                    gotoMainUI();
                }
            });
            if (AdSwitchUtils.Ads.Qq.flag)
            resSplashAd = new GdtSplashAd(this, splashHolder, new AbstractSplashAd.SplashAdCallback() {
                @Override
                public void next() {
                    //after gdt, go next.
                    gotoNext();
                }

                @Override
                public void nextMainUI() {
                    gotoMainUI();
                }
            });
        } else {
            mainSplashAd = new GdtSplashAd(this, splashHolder, new AbstractSplashAd.SplashAdCallback() {
                @Override
                public void next() {
                    //after gdt, go next.
                    gotoNext();
                }

                @Override
                public void nextMainUI() {
                    gotoMainUI();
                }
            });
        }
        mainSplashAd.loadMyAd();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 闪屏界面屏蔽返回键和Home键
        switch (keyCode) {
            // Back and Home are consumed, so these keys do not leave the splash screen.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 广告流程结束后，进入主界面
     */
    public void gotoMainUI() {

        // Auto-finish just closes this screen; a CP start without auto-finish leaves the screen
        // open here.
        if (mIsAutoFinish) {
            finish();
        } else {
            if (!isStartAsCP) {
                // 尝试入口Activity
                String mainActivityClassName =  Gid.getS(this, R.string.main_activity);
                // Opens the activity named in the main_activity string resource; if that is empty,
                // opens the fallback class only when it can be found.
                if (StringUtils.noNullStr(mainActivityClassName)) {
                    BaseUtils.gotoActivity(this,mainActivityClassName,0L);
                } else {
                    // 尝试使用默认入口
                    if (Fs.findMyClass("android.app.ui.TransferUI"))
                        BaseUtils.gotoActivity(this,"android.app.ui.TransferUI",0L);
                }
            }

        }
    }

    /**
     * Handshake flag: true once the screen has resumed or one next call has arrived; the hand-off
     * runs on the call that finds it already true.
     */
    private boolean canJump;

    private  void gotoNext() {
        if (canJump) {
            gotoMainUI();
        } else {
            canJump = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        canJump=false;
    }

    /**
     * If an ad ended while paused, that call set the flag, so resuming completes the hand-off.
     * Trace: pause sets false, the ad ends and sets true, resume sees true and calls gotoNext,
     * which opens the main UI. On the first resume it only sets true, so a later next proceeds at
     * once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (canJump) {
            gotoNext();
        }
        canJump = true;
    }

}
