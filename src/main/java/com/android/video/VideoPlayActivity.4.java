package com.android.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;

import com.android.video.helper.PlaylistManager;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.StringUtils;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;
import com.xiao.nicevideoplayer.NiceVideoPlayerManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import app.dratelor.PipHelper;
import app.dratelor.ScreenshotHelper;
import app.dratelor.MediaUtils;
import app.dratelor.CastManager;
import app.dratelor.BottomSheetManager;
import app.dratelor.AudioFocusHelper;

public class VideoPlayActivity extends XBaseAppCompatActivity {
    private static WeakReference<VideoPlayActivity> instanceRef;
    /**
     * values() returns a new array on every call; the cached copy avoids that allocation.
     */
    private static final PlayMode[] PLAY_MODES = PlayMode.values();
    private BroadcastReceiver networkReceiver;
    private String title;
    private List<String> playlistTitles;
    private RecyclerView recyclerView;
    private boolean autoPlay;
    /** 插拔耳机（AUDIO_BECOMING_NOISY）监听 */
    private BroadcastReceiver networkReceiver2;
    private ScreenshotHelper screenshotHelper;
    private PlayerSettings settings;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private String videoUrl;
    private AudioFocusHelper audioFocusHelper;
    private PlaylistManager playlistManager;
    private Handler handler;
    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private PipHelper castHandler;
    private CastManager castClient;
    private Runnable delayedTask;
    private List<String> playlistPaths;
    private BottomSheetManager bottomSheetManager;
    private AudioManager audioManager;
    private PlayMode playMode = PlayMode.SEQUENCE;
    private final List<Integer> shuffleQueue = new ArrayList<>();
    private final Set<Integer> shufflePlayed = new HashSet<>();
    private final Random random = new Random();
    /**
     * -1 means no playlist item is current yet.
     */
    private int currentIndex = -1;
    private TextureView textureView = null;
    /** 默认显示「关闭」 */
    private String timerLabel = "\u5173\u95ed";
    private boolean guideShown = false;
    private boolean startedOnce = false;
    private int playCount = 0;
    private int displayMode = 2;
    private long lastClickTime = 0L;
    private boolean hasAudioFocus = false;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean resumePending = false;
    private boolean wasPlaying = false;
    private long focusTime = 0L;

    @Override
    public void onStop() {
        cancelDelayedTask();
        // The playlist is saved only when non-empty, so an empty or missing list never overwrites
        // a saved one.
        if (playlistPaths != null && !playlistPaths.isEmpty()) {
            settings.savePlaylist(playlistPaths, playlistTitles, currentIndex);
        }
        // 后台播放：控制器开启了后台播放，且当前正在播放（或缓冲中播放）
        boolean backgroundOn = playerController != null
                && playerController.isBackgroundPlay()
                && videoPlayer != null
                && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying());

