package com.android.video;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.android.video.helper.PlaylistManager;
import com.android.video.subtitle.SubtitleView;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.dratelor.MediaSessionHelper;
import app.dratelor.OpenFileUtil;
import app.dratelor.ScreenshotHelper;
import app.dratelor.PlaylistAdapter;
import app.dratelor.CastManager;
import app.dratelor.PlaylistItem;
import app.dratelor.AudioFocusHelper;
import app.dratelor.SubtitleController;

public class VideoPlayActivity extends XBaseAppCompatActivity {



    /**
     * Cached because values() returns a new array on every call.
     */
    private static final PlayMode[] playModes= PlayMode.values();

    // ====================== View refs ======================
    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;

    private ImageView coverImage;

    private SubtitleView subtitleView;

    private CastManager castClient;
    // ====================== Playlist ======================
    private PlaylistManager playlistManager;
    private PlaylistAdapter playlistAdapter;
    private List<PlaylistAdapter.TrackItem> allItems;
    private final Set<Integer> selectedIndices = new HashSet<>();

    private  List<PlaylistItem> items ;

    // ====================== State ======================
    private String videoUrl, title,closeLabel="关闭";

    public enum PlayMode {
        SEQUENCE, LOOP_ONE, SHUFFLE
    }

    private PlayMode playMode = PlayMode.SEQUENCE;
    private boolean autoPlay,guideShown=false,  controlsVisible = false, bottomAdjusted = false;
    private long lastPosition = 0;
    private int playerType = 0, displayMode = 2;
    private long subtitleOffset = 0;



    private List<String> playlistPaths;
    private List<String> playlistTitles;
    private int currentIndex = -1;

    // ====================== Audio focus ======================
    private AudioFocusHelper audioFocusHelper;
    private boolean hasAudioFocus = false;

    private MediaSessionHelper castManager;
    private ScreenshotHelper helper;
    private PlayerSettings settings;



    // ====================== Equalizer ======================
    private Equalizer equalizer;
    private View audioOverlayView;
    private Handler handler    ;

    private  PlaylistRefresher listener;



    // ====================== Fields ======================
    private SubtitleController cacheHelper;
    /**
     * A single thread runs submitted tasks one at a time, in order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A weak reference, so this static field never keeps a finished activity in memory.
     */
    private static WeakReference<VideoPlayActivity> activityRef;







 private void  initPlayerViews() {
        android.util.Log.i("VideoPlay", "★ initPlayerViews()");
        videoPlayer = findViewById(R.id.nice_video_player);
        subtitleView = findViewById(R.id.subtitle_view);
        coverImage = findViewById(R.id.iv_screenshot_preview);

        // Type 111 is set before the cache settings load, so every playerType except 2 keeps it;
        // only 2 switches to 222.
        videoPlayer.setPlayerType(111);
        videoPlayer.loadCacheSettings(this);
        if (playerType == 2) videoPlayer.setPlayerType(222);

        playerController = new MyTxVideoPlayerController(this, new MyTxVideoPlayerController.BackListener() {
            @Override
            public void onBack() {
                // Hides the task instead of finishing only when background play is on and the
                // player is playing or buffering, so audio keeps going; any other state, including
                // a null player, closes the activity.
                if (playerController!=null&&playerController.isBackgroundPlay() && videoPlayer!=null&& (videoPlayer.isPlaying()||videoPlayer.isBufferingPlaying())) {
                    moveTaskToBack(true);
                } else {
                   finish();
                }
            }

            @Override
            public void onOpenFile() {
                OpenFileUtil.open(new java.io.File(videoUrl), 1);
            }

            @Override
            public void onCompletion() {

                // Runs before any branch, so the saved position is cleared whatever happens next.
                clearPlayPosition(videoUrl);

                if(playerController!=null)playerController.checkSleepTimerEnd();

                // With guideShown set, a playlist with a next item advances, a playlist at its end
                // finishes unless in LOOP_ONE, and LOOP_ONE replays the current item from 0.
                // Without it, a non-continuous controller shows its completed state; otherwise,
                // including a null controller, playback advances.
                if (guideShown) {
                    if (hasPlaylist() && hasNext()) { markCompleted();
                    } else if (hasPlaylist() && playMode!=PlayMode.LOOP_ONE) {
                        finishAndRemoveTask();
                    } else {
                        if(playMode==PlayMode.LOOP_ONE) {
                            // Replays the same index from position 0.
                            playVideoAt(currentIndex, 0);
                        }
                        else finishAndRemoveTask();
                    }
                } else if(playerController!=null && !playerController.isContinuousPlay())playerController.showCompletedState();
                else { markCompleted(); }
            }
        });
        playerController.setPlaylistListener(new MyTxVideoPlayerController.PlaylistListener() {
            @Override
            public void onPlaylistPrev() {
                playPrevious();
            }

            @Override
            public void onPlaylistCompleted() {
                markCompleted();
            }

            @Override
            public void onPlaylistShow() {
                showPlaylistDialog();
            }
        });
        playerController.setPlayModeListener(new MyTxVideoPlayerController.PlayModeListener() {
            @Override
            public PlayMode getPlayMode() {
                return playMode;
            }

            @Override
            public void setPlayMode(PlayMode mode) {
                playMode=mode;
                                    saveSettings();
                                    refreshPlayModeIcon();

            }
        });
        playerController.setHasPlaylist(hasPlaylist());
        // True only on API 26 or later when the device also reports picture-in-picture support.
        bottomAdjusted = Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_PICTURE_IN_PICTURE);


