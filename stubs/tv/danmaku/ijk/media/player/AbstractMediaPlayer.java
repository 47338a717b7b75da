// Stand-in for ijkplayer 0.8.x (not served by any registry; its native engine can't be had): hands every call on to an android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractMediaPlayer implements IMediaPlayer {

    final MediaPlayer engine;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    /**
     * Only prepared, completion, error and info events are passed on; ijkplayer also reports
     * buffering progress, seek completion and video size changes, which this stub never delivers.
     */
    AbstractMediaPlayer(MediaPlayer engine) {
        this.engine = engine;
        engine.setOnPreparedListener(mp -> {
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(this);
        });
        engine.setOnCompletionListener(mp -> {
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(this);
        });
        engine.setOnErrorListener((mp, what, extra) -> mOnErrorListener != null && mOnErrorListener.onError(this, what, extra));
        // The what and extra values are MediaPlayer's codes, so codes that only ijkplayer's own
        // engine sends never arrive.
        engine.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(this, what, extra));
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        engine.setDataSource(context, uri, headers);
    }

    @Override
    public void setSurface(Surface surface) {
        engine.setSurface(surface);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        engine.setAudioStreamType(streamType);
    }

    @Override
    public void prepareAsync() {
        engine.prepareAsync();
    }

    @Override
    public void start() {
        engine.start();
    }

    @Override
    public void pause() {
        engine.pause();
    }

    @Override
    public void seekTo(long msec) {
        engine.seekTo((int) msec);
    }

    @Override
    public void reset() {
        engine.reset();
    }

    @Override
    public void release() {
        engine.release();
    }

    @Override
    public long getCurrentPosition() {
        return engine.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return engine.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return engine.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return engine.getVideoHeight();
    }

    /** Not in IMediaPlayer: MyNiceVideoPlayer looks it up by name. */
    public int getAudioSessionId() {
        return engine.getAudioSessionId();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
