/*
 * Extends the video player view so it can switch between the IJK engine and the native MediaPlayer
 * engine, configure the IJK engine before playback starts, and fall back to the native engine when
 * preparation stalls. Most of the work reads or writes private fields of the parent view through
 * reflection: mMediaPlayer, mCurrentState, mPlayerType, mSurfaceTexture, mSurface and
 * mTextureView. Each start() forces the native type once fallback is flagged, pre-creates or
 * configures the engine, calls the parent, and then arms a 15-second prepare timer. Outside code
 * must call markPrepared() when preparation finishes, or the timer fires. Call loadCacheSettings()
 * before start() so the cache values reach a newly created IJK engine.
 */
package com.android.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;

import com.xiao.nicevideoplayer.NiceUtil;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.io.File;
import java.util.Map;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Every reflective access names NiceVideoPlayer.class directly, so it only finds fields declared
 * on that class and not on its ancestors. The one exception is getInternalMediaPlayerFallback,
 * which also walks the superclasses.
 */
public class MyNiceVideoPlayer extends NiceVideoPlayer {

    /**
     * This context is used to hide the action bar, to find the Activity for orientation, to save
     * the play position and to locate the cache directory.
     */
    private Context mContext;
    private String mPlayUrl;
    /**
     * The last requested speed. setSpeed stores it even when no engine exists yet, and
     * getPendingSpeed returns it.
     */
    private float mSpeed = 1.0f;
    /**
     * Only fallbackToMediaPlayer sets this, and it sets it to true; nothing in this class clears
     * it. Once it is set, every later start() forces TYPE_NATIVE.
     */
    private boolean mUseNativeFallback = false;
    /**
     * fallbackToMediaPlayer increments this and resetErrorCount (through markPrepared) sets it
     * back to zero. start() reads it against MAX_CONSECUTIVE_ERRORS.
     */
    private int mConsecutiveErrors = 0;
    /**
     * Guards against re-entry, because fallbackToMediaPlayer calls start(), which can arm a timer
     * that leads back into fallback.
     */
    private boolean mIsFallingBack = false;
    private static final int MAX_CONSECUTIVE_ERRORS = 3;
    /**
     * The pending timeout runnable, or null when none is posted. cancelPrepareTimeout uses this
     * reference to remove it from the handler.
     */
    private Runnable mPrepareTimeoutTask;
    /**
     * Cleared each time the timer is armed and set by markPrepared. A runnable that fires after
     * that point returns without doing anything.
     */
    private boolean mPrepared = false;
    private static final int PREPARE_TIMEOUT_MS = 15000;
    /**
     * Bound to the main looper, so the timeout always runs on the UI thread whatever thread called
     * start().
     */
    private final Handler mMainHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * These defaults match the ones loadCacheSettings restores when reading the settings fails.
     */
    private boolean mCacheEnabled = true;
    private int mCacheMaxSizeMb = 300;
    // 记住已配置过播放器，避免重复配置
    private IjkMediaPlayer mConfiguredPlayer = null;

    public MyNiceVideoPlayer(Context context) {
        this(context, null);
    }

    /**
     * Keeps the context for the helper calls below, since the parent's copy is not reachable from
     * here.
     */
    public MyNiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * The action bar is hidden after the parent has finished leaving full screen, and the parent's
     * result is returned unchanged.
     */
    @Override
    public boolean exitFullScreen() {
        boolean result = super.exitFullScreen();
        NiceUtil.hideActionBar(mContext);
        return result;
    }

