// Stand-in for ijkplayer 0.8.x (not served by any registry; its native engine can't be had): plays through android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

public class IjkMediaPlayer extends AbstractMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private float mSpeed = 1f;

    public IjkMediaPlayer() {
        super(new MediaPlayer());
    }

    /** The native engine's options (codecs, buffers, cache) have no MediaPlayer counterpart and are not applied. */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    /** Applied at once while playing, else at the next start (MediaPlayer would start playing on it). */
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (engine.isPlaying()) engine.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void start() {
        super.start();
        if (mSpeed != 1f) engine.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
    }
}
