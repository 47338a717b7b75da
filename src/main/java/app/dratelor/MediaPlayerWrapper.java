/*
 * Wraps one Android MediaPlayer so a file path can be played on a background thread, rewound to
 * the start and released. With the two-listener constructor the wrapper registers itself as the
 * player's callback and passes completion and error events on to the supplied listeners.
 */
package app.dratelor;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.util.Log;

public class MediaPlayerWrapper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer player;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    /**
     * No callbacks are registered on the player, so completion and error events are not passed on.
     */
    public MediaPlayerWrapper() {
        player = new MediaPlayer();
    }

    public MediaPlayerWrapper(OnCompletionListener completionListener, OnErrorListener errorListener) {
        player = new MediaPlayer();
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Each call starts a new thread, and the synchronized block makes overlapping calls run one
     * after another. Reset returns the player to idle so a new source can be set, and the blocking
     * prepare stays off the caller's thread. Failures are only logged.
     */
    public void play(final String path) {
        Thread playThread = new Thread() {
            @Override
            public void run() {
                synchronized (player) {
                try {
                    player.reset();
                    player.setDataSource(path);
                    player.prepare();
                    player.start();
                } catch(Exception e) {
                    Log.e("MyMediaPlayer", "Exception", e);
                }
                }
            }
        };
        playThread.start();
    }

    /**
     * A stopped player cannot seek until it is prepared again, so prepare runs before seekTo.
     * Playback is left at position zero and not restarted.
     */
    public void rewind() {
        if(player != null) {
            player.stop();
            try {
                player.prepare();
                player.seekTo(0);
            } catch(Exception e) {
                Log.e("MyMediaPlayer", "Exception", e);
            }
        }
    }

    /**
     * Frees the native player; the wrapper cannot play again afterwards.
     */
    public void release() {
        if(player != null) {
            player.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    /**
     * Returning true tells MediaPlayer the error was handled. Returning false makes it also call
     * the completion callback.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(errorListener != null) {
            errorListener.onError(mp, what, extra);
            return true;
        } else
            return false;
    }
}