        castClient = new CastManager(this);

        // ── PiP / Cast listener ────────────────────────────────────────────
        playerController.setPipCastListener(new MyTxVideoPlayerController.PipCastListener() {
            @Override
            public void onPipClick() {
                shouldEnterPip(true);
            }

            @Override
            public void onCastClick() {
                showCastDialog();
            }
        });


        playerController.setSettingsListener(new MyTxVideoPlayerController.SettingsListener() {
            // 解码器偏好
            @Override
            public void onPlayerTypeChanged(int type) {
                switchPlayerType(type);
            }

            @Override
            public void onAspectRatioChanged(int ratio) {
                applyAspectRatio(ratio);
            }

            // 纯音频模式
            @Override
            public void onAudioOnlyChanged(boolean audioOnly) {
                setAudioOnlyMode(audioOnly);
            }

            @Override
            public void onLastPositionChanged(long ms) {
                // Kept in memory only; unlike the display mode and subtitle offset, it is not
                // saved here.
                lastPosition = ms;
            }

            @Override
            public void onDisplayModeChanged(int modeIndex) {
                displayMode = modeIndex;
                saveSettings();
            }

            @Override
            public void onSubtitleOffsetChanged(long offsetMs) {
                subtitleOffset = offsetMs;
                saveSettings();
            }

            @Override
            public void onEqualizerChanged(String preset) {
                // A null preset reapplies the stored label without saving; only a named preset is
                // saved.
                if (preset == null) { applyEqualizerPreset(closeLabel); }
                else {
                    applyEqualizerPreset(preset);
                    saveSettings();
                }
            }

            @Override
            public void onSettingFlag1(boolean v) {

            }

            @Override
            public void onSettingFlag2(boolean v) {

            }

            @Override
            public void onSettingFlag3(boolean v) {

            }

            @Override
            public void onSettingFlag4(boolean v) {

            }
        });
        playerController.setSideButtonListener(new MyTxVideoPlayerController.SideButtonListener() {
            @Override
            public void onSideLeftClick() {
               if (helper!=null)helper.captureFromPlayer(VideoPlayActivity.this,videoPlayer,videoUrl, title);
            }

            @Override
            public void onSideRightClick() {
                OpenFileUtil.open(new java.io.File(videoUrl), 1);

            }
        });

         // Bound to the main looper, so posted work runs on the UI thread.
         handler = new Handler(Looper.getMainLooper());
        listener=new PlaylistRefresher();
        playerController.setOnControllerVisibilityListener(new MyTxVideoPlayerController.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                updateSubtitleMargin();
            }
        });
        initAudioFocus();

        castManager=new MediaSessionHelper(this);
        castManager.registerReceiver(this);

    }




    private void setupAndStartPlayer(boolean autoOpen,String subtitleUrl) {
        android.util.Log.i("VideoPlay", "★ setupAndStartPlayer: url=" + videoUrl + ", auto_play=" + autoOpen);
        videoPlayer.setUp(videoUrl, null);
        playerController.setTitle(title);
        playerController.setImage(R.color.black);
        videoPlayer.setController(playerController);
        // displayMode, default 2, is passed as the controller's speed index.
        playerController.setSpeedIndex(displayMode);
        loadSubtitles(subtitleUrl);

        if (autoOpen) {
            android.util.Log.i("VideoPlay", "★ calling restorePlayPosition()");
            restorePlayPosition();
            savePlaybackState();
        } else {
            android.util.Log.i("VideoPlay", "★ auto_play=false, not starting");
        }

        // 恢复均衡器预设
        if (!"关闭".equals(closeLabel)) {
            applyEqualizerPreset(closeLabel);
        }

        // 首次显示手势引导
        if (settings != null && !settings.isGestureGuideShown()) {
            // The flag is set right away, not when the delayed guide runs, so it is scheduled once
            // even if the activity closes within the 1500 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> showGestureGuideLater(), 1500);
            settings.setGestureGuideShown(true);
        }
        savePlaybackState();

    }
    private void showGestureGuideLater() {
        showGestureGuide();
    }

    // ====================== Lifecycle ======================

    @Override
    public void onStart() {
        super.onStart();
        preparePlayer();
        registerNoisyReceiver();
        markStarted();
        // Discovery starts on every onStart, but only when not already running, so repeated starts
        // don't overlap.
        if(castClient!=null&&!castClient.isDiscovering())castClient.startDiscovery();


    }
    private boolean resumePending=false;
    private boolean wasPlaying=false;
    @Override
    public void onResume() {
        super.onResume();
        // Restarts only when both flags are set. Both are cleared before starting, so a later
        // resume without a new pause does nothing.
        if(resumePending && wasPlaying){
            resumePending=false;
            wasPlaying=false;
            if(videoPlayer!=null&&!videoPlayer.isPlaying()){
                // Without audio focus, the player is prepared again before start.
                if(!hasAudioFocus){
                    preparePlayer();
                }
                videoPlayer.start();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Fullscreen is re-entered only when turning to landscape while the player is already
        // fullscreen; other changes are left alone.
        if (isLandscape && videoPlayer != null && videoPlayer.isFullScreen()) {
            if (playerController != null) playerController.enterFullScreen();
        }
    }

}
