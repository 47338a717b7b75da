// Stand-in for the maker's foreground watcher (com.nil.crash.utils.ActivityMonitor): tells its monitors when the app
// comes back to the foreground.
package com.nil.crash.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static ActivityMonitor instance;
    private final Application app;
    private final List<DefActivityMonitor> monitors = new CopyOnWriteArrayList<>();
    private int started;
    private boolean wentBackground;

    /** What a monitor hears; bootSplash: the app came back to the foreground with this screen. */
    public static class DefActivityMonitor {
        public void bootSplash(Application application, Activity activity) {
        }
    }

    private ActivityMonitor(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    public static synchronized ActivityMonitor getInstance(Application app) {
        if (instance == null || instance.app != app) instance = new ActivityMonitor(app);
        return instance;
    }

    public void addActivityMonitor(DefActivityMonitor monitor) {
        monitors.add(monitor);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0 && wentBackground) {
            wentBackground = false;
            for (DefActivityMonitor m : monitors) m.bootSplash(app, activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--started == 0 && !activity.isChangingConfigurations()) wentBackground = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
