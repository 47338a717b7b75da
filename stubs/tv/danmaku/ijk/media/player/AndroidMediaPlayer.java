// Stand-in for ijkplayer 0.8.x (not served by any registry): the player over android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

public class AndroidMediaPlayer extends AbstractMediaPlayer {

    // The platform player; callers reach it by reflection to set playback parameters.
    private final MediaPlayer mInternalMediaPlayer;

    public AndroidMediaPlayer() {
        this(new MediaPlayer());
    }

    private AndroidMediaPlayer(MediaPlayer player) {
        super(player);
        mInternalMediaPlayer = player;
    }
}