    /**
     * The parent enters full screen first, then the Activity is locked to landscape in either
     * direction, following the sensor.
     */
    @Override
    public void enterFullScreen() {
        super.enterFullScreen();
        NiceUtil.scanForActivity(mContext)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * 加载播放器缓存设置，读取失败时使用默认值
     */
    public void loadCacheSettings(Context context) {
        // Any exception, including one thrown while constructing PlayerSettings, resets both
        // values to enabled and 300 MB. Values read here only affect engines configured later in
        // start().
        try {
            PlayerSettings settings = new PlayerSettings(context);
            mCacheEnabled = settings.isCacheEnabled();
            mCacheMaxSizeMb = settings.getCacheMaxSizeMb();
        } catch (Exception e) {
            mCacheEnabled = true;
            mCacheMaxSizeMb = 300;
        }
    }

    /**
     * The check is a plain prefix match, so "https" also passes through unchanged. Every other
     * string, including an existing URI of another scheme, is treated as a file path.
     */
    @Override
    public void setUp(String url, Map<String, String> headers) {
        // 本地路径中的 '#' 等字符在 URI 中有特殊含义（如 fragment 分隔符），
        // 这里先把本地路径转换成编码后的 file:// URI。
        // 网络 URL（http/rtmp/rtsp）不做编码，保持原样。
        String originalUrl = url;
        if (url != null && !url.startsWith("http")
                && !url.startsWith("rtmp") && !url.startsWith("rtsp")) {
            try {
                // Uri.fromFile() 会对路径做编码（'#'→'%23' 等）
                url = Uri.fromFile(new File(url)).toString();
                android.util.Log.i("MyNiceVideoPlayer", "★ setUp: encoded local path '" + originalUrl + "' -> '" + url + "'");
            } catch (Exception e) {
                // 万一编码失败，手动替换 '#' 兜底
                url = url.replace("#", "%23");
                android.util.Log.w("MyNiceVideoPlayer", "★ setUp: Uri.fromFile failed, manual encode: '" + originalUrl + "' -> '" + url + "'", e);
            }
        }
        // mPlayUrl keeps the encoded form, so savePosition keys the stored position by the encoded
        // string, not by the caller's original path.
        super.setUp(url, headers);
        mPlayUrl = url;
    }

    /**
     * Saves position 0 for the current URL. This clears whatever position was stored under that
     * key.
     */
    public void savePosition() {
        NiceUtil.savePlayPosition(mContext, mPlayUrl, 0);
    }

    /**
     * The speed is stored before the null check, so a call made before the engine exists is kept
     * in mSpeed without being applied.
     */
    @Override
    public void setSpeed(float speed) {
        mSpeed = speed;
        IMediaPlayer player = getInternalMediaPlayer();
        if (player == null) {
            android.util.Log.w("MyNiceVideoPlayer", "setSpeed: mMediaPlayer is null");
            return;
        }

        // On the IJK engine the speed is passed straight through, and soundtouch is set again so
        // pitch stays unchanged at the new rate.
        if (player instanceof IjkMediaPlayer) {
            // IJK 模式：直接调用 IjkMediaPlayer.setSpeed
            ((IjkMediaPlayer) player).setSpeed(mSpeed);
            android.util.Log.d("MyNiceVideoPlayer", "setSpeed via IjkMediaPlayer: " + mSpeed);
            // 重新设置 soundtouch 选项
            try {
                ((IjkMediaPlayer) player).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            } catch (Exception e) {
                android.util.Log.w("MyNiceVideoPlayer", "setSpeed: failed to re-apply soundtouch option", e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (player instanceof AndroidMediaPlayer) {
                AndroidMediaPlayer amp = (AndroidMediaPlayer) player;
                MediaPlayer mediaPlayer = findNativeMediaPlayer(amp);
                if (mediaPlayer != null) {
                    // 未在播放时临时启动，设置完成后再暂停
                    boolean wasPlaying = false;
                    try {
                        if (!isPlaying()) {
                            mediaPlayer.start();
                            wasPlaying = true;
                        }
                    } catch (IllegalStateException ignored) {
                    }
                    try {
                        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed).setPitch(1.0f));
                        android.util.Log.d("MyNiceVideoPlayer", "setSpeed via PlaybackParams: " + mSpeed);
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        android.util.Log.e("MyNiceVideoPlayer", "setPlaybackParams failed: " + e.getMessage());
                        if (wasPlaying) {
                            try {
                                mediaPlayer.pause();
                            } catch (IllegalStateException ignored) {
                            }
                        }
                        // The early return skips the second pause, because the player has already
                        // been paused in this branch.
                        return;
                    }
                    if (wasPlaying) {
                        try {
                            mediaPlayer.pause();
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过反射获取实际的播放器实例（IjkMediaPlayer/AndroidMediaPlayer）
     */
    public IMediaPlayer getInternalMediaPlayer() {
        // Reads the parent's private engine field directly. If the field is missing or unreadable,
        // it falls back to scanning the fields by type.
        try {
            java.lang.reflect.Field field = NiceVideoPlayer.class.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            return (IMediaPlayer) field.get(this);
        } catch (Exception e) {
            android.util.Log.e("MyNiceVideoPlayer", "Failed to get mMediaPlayer via reflection", e);
            return getInternalMediaPlayerFallback();
        }
    }

    /**
     * 获取当前播放器的 AudioSessionId
     */
    public int getAudioSessionId() {
        // Returns 0 when no engine exists or the id cannot be found. Callers cannot tell that case
        // apart from a real session id of 0.
        IMediaPlayer mp;
        try {
            mp = getInternalMediaPlayer();
            if (mp == null) return 0;

            // 优先调用 getAudioSessionId()，找不到时读取内部 mMediaPlayer 字段
            try {
                // Looked up by name on the runtime class, because IMediaPlayer is not relied on to
                // expose this method. If the call returns something that is not an Integer, the
                // code moves on to the field read below.
                java.lang.reflect.Method m = mp.getClass().getMethod("getAudioSessionId");
                Object result = m.invoke(mp);
                if (result instanceof Integer) return (Integer) result;
            } catch (NoSuchMethodException ignored) {
                // 继续走反射查找内部字段
            }
        } catch (Exception e) {
            // Any failure other than a missing method, such as an exception thrown by the invoked
            // method, ends the lookup here with 0.
            android.util.Log.w("MyNiceVideoPlayer", "Failed to get audio session id", e);
            return 0;
        }

        // Reached only when the method was missing or returned a non-Integer. It looks for a
        // wrapped MediaPlayer in a field named mMediaPlayer on the engine's own class.
        try {
            java.lang.reflect.Field field = mp.getClass().getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            Object internal = field.get(mp);
            if (internal instanceof android.media.MediaPlayer) {
                return ((android.media.MediaPlayer) internal).getAudioSessionId();
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Walks from NiceVideoPlayer up through its superclasses and returns the first field whose
     * type is an IMediaPlayer and whose value is non-null. Fields declared on this subclass are
     * not checked.
     */
    private IMediaPlayer getInternalMediaPlayerFallback() {
        Class<?> clazz = NiceVideoPlayer.class;
        while (clazz != null) {
            for (java.lang.reflect.Field field : clazz.getDeclaredFields()) {
                if (IMediaPlayer.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(this);
                        if (value instanceof IMediaPlayer) {
                            return (IMediaPlayer) value;
                        }
                    } catch (Exception e) {
                        android.util.Log.w("MyNiceVideoPlayer", "Fallback: failed to access field " + field.getName(), e);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Tries three likely field names in order, then any field of MediaPlayer type, and returns the
     * first non-null MediaPlayer it finds. The search covers only fields declared directly on
     * AndroidMediaPlayer.
     */
    private MediaPlayer findNativeMediaPlayer(AndroidMediaPlayer amp) {
        // 尝试通过常见字段名查找
        String[] fieldNames = {"mMediaPlayer", "mInternalMediaPlayer", "mPlayer"};
        for (String name : fieldNames) {
            try {
                java.lang.reflect.Field field = AndroidMediaPlayer.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(amp);
                if (value instanceof MediaPlayer) {
                    return (MediaPlayer) value;
                }
            } catch (NoSuchFieldException ignored) {
            } catch (Exception e) {
                android.util.Log.w("MyNiceVideoPlayer", "Error accessing field " + name, e);
            }
        }
        // 遍历所有声明的字段
        for (java.lang.reflect.Field field : AndroidMediaPlayer.class.getDeclaredFields()) {
            if (MediaPlayer.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(amp);
                    if (value instanceof MediaPlayer) {
                        return (MediaPlayer) value;
                    }
                } catch (Exception e) {
                    android.util.Log.w("MyNiceVideoPlayer", "Error accessing field " + field.getName(), e);
                }
            }
        }
        android.util.Log.e("MyNiceVideoPlayer", "Could not find native MediaPlayer in AndroidMediaPlayer");
        return null;
    }

    @Override
    public void start() {
        android.util.Log.i("MyNiceVideoPlayer", "★ start() called, thread=" + Thread.currentThread().getName());
        // For example, after three failed fallbacks with no successful preparation between them,
        // mConsecutiveErrors reaches 3 and the native type is forced even if the flag were clear.
        if (mUseNativeFallback || mConsecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
            setPlayerType(NiceVideoPlayer.TYPE_NATIVE);
            android.util.Log.i("MyNiceVideoPlayer", "start: using TYPE_NATIVE (fallback=" + mUseNativeFallback + ", consecutiveErrors=" + mConsecutiveErrors + ")");
        }
        // 在调用 super.start() 之前预创建播放器并应用配置，使选项在 prepareAsync 之前生效
        try {
            // If any reflective step here throws, the exception is logged and super.start() still
            // runs. A partly applied setup, such as options set but the field not written, is left
            // as it is.
            java.lang.reflect.Field field = NiceVideoPlayer.class.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            IMediaPlayer preMp = (IMediaPlayer) field.get(this);
            if (preMp == null) {
                AbstractMediaPlayer newMp;
                // getPlayerType falls back to TYPE_IJK if the field cannot be read, so a
                // reflection failure leads to pre-creating an IJK engine.
                if (getPlayerType() == NiceVideoPlayer.TYPE_IJK) {
                    IjkMediaPlayer ijk = new IjkMediaPlayer();
                    applyHdOptions(ijk);
                    applyCacheOptions(ijk);
                    newMp = ijk;
                    android.util.Log.i("MyNiceVideoPlayer", "★ pre-created IjkMediaPlayer with HD config + cache config");
                } else {
                    newMp = new AndroidMediaPlayer();
                    android.util.Log.i("MyNiceVideoPlayer", "★ pre-created AndroidMediaPlayer");
                }
                // 设置音频流类型为 STREAM_MUSIC
                try {
                    newMp.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                } catch (Exception e) {
                    android.util.Log.w("MyNiceVideoPlayer", "setAudioStreamType failed", e);
                }
                // The pre-configured engine is written into the parent's field before
                // super.start() is called.
                field.set(this, newMp);
            } else {
                // 已有 mMediaPlayer 时也尝试应用配置
                android.util.Log.i("MyNiceVideoPlayer", "★ mMediaPlayer already exists (" + preMp.getClass().getSimpleName() + "), applying config");
                // For a reused IJK engine, applyHdOptions skips the instance it has already
                // configured, but the cache options are applied again on every start().
                if (preMp instanceof IjkMediaPlayer) {
                    applyHdOptions((IjkMediaPlayer) preMp);
                    applyCacheOptions((IjkMediaPlayer) preMp);
                }
            }
        } catch (Exception e) {
            android.util.Log.w("MyNiceVideoPlayer", "★ failed to pre-create player, will fall back to AAR default", e);
        }
        android.util.Log.i("MyNiceVideoPlayer", "★ calling super.start()");
        super.start();
        android.util.Log.i("MyNiceVideoPlayer", "★ super.start() returned");
        // 诊断：检查 start() 后 TextureView / SurfaceTexture / MediaPlayer 状态
        try {
            // These reads only feed the log line below. Any reflection failure is caught, so
            // playback is not affected.
            java.lang.reflect.Field stateField = NiceVideoPlayer.class.getDeclaredField("mCurrentState");
            stateField.setAccessible(true);
            int state = stateField.getInt(this);

            java.lang.reflect.Field textureField = NiceVideoPlayer.class.getDeclaredField("mTextureView");
            textureField.setAccessible(true);
            Object tv = textureField.get(this);

            java.lang.reflect.Field stField = NiceVideoPlayer.class.getDeclaredField("mSurfaceTexture");
            stField.setAccessible(true);
            Object st = stField.get(this);

            java.lang.reflect.Field mpField = NiceVideoPlayer.class.getDeclaredField("mMediaPlayer");
            mpField.setAccessible(true);
            Object mp = mpField.get(this);

            android.util.Log.i("MyNiceVideoPlayer", "★ after super.start(): state=" + state
                    + ", textureView=" + (tv != null ? tv.getClass().getSimpleName() + "@" + tv.hashCode() : "null")
                    + ", surfaceTexture=" + (st != null ? st.hashCode() : "null")
                    + ", mediaPlayer=" + (mp != null ? mp.getClass().getSimpleName() + "@" + mp.hashCode() : "null"));
        } catch (Exception e) {
            android.util.Log.w("MyNiceVideoPlayer", "★ diagnostic log failed", e);
        }
        // Armed after every start(), including the nested start() made from fallbackToMediaPlayer.
        // That nested call replaces the current timer.
        startPrepareTimeout();
    }

    @Override
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surfaceTexture, int width, int height) {
        // Both the new surface and the field's current value are logged before the parent handles
        // the callback, so the two can be compared.
        android.util.Log.i("MyNiceVideoPlayer", "★ onSurfaceTextureAvailable: st=" + surfaceTexture.hashCode()
                + ", size=" + width + "x" + height + ", thread=" + Thread.currentThread().getName());
        // 诊断：检查 mSurfaceTexture 当前值
        try {
            java.lang.reflect.Field stField = NiceVideoPlayer.class.getDeclaredField("mSurfaceTexture");
            stField.setAccessible(true);
            Object st = stField.get(this);
            android.util.Log.i("MyNiceVideoPlayer", "★ onSurfaceTextureAvailable: existing mSurfaceTexture=" + (st != null ? st.hashCode() : "null"));
        } catch (Exception e) {
            android.util.Log.w("MyNiceVideoPlayer", "★ failed to check mSurfaceTexture", e);
        }
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        android.util.Log.i("MyNiceVideoPlayer", "★ onSurfaceTextureAvailable: super returned");
    }

    @Override
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surfaceTexture, int width, int height) {
        android.util.Log.i("MyNiceVideoPlayer", "★ onSurfaceTextureSizeChanged: " + width + "x" + height);
        // Logs the new size, then forwards unchanged to the parent.
        super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surfaceTexture) {
        // The parent's return value is logged and passed back unchanged.
        android.util.Log.i("MyNiceVideoPlayer", "★ onSurfaceTextureDestroyed: st=" + surfaceTexture.hashCode());
        boolean result = super.onSurfaceTextureDestroyed(surfaceTexture);
        android.util.Log.i("MyNiceVideoPlayer", "★ onSurfaceTextureDestroyed: super returned " + result);
        return result;
    }

    @Override
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surfaceTexture) {
        // 不打印日志，仅转发
        super.onSurfaceTextureUpdated(surfaceTexture);
    }

    /**
     * Cancels any earlier timer and clears mPrepared, so only the latest start() is watched.
     */
    private void startPrepareTimeout() {
        cancelPrepareTimeout();
        mPrepared = false;
        mPrepareTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // For example, if start() runs at 0 ms and markPrepared() is never called, this
                // runnable runs at 15000 ms. If the state is still STATE_PREPARING then, it calls
                // fallbackToMediaPlayer; any other state leaves playback alone.
                if (mPrepared) return;
                android.util.Log.w("MyNiceVideoPlayer", "prepareTimeout: no onPrepared callback in " + PREPARE_TIMEOUT_MS + "ms, checking state");
                try {
                    java.lang.reflect.Field field = NiceVideoPlayer.class.getDeclaredField("mCurrentState");
                    field.setAccessible(true);
                    int state = field.getInt(MyNiceVideoPlayer.this);
                    if (state == STATE_PREPARING) {
                        android.util.Log.w("MyNiceVideoPlayer", "prepareTimeout: still in STATE_PREPARING, triggering fallback");
                        // If the current engine is already native, fallbackToMediaPlayer returns
                        // false and nothing further happens for this start.
                        fallbackToMediaPlayer();
                    }
                } catch (Exception e) {
                    android.util.Log.w("MyNiceVideoPlayer", "prepareTimeout: failed to check state", e);
                }
            }
        };
        mMainHandler.postDelayed(mPrepareTimeoutTask, PREPARE_TIMEOUT_MS);
    }

    /**
     * Removing the callbacks by reference only affects the one runnable currently held in
     * mPrepareTimeoutTask.
     */
    private void cancelPrepareTimeout() {
        if (mPrepareTimeoutTask != null) {
            mMainHandler.removeCallbacks(mPrepareTimeoutTask);
            mPrepareTimeoutTask = null;
        }
    }

    /**
     * Must be called from outside when preparation completes. Resetting the count does not clear
     * mUseNativeFallback, so later starts stay native.
     */
    public void markPrepared() {
        mPrepared = true;
        cancelPrepareTimeout();
        resetErrorCount();
    }

    /**
     * Reads the parent's private engine type. It returns TYPE_IJK when the field cannot be read.
     */
    private int getPlayerType() {
        try {
            java.lang.reflect.Field field = NiceVideoPlayer.class.getDeclaredField("mPlayerType");
            field.setAccessible(true);
            return field.getInt(this);
        } catch (Exception e) {
            return NiceVideoPlayer.TYPE_IJK;
        }
    }

    /**
     * Writes the parent's engine field directly. A failure is logged and nothing else happens.
     */
    private void setInternalMediaPlayer(IMediaPlayer player) {
        try {
            java.lang.reflect.Field field = NiceVideoPlayer.class.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            field.set(this, player);
        } catch (Exception e) {
            android.util.Log.e("MyNiceVideoPlayer", "Failed to set mMediaPlayer", e);
        }
    }

    /**
     * Returns false without acting when a fallback is already running or the current engine is not
     * IJK. Otherwise it returns true once start() returns without throwing, which does not mean
     * preparation succeeded.
     */
    public boolean fallbackToMediaPlayer() {
        if (mIsFallingBack) return false;
        IMediaPlayer currentPlayer = getInternalMediaPlayer();
        if (!(currentPlayer instanceof IjkMediaPlayer)) {
            return false;
        }
        mIsFallingBack = true;
        mConsecutiveErrors++;
        mUseNativeFallback = true;
        android.util.Log.w("MyNiceVideoPlayer", "IJK playback failed, falling back to MediaPlayer (consecutiveErrors=" + mConsecutiveErrors + ")");
        try {
            // The current engine and surfaces are released before the type switch, so the start()
            // below sees the native type and the flag set.
            releasePlayer();
            setPlayerType(NiceVideoPlayer.TYPE_NATIVE);
            start();
            android.util.Log.i("MyNiceVideoPlayer", "Fallback to MediaPlayer started successfully");
            return true;
        } catch (Exception e) {
            android.util.Log.e("MyNiceVideoPlayer", "Fallback to MediaPlayer also failed", e);
            return false;
        } finally {
            // The guard is cleared whether start() returned or threw, so a later timeout can
            // trigger a fallback again.
            mIsFallingBack = false;
        }
    }

    public void resetErrorCount() {
        mConsecutiveErrors = 0;
    }

    /**
     * 应用 IJK 播放器高清优化参数（需在 prepareAsync 之前调用）
     */
    private void applyHdOptions(IjkMediaPlayer player) {
        // Only one configured instance is remembered at a time. release() clears it so the next
        // engine is configured again. The soundtouch value set here is the same one setSpeed sets
        // again.
        if (player == null) return;
        // 同一实例只配置一次，避免重复设置
        if (player == mConfiguredPlayer) return;
        // The instance is recorded before any option is set.
        mConfiguredPlayer = player;
        android.util.Log.i("MyNiceVideoPlayer", "Applying IJK HD optimization config (before prepareAsync)");
        // === 硬件解码 ===
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc-sync", 1);
        // === 起播 ===
        // probesize: 视频探测大小（2MB）
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2 * 1024 * 1024);
        // analyzeduration: 视频分析时长（5秒）
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 5 * 1000 * 1000);
        // packet-buffering: 开启缓冲
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
        // max-buffer-size: 最大缓冲区（15MB）
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 15 * 1024 * 1024);
        // min-frames: 最小预缓存帧（50）
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 50);
        // framedrop: 丢弃过期帧
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // === 渲染 ===
        // overlay-format: 覆盖层像素格式为 RGBX8888（RV32）
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 842225234L);
        // start-on-prepared: 就绪后立即播放
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        // === 基础设施 ===
        // 启用 opensles 音频输出
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
        // framedrop: 丢弃过期帧
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // === 降低 CPU 占用 ===
        // skip_loop_filter=48 (AVDISCARD_ALL): 跳过环路滤波
        // skip_frame=0: 不跳帧
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);
        // soundtouch: 变速不变调
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        // 关闭精确 seek
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0);
        // The logged summary is fixed text listing some of the values above; it is not read back
        // from the player.
        android.util.Log.i("MyNiceVideoPlayer", "IJK HD config applied: mediacodec=1, probesize=2MB, analyzeduration=5s, packet-buffering=1, min-frames=50, skip_loop_filter=48, opensles=1, soundtouch=1");
    }

    /**
     * 应用 IJK 播放器磁盘缓存配置
     */
    private void applyCacheOptions(IjkMediaPlayer player) {
        // Caching is turned off when it is disabled or the context is null. Errors in the disabled
        // branch are not caught here and reach the catch in start().
        if (player == null) return;
        if (mCacheEnabled && mContext != null) {
            try {
                // 启用缓存
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache", 1);
                // 缓存目录：使用外部缓存目录（App专属，卸载自动清理）
                File cacheDir = new File(mContext.getExternalCacheDir(), "video_cache");
                // The directory is created on demand. Its path is passed to the engine whether or
                // not creation succeeded.
                if (!cacheDir.exists()) cacheDir.mkdirs();
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache_dir", cacheDir.getAbsolutePath());
                // 最大缓存大小（字节）
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache_max_size", (long) mCacheMaxSizeMb * 1024 * 1024);
                android.util.Log.i("MyNiceVideoPlayer", "IJK cache config applied: enabled=true" +
                        ", dir=" + cacheDir.getAbsolutePath() + ", maxSize=" + mCacheMaxSizeMb + "MB");
            } catch (Exception e) {
                android.util.Log.w("MyNiceVideoPlayer", "Failed to apply cache config", e);
            }
        } else {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache", 0);
            android.util.Log.i("MyNiceVideoPlayer", "IJK cache config applied: enabled=false");
        }
    }

    /**
     * 获取视频缓存目录路径
     */
    public static String getCacheDirPath(Context context) {
        // Builds the same path that applyCacheOptions uses, without creating it. It returns null
        // for a null context or on any exception.
        if (context == null) return null;
        try {
            File cacheDir = new File(context.getExternalCacheDir(), "video_cache");
            return cacheDir.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The configured-instance marker and the timer are cleared before the parent releases, so a
     * later start() configures its new engine and no stale timeout fires.
     */
    @Override
    public void release() {
        mConfiguredPlayer = null;
        cancelPrepareTimeout();
        super.release();
    }

    /**
     * Each step has its own try block, so a failure releasing one surface does not skip the others
     * or the parent's release.
     */
    @Override
    public void releasePlayer() {
        cancelPrepareTimeout();
        // 在父类释放之前先释放 mSurfaceTexture 和 mSurface
        try {
            java.lang.reflect.Field stField = NiceVideoPlayer.class.getDeclaredField("mSurfaceTexture");
            stField.setAccessible(true);
            android.graphics.SurfaceTexture st = (android.graphics.SurfaceTexture) stField.get(this);
            if (st != null) {
                // The SurfaceTexture is released and its field set to null before
                // super.releasePlayer() runs, so the parent sees a null reference.
                st.release();
                // 释放后清空引用
                stField.set(this, null);
                android.util.Log.i("MyNiceVideoPlayer", "releasePlayer: pre-released mSurfaceTexture for correct onSurfaceTextureDestroyed");
            }
        } catch (Exception e) {
            android.util.Log.w("MyNiceVideoPlayer", "releasePlayer: failed to pre-release mSurfaceTexture", e);
        }
        try {
            java.lang.reflect.Field surfField = NiceVideoPlayer.class.getDeclaredField("mSurface");
            surfField.setAccessible(true);
            android.view.Surface surface = (android.view.Surface) surfField.get(this);
            if (surface != null) {
                surface.release();
                surfField.set(this, null);
            }
        } catch (Exception e) {
            android.util.Log.w("MyNiceVideoPlayer", "releasePlayer: failed to pre-release mSurface", e);
        }
        // The parent's release runs after both surfaces are released and before mTextureView is
        // cleared.
        super.releasePlayer();
        // 同时清空 mTextureView 引用，使下次 start 重新创建
        try {
            java.lang.reflect.Field tvField = NiceVideoPlayer.class.getDeclaredField("mTextureView");
            tvField.setAccessible(true);
            Object tv = tvField.get(this);
            // The reference is cleared only after the parent has released everything.
            if (tv != null) {
                tvField.set(this, null);
                android.util.Log.i("MyNiceVideoPlayer", "releasePlayer: cleared mTextureView reference for clean re-creation");
            }
        } catch (Exception e) {
            android.util.Log.w("MyNiceVideoPlayer", "releasePlayer: failed to clear mTextureView", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Forwards straight to the parent.
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns the last requested speed, even if it was never applied to an engine.
     */
    public float getPendingSpeed() {
        return mSpeed;
    }
}
