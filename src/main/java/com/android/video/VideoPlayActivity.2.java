package com.android.video;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.video.helper.PlaylistManager;
import com.android.video.local.VideoHistoryVO;
import com.android.video.subtitle.SubtitleView;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.StringUtils;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import app.dratelor.AudioFocusHelper;
import app.dratelor.BottomSheetManager;
import app.dratelor.PipHelper;
import app.dratelor.PlaylistItem;
import app.dratelor.ScreenshotHelper;
import app.dratelor.SubtitleController;

/**
 * 视频播放：添加历史记录
 */
public class VideoPlayActivity extends XBaseAppCompatActivity {
    private String videoUrl;
    private String title;
    private MyNiceVideoPlayer videoPlayer;
    private PipHelper castHandler;

    private ScreenshotHelper screenshotHelper;
    private AudioFocusHelper audioFocusHelper;

    private SubtitleView subtitleView;
    private SubtitleController cacheHelper;
    private BottomSheetManager dialogManager;

    // ─── 播放列表 ──────────────────────────────────────────────────────────────
    private PlaylistManager playlistManager;
    private PlayerSettings              settings;
    private List<PlaylistItem> items;

    private List<String> playlistPaths;
    private List<String> playlistTitles;
    /**
     * -1 means no playlist item is selected.
     */
    private int currentIndex = -1;

    private static WeakReference<VideoPlayActivity> activityRef;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private void init() {
        Intent intent = getIntent();
        videoUrl   = intent.getStringExtra("path");
        title      = intent.getStringExtra("title");
        boolean autoPlay = intent.getBooleanExtra("auto_play", false);
        String srtPath = intent.getStringExtra("srt_path");

        Log.i("VideoPlay", "★ init(): url=" + videoUrl + ", title=" + title + ", auto_play=" + autoPlay);

        // ── 1. 初始化各子系统 ──
        loadIntentExtras(intent);
        settings = new PlayerSettings(this);
        playlistManager = new PlaylistManager(this);
        castHandler = new PipHelper(this);
        castHandler.setPipControl(new PipHelper.PipControl() {
            @Override public void skipPrevious() { onPlayError(); }
            @Override public void skipNext()     { onPlayComplete(); }
            @Override public void togglePlayPause() { togglePlayFromUi(); }
            @Override public boolean isPlaylist() { return hasPlaylist(); }
            @Override public boolean hasPrevious() { return VideoPlayActivity.this.hasPrevious(); }
            @Override public boolean hasNext() { return VideoPlayActivity.this.hasNext(); }
            // The player may still be null here, because init has not created it yet when this
            // callback is registered.
            @Override public boolean isPlaying() {
                return videoPlayer != null && videoPlayer.isPlaying();
            }
        });
        dialogManager = new BottomSheetManager(this);
        cacheHelper     = new SubtitleController(this);
        screenshotHelper  = new ScreenshotHelper(this);
        audioFocusHelper  = new AudioFocusHelper(this);
        // A single-thread executor runs screenshot tasks one at a time, in the order they were
        // submitted.
        screenshotHelper.setExecutor(Executors.newSingleThreadExecutor());

        // ── 2. 恢复播放列表（未传入时加载上次保存的列表）──
        if (playlistPaths == null || playlistPaths.isEmpty()) {
            PlayerSettings.SavedPlaylist saved = settings.loadPlaylist();
            if (saved != null && saved.paths != null && !saved.paths.isEmpty()) {
                playlistPaths = saved.paths;
                playlistTitles = saved.titles;
                currentIndex = saved.currentIndex;
            }
        }

        // ── 3. 加载用户设置 ──
        loadSettings();

        // ── 4. 解析播放路径 ──
        if (StringUtils.isNullStr(videoUrl)) {
            String resolved = resolvePathFromIntent(intent);
            // Init stops here because there is nothing to play.
            if (resolved == null) {
                BaseUtils.popMyToast(getActivity(), getString(R.string.video_address_empty));
                finish();
                return;
            }

            // content:// URI 解析完成后再继续播放流程
            if (resolved.startsWith("content://")) {
                initPlayerViews2();                   // 先初始化 UI
                resolvePath(resolved, new Runnable() {
                    @Override public void run() {
                        // The callback depends on the resolve having filled videoUrl. If it is
                        // still empty, the activity shows a toast and closes.
                        if (StringUtils.isNullStr(videoUrl)) {
                            BaseUtils.popMyToast(getActivity(),
                                    getString(R.string.video_address_empty));
                            finish();
                            return;
                        }
                        normalizeCurrentPath();
                        scanSiblingVideos();
                        configurePlayer();
                        // Resolved content URIs always autoplay, ignoring the auto_play extra.
                        setupAndStartPlayer(true, srtPath);
                    }
                });
                // Returning here keeps the plain-path steps below from running while videoUrl is
                // still unresolved.
                return;
            }

            videoUrl = resolved;
            // An externally supplied path overrides auto_play=false.
            autoPlay = true;   // 外部传入的路径默认自动播放
        }

        // ── 5. 正常路径解析 ──
        normalizeCurrentPath();
        scanSiblingVideos();

        // ── 6. 初始化播放器 ──
        configurePlayer();
        initPlayerViews2();
        setupAndStartPlayer(autoPlay, srtPath);
    }

    /**
     * Every call adds a history entry asynchronously for the current url and title.
     */
    private void configurePlayer() {
        // 记录观看历史
        VideoHistoryVO.addHistoryAsync(new VideoHistoryVO(videoUrl, title), this);
    }

}
