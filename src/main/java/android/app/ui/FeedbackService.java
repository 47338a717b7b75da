package android.app.ui;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;

/**
 * Tells the app about the developer's messages.
 */
public class FeedbackService {
    public static final String ACTION_NEWS_UPDATED = "android.app.ui.FeedbackService.NEWS_UPDATED";

    /** The conversation was loaded and read: the newest id is kept, so no news is waiting. */
    public static void notifyNewsUpdated() {
        LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcast(new Intent(ACTION_NEWS_UPDATED));
    }
}
