/*
 * Holds a subtitle view, a handler and its pending hide task. clearSubtitle cancels any pending
 * hide task and blanks the view's text. release does the same, then drops those references, after
 * which clearSubtitle does nothing.
 */
package app.dratelor;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.android.video.subtitle.SubtitleView;

import java.lang.ref.WeakReference;

public class SubtitleController {
    private SubtitleView subtitleView;
    private boolean visible = false;
    private View anchorView;
    private Handler handler;
    private Runnable hideTask;
    private Object token;
    private long lastShownTime = 0;
    private WeakReference<android.content.Context> contextRef;

    public SubtitleController(Context context) {
        // Held weakly so that this controller does not keep the context reachable.
        contextRef = new WeakReference<>(context);
    }

    public void clearSubtitle() {
        if (handler != null && hideTask != null) {
            handler.removeCallbacks(hideTask);
        }
        if (subtitleView != null) {
            subtitleView.setSubtitleText(null);
        }
    }

    public void release() {
        clearSubtitle();
        handler = null;
        hideTask = null;
        subtitleView = null;
        anchorView = null;
        token = null;
    }
}
