/*
 * Sets up the application at start-up. It stores a static context and configures logging under the
 * "VEdit" tag. It also initialises the LanSo library, creates the video directories and installs a
 * StrictMode VM policy. Finally it starts the ad event helper and registers an activity monitor
 * that can open the splash screen.
 */
package com.daltero.dratelor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import com.android.video.local.MyVideoApp;
import com.android.vy.JlspBusUtil;
import com.android.vy.SplashUI;
import com.blankj.utilcode.util.LogUtils;
import com.lansosdk.LansongInit;
import com.nil.crash.utils.ActivityMonitor;
import com.nil.crash.utils.CrashApp;
import com.nil.sdk.utils.AppUtils;

public class MyApp extends CrashApp {

    /**
     * Set once in onCreate and readable from anywhere in the process.
     */
    public static Context appContext;
    public static String version = "V";
    private JlspBusUtil busUtil;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        initLogger();
        LansongInit.initLanSo();
        MyVideoApp.createDirectories();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        busUtil = new JlspBusUtil();
        busUtil.onAppStart();
        ActivityMonitor.getInstance(this).addActivityMonitor(new ActivityMonitor.DefActivityMonitor(){
            @Override
            public void bootSplash(Application application, Activity activity) {
                // The splash is started from the activity that the monitor reports.
                SplashUI.start(activity,true);
            }
        });
        // The ad SDK is pre-initialised only once the user has agreed to the privacy policy;
        // otherwise that step is skipped at this launch.
        if(AppUtils.hasAgreePrivacyPolicy()){
            SplashUI.preInitGdt(this);
        }
    }
    private void initLogger() {
        LogUtils.Config config = LogUtils.getConfig();
        config.setLogSwitch(true);
        config.setConsoleSwitch(true);
        config.setGlobalTag("VEdit");
    }
}
