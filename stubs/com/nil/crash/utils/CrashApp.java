// Stand-in for the maker's crash-catching Application (com.nil.crash.utils.CrashApp): starts utilcode and writes each
// uncaught exception to a log file before the system handles it.
package com.nil.crash.utils;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;
import com.nil.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class CrashApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try (FileWriter w = new FileWriter(getCrashLog(this), true)) {
                w.write(new Date() + " " + t.getName() + "\n" + StringUtils.getExcetionInfo(e) + "\n");
            } catch (Exception ignored) {
            }
            if (next != null) next.uncaughtException(t, e);
        });
    }

    public static File getCrashLog(Context context) {
        return new File(context.getFilesDir(), "crash.log");
    }

    /** Runs work that may touch the network off the main thread. */
    public static void networkThread(Runnable r) {
        new Thread(r, "network").start();
    }
}
