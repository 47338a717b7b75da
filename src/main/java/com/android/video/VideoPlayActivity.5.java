package com.android.video;
import android.content.BroadcastReceiver;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.TextureView;
import android.widget.ImageView;
import com.android.video.subtitle.SubtitleView;
import com.nil.sdk.ui.BaseUtils;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;
import com.xiao.nicevideoplayer.NiceVideoPlayerManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import app.dratelor.AudioFocusHelper;
import app.dratelor.BottomSheetManager;
import app.dratelor.CastManager;
import app.dratelor.MediaSessionHelper;
import app.dratelor.PipHelper;
import app.dratelor.PlaylistItem;
import app.dratelor.ScreenshotHelper;
import app.dratelor.SubtitleController;

public class VideoPlayActivity extends XBaseAppCompatActivity {
    private List<String> playlistPaths;
    private List<String> playlistTitles;
    private List<PlaylistItem> items;
    /**
     * -1 means no item is selected. It is saved and restored as is.
     */
    private int currentIndex = -1;

    // === 媒体会话与投屏 ===
    private MediaSessionHelper castManager;
    private CastManager castClient; // 保持引用以便释放
    // ================================

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private AudioFocusHelper audioFocusHelper;
    private boolean hasAudioFocus = false;
    private SubtitleController dialogManager;
    private ScreenshotHelper helper;
    private BottomSheetManager cacheHelper;
    private PipHelper castHandler;

    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private PlayerSettings playerSettings;
    private SubtitleView subtitleView;
    private ImageView imageView;
    private TextureView textureView = null;
    private BottomSheetDialog bottomSheetDialog;
    private Equalizer equalizer;
    private String videoUrl;
    private String title;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver networkReceiver2;
    private Handler handler;
    private ProgressRunnable listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean completed;
    private boolean started = false;
    private boolean isPaused = false;
    private int retryCount = 0;
    private int errorCount = 0;
    private int maxRetries = 2;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());


    // 静态弱引用，用于获取当前Activity实例
    private static WeakReference<VideoPlayActivity> activityRef = null;



    private void notifyPlayingState() {
        boolean playing = videoPlayer != null && videoPlayer.isPlaying();
        castHandler.updatePipActions(this, playing);
    }

    public void togglePlayFromUi() {
        // Posted to the main thread, so callers on other threads can use it.
        runOnUiThread(this::togglePlayback);
    }

    private void togglePlayback() {
        if (videoPlayer == null) return;
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
            if (castHandler != null) {
                castHandler.updatePipActions(this, false);
            }
        } else {
            // 尚未获得音频焦点时先做准备
            if (!hasAudioFocus) {
                // The player is prepared before start whenever audio focus is not held.
                preparePlayer();
            }
            videoPlayer.start();
            if (castHandler != null) {
                castHandler.updatePipActions(this, true);
                // 播放恢复后稍后再刷新一次画中画状态
                uiHandler.removeCallbacksAndMessages(null);
                // After 200 ms the PiP actions are set again from the player's real state, which
                // may differ from the value just sent.
                uiHandler.postDelayed(this::refreshProgress, 200);
            }
        }
        savePlaybackState();

    }

    private void refreshProgress() {
        boolean playing = videoPlayer != null && videoPlayer.isPlaying();
        if (castHandler != null && castHandler.getInPip()) {
            castHandler.updatePipActions(this, playing);
        }
    }


    // === 状态同步与媒体会话管理 ===
    private void savePlaybackState() {
        // Without a media session helper there is nothing to publish.
        if(castManager==null)return;
        // 获取实时状态
        boolean isPlaying = videoPlayer != null && videoPlayer.isPlaying();
        // Both stay 0 when the player is absent or its getters throw.
        long position = 0, duration = 0;
        try {
            if (videoPlayer != null) {
                position = videoPlayer.getCurrentPosition();
                duration = videoPlayer.getDuration();
            }
        } catch (Exception ignore) {}

        // 1. 更新媒体会话元数据
        String metaTitle = title != null ? title : "";
        String metaSubtitle = "";
        if (playlistPaths != null && !playlistPaths.isEmpty() && currentIndex >= 0) {
            // One-based position over the total; currentIndex 2 in a list of 10 gives "3/10".
            metaSubtitle = (currentIndex + 1) + "/" + playlistPaths.size();
        }

        castManager.updateMetadata(metaTitle, metaSubtitle, duration);

        // 2. 更新播放状态
        castManager.updatePlaybackState(isPlaying, position, duration);

    }

    // 当前播放进度，获取失败时返回 0
    public long getCurrentPosition() {
        try {
            return videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            // Any failure reads as position 0, matching the case with no player.
            return 0;
        }
    }

    // 跳转到指定进度
    public void seekToPosition(long position) {
        if (videoPlayer != null) {
            try {
                videoPlayer.seekTo((int)position);
            } catch (Exception e) {
                Log.e("VideoPlayActivity", "seekToPosition failed", e);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NiceVideoPlayerManager.instance().resumeNiceVideoPlayer();
        // The player is resumed before the started flag is set.
        markStarted();
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared first, so nothing reaches this instance while it is torn
        // down.
        activityRef = null;
        uiHandler.removeCallbacksAndMessages(null);

        stopProgressReporter();
        releaseRandom();
        abandonFocus();
        dismissPlaylistDialog();
        dismissCastDialog();
        stopSubtitleSync();

        // 再释放管理器
        if (castHandler != null) castHandler.release(this);
        if (dialogManager != null) dialogManager.release();
        if (cacheHelper != null) cacheHelper.release();
        if (helper != null) helper.release();
        if (audioFocusHelper != null) audioFocusHelper.release();

        // 释放均衡器实例
        if (equalizer != null) {
            equalizer.setEnabled(false);
            equalizer.release();
            equalizer = null;
        }

        // 清理其他引用
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        handler = null;
        listener = null;
        networkReceiver2 = null;

        // 关闭线程池
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Queued tasks get up to 2 seconds to finish before they are forcibly cancelled.
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }


        clearSharedCache();

        if (castManager != null) {
            castManager.unregisterReceiver(this);
            castManager.release();
            castManager = null;
        }
        // The player is released only after the media session is unregistered and released.
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
        if (castClient != null) {
            castClient.release();
            castClient = null;
        }

        // The superclass is destroyed last, after all helpers have been released.
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("saved_url", videoUrl);
        outState.putString("saved_title", title);
        outState.putInt("saved_current_index", currentIndex);

        // 保存播放列表和播放模式
        outState.putStringArrayList("saved_playlist", (playlistPaths instanceof ArrayList) ? (ArrayList<String>) playlistPaths : new ArrayList<>(playlistPaths));
        outState.putStringArrayList("saved_playlist_titles", (playlistTitles instanceof ArrayList) ? (ArrayList<String>) playlistTitles : new ArrayList<>(playlistTitles));
        outState.putInt("saved_play_mode", playMode.ordinal());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> restoredPlaylist = savedInstanceState.getStringArrayList("saved_playlist");
        ArrayList<String> restoredTitles = savedInstanceState.getStringArrayList("saved_playlist_titles");
        // An absent or empty saved playlist leaves the current paths, titles and index untouched.
        if (restoredPlaylist != null && !restoredPlaylist.isEmpty()) {
            this.playlistPaths = restoredPlaylist;
            // Without saved titles, a copy of the paths serves as titles, so both lists always
            // have the same length.
            this.playlistTitles = (restoredTitles != null) ? restoredTitles : new ArrayList<>(restoredPlaylist);
            this.currentIndex = savedInstanceState.getInt("saved_current_index", -1);
        }
        // 恢复播放模式
        int savedModeOrdinal = savedInstanceState.getInt("saved_play_mode", 0);
        // The modulo keeps a non-negative saved ordinal inside the enum range; with three modes a
        // stored 4 maps to index 1 (LOOP_ONE).
        this.playMode = playModes[ savedModeOrdinal % playModes.length ];
    }


    // ==== 播放模式定义 ====
    public enum PlayMode {
        SEQUENCE,    // 顺序播放
        LOOP_ONE,     // 单集循环
        SHUFFLE      // 随机播放
    }

    private PlayMode playMode = PlayMode.SEQUENCE; // 默认模式

    // ==== 随机播放专用：已播放索引记录 ====
    private final List<Integer> playedIndices = new ArrayList<>();
    private final Random random = new Random();

    /**
     * Indexed by ordinal when restoring, so the order here must match the declaration order of
     * PlayMode.
     */
    private static final PlayMode[] playModes = PlayMode.values();

    // ==== 判断播放列表是否有效 ====
    private boolean hasPlaylist() {
        // A single item does not count as a playlist, so completion and previous do nothing for
        // it.
        return playlistPaths != null && playlistPaths.size() > 1;
    }

    // ==== 是否存在上一集（按顺序）====
    private boolean hasPrevious() {
        return hasPlaylist() && currentIndex > 0;
    }

    // ==== 是否存在下一集（按顺序）====
    private boolean hasNext() {
        return hasPlaylist() && currentIndex < playlistPaths.size() - 1;
    }

    // ==== 视频完成时自动播放下一集（按当前模式）====
    private void markCompleted() {
        if (!hasPlaylist()) return;

        switch (playMode) {
            case LOOP_ONE:
                // 单集循环：重新播放当前集
                playVideoAt(currentIndex, 0);
                break;
            case SHUFFLE:
                // 随机播放
                playRandom();
                break;
            case SEQUENCE:
            default:
                // 顺序播放：仅到最后一集时停止
                if (!hasNext()) {
                    // At the last item the index stays put and only the completed state is shown.
                    if (playerController != null) {
                        playerController.showCompletedState();
                    }
                    return;
                }
                // The index only advances after hasNext confirms another item exists.
                currentIndex = currentIndex + 1;
                playVideoAt(currentIndex, 0);
                break;
        }
    }

    // ==== 播放上一集（遵循当前播放模式）====
    private void playPrevious() {
        if (!hasPlaylist()) return;

        switch (playMode) {
            case LOOP_ONE:
                // 单集循环：重播当前集
                playVideoAt(currentIndex, 0);
                break;
            case SHUFFLE:
                // 随机模式：尝试返回上一次随机索引（从历史记录中移除最后一个）
                if (!playedIndices.isEmpty()) {
                    // The last history entry is the item now playing. Dropping it exposes the
                    // previously played index; with a single entry the history empties and control
                    // falls through to sequential order.
                    playedIndices.remove(playedIndices.size() - 1);
                    if (!playedIndices.isEmpty()) {
                        int prev = playedIndices.get( playedIndices.size() - 1);
                        currentIndex = prev;
                        playVideoAt(currentIndex, 0);
                        break;
                    }
                }
                // 若无历史，回退到顺序行为（fall through）
            case SEQUENCE:
            default:
                // 顺序播放：检查是否有上一集
                if (!hasPrevious()) {
                    BaseUtils.popMyToast(this, getString(R.string.already_first_video));
                    return;
                }
                currentIndex = currentIndex - 1;
                playVideoAt(currentIndex, 0);
                break;
        }
    }

}
