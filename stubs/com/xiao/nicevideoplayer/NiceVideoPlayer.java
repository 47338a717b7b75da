// Stand-in for NiceVideoPlayer (not served by any registry): a video view that plays a URL through the ijkplayer stand-in and tells its controller each state.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * setUp(url) then start(): the player opens at once and goes PREPARING, PREPARED, PLAYING; the
 * video surface is attached whenever the TextureView gets one. start() on a paused, completed or
 * failed player resumes or replays it.
 */
public class NiceVideoPlayer extends FrameLayout implements INiceVideoPlayer, TextureView.SurfaceTextureListener {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_BUFFERING_PLAYING = 5;
    public static final int STATE_BUFFERING_PAUSED = 6;
    public static final int STATE_COMPLETED = 7;

    public static final int MODE_NORMAL = 10;
    public static final int MODE_FULL_SCREEN = 11;

    public static final int TYPE_IJK = 111;
    public static final int TYPE_NATIVE = 222;

    private static final String TAG = "NiceVideoPlayer";

    // Subclasses read and write these by reflection under these names.
    private int mPlayerType = TYPE_IJK;
    private int mCurrentState = STATE_IDLE;
    private IMediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    private int mCurrentMode = MODE_NORMAL;
    private final Context mContext;
    private final FrameLayout mContainer;
    private NiceVideoPlayerController mController;
    private AudioManager mAudioManager;
    private String mUrl;
    private Map<String, String> mHeaders;
    private long mSkipToPosition;
    private boolean mPausePending;

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mContainer = new FrameLayout(context);
        mContainer.setBackgroundColor(0xFF000000);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    public void setController(NiceVideoPlayerController controller) {
        mContainer.removeView(mController);
        mController = controller;
        mController.reset();
        mController.setNiceVideoPlayer(this);
        mContainer.addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** TYPE_IJK or TYPE_NATIVE; takes effect when the next player is created. */
    public void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    public void setSpeed(float speed) {
        if (mMediaPlayer instanceof IjkMediaPlayer) ((IjkMediaPlayer) mMediaPlayer).setSpeed(speed);
    }

    @Override
    public void start() {
        // Here start() on a player that is not idle calls restart(). The NiceVideoPlayer library
        // instead only logs a message and does nothing in that case.
        if (mCurrentState != STATE_IDLE) {
            restart();
            return;
        }
        NiceVideoPlayerManager.instance().setCurrentNiceVideoPlayer(this);
        if (mMediaPlayer == null) {
            mMediaPlayer = mPlayerType == TYPE_NATIVE ? new AndroidMediaPlayer() : new IjkMediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        if (mTextureView == null) {
            mTextureView = new TextureView(mContext);
            mTextureView.setSurfaceTextureListener(this);
        }
        mContainer.removeView(mTextureView);
        mContainer.addView(mTextureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This stub opens the engine at once and never requests audio focus. The library first
        // asks for audio focus, then opens the engine only when the TextureView's surface becomes
        // available.
        openMediaPlayer();
    }

    /** Starts and then seeks to position (ms) once prepared. */
    public void start(long position) {
        mSkipToPosition = position;
        start();
    }

    private void openMediaPlayer() {
        mContainer.setKeepScreenOn(true);
        mMediaPlayer.setOnPreparedListener(mp -> {
            setState(STATE_PREPARED);
            if (!mPausePending) mp.start();
            if (mSkipToPosition != 0) mp.seekTo(mSkipToPosition);
            mSkipToPosition = 0;
            setState(mPausePending ? STATE_PAUSED : STATE_PLAYING);
            mPausePending = false;
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            mContainer.setKeepScreenOn(false);
            setState(STATE_COMPLETED);
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // -38 reports a call made in the wrong state, not a failed playback.
            if (what != -38 && extra != -38) setState(STATE_ERROR);
            return true;
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(mCurrentState == STATE_PAUSED || mCurrentState == STATE_BUFFERING_PAUSED
                        ? STATE_BUFFERING_PAUSED : STATE_BUFFERING_PLAYING);
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                if (mCurrentState == STATE_BUFFERING_PLAYING) setState(STATE_PLAYING);
                if (mCurrentState == STATE_BUFFERING_PAUSED) setState(STATE_PAUSED);
            }
            return true;
        });
        try {
            mMediaPlayer.setDataSource(mContext.getApplicationContext(), Uri.parse(mUrl), mHeaders);
            if (mSurface != null) mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open " + mUrl, e);
            setState(STATE_ERROR);
        }
    }

    private void setState(int state) {
        mCurrentState = state;
        if (mController != null) mController.onPlayStateChanged(state);
    }

    @Override
    public void restart() {
        mPausePending = false;
        if (mCurrentState == STATE_PAUSED) {
            mMediaPlayer.start();
            setState(STATE_PLAYING);
        } else if (mCurrentState == STATE_BUFFERING_PAUSED) {
            mMediaPlayer.start();
            setState(STATE_BUFFERING_PLAYING);
        } else if (mCurrentState == STATE_COMPLETED || mCurrentState == STATE_ERROR) {
            mMediaPlayer.reset();
            openMediaPlayer();
        }
    }

    /** While preparing, the player stops once prepared instead of playing. */
    @Override
    public void pause() {
        // This stub remembers a pause made while preparing, so playback stops once the player is
        // prepared. The library's pause() ignores that state and acts only on PLAYING and
        // BUFFERING_PLAYING.
        if (mCurrentState == STATE_PREPARING) {
            mPausePending = true;
        } else if (mCurrentState == STATE_PLAYING) {
            mMediaPlayer.pause();
            setState(STATE_PAUSED);
        } else if (mCurrentState == STATE_BUFFERING_PLAYING) {
            mMediaPlayer.pause();
            setState(STATE_BUFFERING_PAUSED);
        }
    }

    /** While preparing, the seek waits until the player is prepared. */
    @Override
    public void seekTo(long pos) {
        if (mCurrentState == STATE_PREPARING) mSkipToPosition = pos;
        else if (hasMedia()) mMediaPlayer.seekTo(pos);
    }

    private boolean hasMedia() {
        return mMediaPlayer != null && mCurrentState != STATE_IDLE && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_PREPARING;
    }

    @Override
    public long getDuration() {
        return hasMedia() ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return hasMedia() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    private AudioManager audioManager() {
        if (mAudioManager == null) mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager;
    }

    @Override
    public void setVolume(int volume) {
        audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    public int getVolume() {
        return audioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getMaxVolume() {
        return audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override public boolean isIdle() { return mCurrentState == STATE_IDLE; }
    @Override public boolean isPreparing() { return mCurrentState == STATE_PREPARING; }
    @Override public boolean isPrepared() { return mCurrentState == STATE_PREPARED; }
    @Override public boolean isBufferingPlaying() { return mCurrentState == STATE_BUFFERING_PLAYING; }
    @Override public boolean isBufferingPaused() { return mCurrentState == STATE_BUFFERING_PAUSED; }
    @Override public boolean isPlaying() { return mCurrentState == STATE_PLAYING; }
    @Override public boolean isPaused() { return mCurrentState == STATE_PAUSED; }
    @Override public boolean isError() { return mCurrentState == STATE_ERROR; }
    @Override public boolean isCompleted() { return mCurrentState == STATE_COMPLETED; }
    @Override public boolean isFullScreen() { return mCurrentMode == MODE_FULL_SCREEN; }

    /** Moves the video into the activity's content view, in landscape without action bar. */
    @Override
    public void enterFullScreen() {
        AppCompatActivity activity = NiceUtil.scanForActivity(mContext);
        if (mCurrentMode == MODE_FULL_SCREEN || activity == null) return;
        NiceUtil.hideActionBar(mContext);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        removeView(mContainer);
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCurrentMode = MODE_FULL_SCREEN;
        if (mController != null) mController.onPlayModeChanged(mCurrentMode);
    }

    /** Puts the video back in this view, in portrait with the action bar; false when it was not full screen. */
    @Override
    public boolean exitFullScreen() {
        AppCompatActivity activity = NiceUtil.scanForActivity(mContext);
        if (mCurrentMode != MODE_FULL_SCREEN || activity == null) return false;
        NiceUtil.showActionBar(mContext);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(mContainer);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCurrentMode = MODE_NORMAL;
        if (mController != null) mController.onPlayModeChanged(mCurrentMode);
        return true;
    }

    /** Frees the engine and the surface; the player is IDLE again. */
    public void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mContainer.removeView(mTextureView);
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mPausePending = false;
        mCurrentState = STATE_IDLE;
    }

    /** Saves the play position (0 once completed), leaves full screen and releases the player. */
    @Override
    public void release() {
        if (isPlaying() || isPaused() || isBufferingPlaying() || isBufferingPaused()) {
            NiceUtil.savePlayPosition(mContext, mUrl, getCurrentPosition());
        } else if (isCompleted()) {
            NiceUtil.savePlayPosition(mContext, mUrl, 0);
        }
        exitFullScreen();
        releasePlayer();
        if (mController != null) mController.reset();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mSurfaceTexture == null) {
            mSurfaceTexture = surfaceTexture;
            mSurface = new Surface(surfaceTexture);
            if (mMediaPlayer != null) mMediaPlayer.setSurface(mSurface);
        } else {
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /** The texture is kept for the next attach, unless the player already let it go. */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
