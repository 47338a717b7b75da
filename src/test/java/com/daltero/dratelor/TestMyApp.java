package com.daltero.dratelor;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The app as on a device, for the tests (robolectric.properties names it): external storage is mounted (and is the
 * user's external dir) before MyApp starts, so the app's folders (MyVideoApp) lie in the test's storage, not at the
 * machine's root. As in a new process, ButterKnife's click guard is open: an earlier test may have ended before its
 * looper ran the guard's re-opening, which would drop every bound click after it.
 */
public class TestMyApp extends MyApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        super.onCreate();
    }
}
