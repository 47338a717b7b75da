/*
 * Handles picture-in-picture control broadcasts by forwarding the control code to the current
 * VideoPlayActivity instance.
 */
package com.android.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PipActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other actions are ignored, as is any broadcast when no activity instance
        // exists.
        if (!"com.android.video.PIP_ACTION".equals(intent.getAction())) return;
        int controlType = intent.getIntExtra("control_type", 0);
        VideoPlayActivity activity = VideoPlayActivity.getInstance();
        if (activity == null) return;
        // The codes of PipHelper's buttons: 1 previous, 2 play/pause, 3 next.
        switch (controlType) {
            // Code 1 calls onPlayError and code 3 calls onPlayComplete. Any other code, including
            // the default 0, does nothing.
            case 1:
                activity.onPlayError();
                break;
            case 2:
                activity.togglePlayFromUi();
                break;
            case 3:
                activity.onPlayComplete();
                break;
        }
    }
}
