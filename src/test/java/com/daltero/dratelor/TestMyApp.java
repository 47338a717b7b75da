package com.daltero.dratelor;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as on a device, for the tests (robolectric.properties names it): external storage is mounted (and is the
 * user's external dir) before MyApp starts, so the app's folders (MyVideoApp) lie in the test's storage, not at the
 * machine's root.
 */
public class TestMyApp extends MyApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        super.onCreate();
    }
}
