// Stand-in for NiceVideoPlayer (not served by any registry): activity lookup, action bar and saved play positions.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public class NiceUtil {

    private static final String POSITIONS = "nice_video_player_positions";

    /** The AppCompatActivity behind a context, or null. */
    public static AppCompatActivity scanForActivity(Context context) {
        if (context instanceof AppCompatActivity) return (AppCompatActivity) context;
        if (context instanceof ContextWrapper) return scanForActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    public static void hideActionBar(Context context) {
        AppCompatActivity activity = scanForActivity(context);
        if (activity == null) return;
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setShowHideAnimationEnabled(false);
            ab.hide();
        }
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static void showActionBar(Context context) {
        AppCompatActivity activity = scanForActivity(context);
        if (activity == null) return;
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setShowHideAnimationEnabled(false);
            ab.show();
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Keeps the position (ms) under the url in the preferences "nice_video_player_positions". */
    public static void savePlayPosition(Context context, String url, long position) {
        context.getSharedPreferences(POSITIONS, Context.MODE_PRIVATE).edit().putLong(url, position).apply();
    }
}