        // Finishing or a pending resume always pauses, drops focus and clears both flags, even
        // when background play is on, so no stale resume survives the stop.
        if (isFinishing() || resumePending) {
            // 结束或待恢复：暂停并放弃音频焦点，重置标记
            if (videoPlayer != null && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                videoPlayer.pause();
            }
            abandonFocus();
            resumePending = false;
            wasPlaying = false;
        } else if (!guideShown && !backgroundOn) {
            // 非引导、非后台播放：放弃音频焦点并挂起播放器
            abandonFocus();
            NiceVideoPlayerManager.instance().suspendNiceVideoPlayer();
        }
        if (castClient != null && !castClient.isDiscovering()) castClient.stopDiscovery();
        releaseRandom();
        stopSubtitleSync();
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace the stored intent so later getIntent() calls see this request instead of the one
        // that first launched the activity.
        setIntent(intent);
        String tmpPath = intent.getStringExtra("srt_path");
        String path = resolvePathFromIntent(intent);
        if (path == null) {
            BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_address_empty));
            return;
        }
        if (path.startsWith("content://")) {
            // ===== 分享/打开 content://：递给 resolvePath 解析 =====
            resolvePath(path, new Runnable() {
                @Override public void run() {
                    if (StringUtils.isNullStr(videoUrl)) {
                        BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_address_empty));
                    } else if (!(MediaUtils.isNetworkUrl(videoUrl) || new File(videoUrl).exists())) {
                        BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_file_deleted));
                    } else {
                        startPlayback(tmpPath, intent);
                    }
                }
            });
            return;
        }
        // ===== 普通路径/网络播放 =====
        if (!MediaUtils.isNetworkUrl(path) && !new File(path).exists()) {
            BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_file_deleted));
            return;
        }
        videoUrl = path;
        title = intent.getStringExtra("title");
        startPlayback(tmpPath, intent);
    }

    /** 统一播放准备：路径、播放列表、控制面板、播放器、字幕、RecyclerView */
    private void startPlayback(String tmpPath, Intent intent) {
        normalizeCurrentPath();
        loadIntentExtras(intent);
        if (!hasPlaylist()) scanSiblingVideos();
        if (playerController != null) playerController.setHasPlaylist(hasPlaylist());
        configurePlayer();
        stopSubtitleSync();
        // Release the old player and drop the cached TextureView before setUp, so the new URL
        // never reuses the previous surface.
        videoPlayer.releasePlayer();
        textureView = null;
        playerController.initPlayerViews2();
        videoPlayer.setUp(videoUrl, null);
        playerController.setTitle(title);
        playerController.setImage(R.color.black);
        videoPlayer.setController(playerController);
        autoPlay = false;
        loadSubtitles(tmpPath);
        setupRecycler();
        // start() runs after the controller, subtitles and list are in place, and markStarted
        // follows it.
        videoPlayer.start();
        markStarted();
    }

    /** 注册系统广播接收器 */
    private void bindReceiver() {
        if (castHandler != null) {
            castHandler.registerReceiver(this);
            networkReceiver = castHandler.getReceiver();
        }
    }

    /** 注销系统广播接收器 */
    private void stopProgressReporter() {
        if (castHandler != null) {
            castHandler.unregisterReceiver(this);
            networkReceiver = null;
        } else if (networkReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that is swallowed and the field is cleared anyway.
            try { unregisterReceiver(networkReceiver); } catch (Exception ignored) {}
            networkReceiver = null;
        }
    }

    /** 初始化音频焦点管理 */
    private void initAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // 短暂失去焦点
                        hasAudioFocus = false;
                        if (videoPlayer != null && videoPlayer.isPlaying()) videoPlayer.pause();
                        savePlaybackState();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // 永久失去焦点
                        hasAudioFocus = false;
                        if (videoPlayer != null && videoPlayer.isPlaying()) videoPlayer.pause();
                        savePlaybackState();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        // 重新获得焦点：非引导期间且无焦点时间记录时恢复播放
                        hasAudioFocus = true;
                        if (videoPlayer != null && !videoPlayer.isPlaying() && !guideShown && focusTime == 0L) videoPlayer.start();
                        savePlaybackState();
                        break;
                    default:
                        break;
                }
            }
        };
        networkReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        if (guideShown && castHandler != null) castHandler.refreshPipActions(VideoPlayActivity.this);
                    }
                }
            }
        };
    }

    /** 准备播放前，请求音频焦点 */
    private void preparePlayer() {
        if (audioFocusHelper != null) audioFocusHelper.requestFocus();
        // Ask the system only when focus is not already held, and record whether the request was
        // granted.
        if (audioManager != null && !hasAudioFocus) {
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    /** 放弃音频焦点 */
    private void abandonFocus() {
        if (audioFocusHelper != null) audioFocusHelper.release();
        // Abandon only when held, so repeated calls from onStop and elsewhere are harmless.
        if (audioManager != null && hasAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            hasAudioFocus = false;
        }
    }

    /** 注册插拔耳机监听 */
    private void registerNoisyReceiver() {
        if (audioFocusHelper != null) audioFocusHelper.register();
        if (networkReceiver2 == null) return;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registration errors are ignored so a failed register does not stop playback setup.
        try { registerReceiver(networkReceiver2, filter); } catch (Exception ignored) {}
    }

    /** 注销插拔耳机监听 */
    private void releaseRandom() {
        if (audioFocusHelper != null) audioFocusHelper.unregister();
        if (networkReceiver2 == null) return;
        // Unregistering a receiver that was never registered throws; the exception is ignored so
        // onStop always reaches super.onStop().
        try { unregisterReceiver(networkReceiver2); } catch (Exception ignored) {}
    }

    public void onPlayError() {
        // handleError always runs on the UI thread, whichever thread reports the error.
        runOnUiThread(this::handleError);
    }

    private void handleError() {
        playPrevious();
        if (castHandler != null) {
            // removeCallbacksAndMessages(null) cancels every pending post on uiHandler, not only
            // earlier refreshes, so only the latest refresh fires 300 ms later.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(this::updateReceiverState, 300L);
        }
        closeOverlay();
        savePlaybackState();
    }

    /**
     * Posted only when castHandler is non-null, so it is dereferenced here without a check.
     */
    private void updateReceiverState() {
        boolean isPlaying = videoPlayer != null && videoPlayer.isPlaying();
        castHandler.updatePipActions(this, isPlaying);
    }

    public void onPlayComplete() {
        runOnUiThread(this::handleComplete);
    }

    private void handleComplete() {
        markCompleted();
        if (castHandler != null) {
            // Same as in handleError: any earlier pending post is dropped and one refresh runs 300
            // ms after completion.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(this::notifyPlayingState, 300L);
        }
        closeOverlay();
        savePlaybackState();
    }
}
