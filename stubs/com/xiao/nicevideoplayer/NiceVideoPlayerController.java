// Stand-in for NiceVideoPlayer (not served by any registry): the controller view the player shows over the video and tells of its state.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class NiceVideoPlayerController extends FrameLayout {

    public NiceVideoPlayerController(Context context) {
        super(context);
    }

    public abstract void setNiceVideoPlayer(INiceVideoPlayer niceVideoPlayer);

    /** Called with NiceVideoPlayer.STATE_* on every state change. */
    protected abstract void onPlayStateChanged(int playState);

    /** Called with NiceVideoPlayer.MODE_NORMAL or MODE_FULL_SCREEN. */
    protected abstract void onPlayModeChanged(int playMode);

    /** Called when the controller is set on a player and when the player is released. */
    protected abstract void reset();

    protected abstract void startUpdateProgressTimer();

    protected abstract void cancelUpdateProgressTimer();
}
