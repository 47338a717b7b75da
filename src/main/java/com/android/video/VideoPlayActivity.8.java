package com.android.video;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.video.subtitle.SubtitleView;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import app.dratelor.PipHelper;
import app.dratelor.BottomSheetManager;
import app.dratelor.SubtitleController;

public class VideoPlayActivity extends XBaseAppCompatActivity {

    /**
     * The weak reference points to the activity without keeping it from being collected.
     */
    private static WeakReference<VideoPlayActivity> activityRef;

    // 顶层控件
    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private SubtitleView subtitleView;

    private Equalizer equalizer;
    private BottomSheetManager dialogManager;
    private SubtitleController cacheHelper;

    // 播放信息
    private String videoUrl;
    private String title;
    private List<String> playlistPaths;
    private PipHelper castHandler;
    private PlayerSettings playerSettings;

    private int playerType;
    private int aspectMode;
    private long lastPosition;
    private boolean guideShown;
    private boolean bottomAdjusted = false;
    private boolean audioOnly;
    private int popupState = 0;

    // 音频模式: audioOverlayView 为纯音频模式的覆盖层
    private View audioOverlayView;
    private String closeLabel = "关闭";
    private TextureView textureView = null;

    private final Handler delayHandler = new Handler();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // 播放状态保存
    private boolean wasPlaying;

    // 标记是否刚从小窗口返回窗口模式
    private boolean resumePending;

    private final List<Integer> playedIndices = new ArrayList<>();
    private final Set<Integer> selectedIndices = new HashSet<>();
    // 从小窗口返回的时间
    private long focusTime = 0;

    /**
     * Returns false when there is no castHandler.
     */
    private boolean shouldEnterPip(boolean remote_action) {
        return castHandler != null && castHandler.enterPip(this, remote_action,playerController,subtitleView);
    }

    private void switchPlayerType(int type) {
        if (videoPlayer == null) return;
        playerType = type;
        saveSettings();
        // Type 2 maps to 222, and every other value maps to 111.
        int nicePlayerType = 111;
        switch (type) {
            case 2:
                nicePlayerType = 222;
                break;
            default:
                break;
        }
        // The new type is saved even when there is no URL to reload.
        if (videoUrl == null || videoUrl.isEmpty()) return;
        // Position and play state are read before release, because the released player no longer
        // holds them.
        long currentPos = videoPlayer.getCurrentPosition();
        boolean isPlaying = videoPlayer.isPlaying();
        videoPlayer.releasePlayer();
        // The old TextureView belongs to the released player, so the cache is dropped and the next
        // lookup rescans.
        textureView = null;
        videoPlayer.setPlayerType(nicePlayerType);
        videoPlayer.setUp(videoUrl, null);
        videoPlayer.setController(playerController);
        if (isPlaying) {
            videoPlayer.start(currentPos);
        } else {
            // A paused player is started at the saved position and then paused, so it resumes from
            // the same spot.
            videoPlayer.start(currentPos);
            videoPlayer.pause();
        }
    }

    private void applyAspectRatio(int mode) {
        if (videoPlayer == null) return;
        aspectMode = mode;
        saveSettings();
        TextureView tv = findVideoTextureView(videoPlayer);
        if (tv == null) return;
        int displayWidth = videoPlayer.getWidth();
        int displayHeight = videoPlayer.getHeight();
        if (displayWidth <= 0 || displayHeight <= 0) return;
        // 获取视频实际分辨率
        int videoWidth = displayWidth;
        int videoHeight = displayHeight;
        try {
            IMediaPlayer ijk = videoPlayer.getInternalMediaPlayer();
            if (ijk != null) {
                videoWidth = ijk.getVideoWidth();
                videoHeight = ijk.getVideoHeight();
            }
        } catch (Exception ignored) { }
        // If the video size is unknown, the display size is used. videoRatio then equals
        // displayRatio, and mode 3 scales by 1.
        if (videoWidth <= 0 || videoHeight <= 0) {
            videoWidth = displayWidth;
            videoHeight = displayHeight;
        }
        float videoRatio = (float) videoWidth / videoHeight;
        float displayRatio = (float) displayWidth / displayHeight;
        switch (mode) {
            // Modes 1 to 3 only change scale. Modes 0 and 4 reset scale and layout to full size.
            // Any other mode is saved but changes nothing.
            case 0: {
                // 原比例: 填充满屏，通过 scale 自适应
                tv.setScaleX(1.0f);
                tv.setScaleY(1.0f);
                tv.setTranslationX(0);
                tv.setTranslationY(0);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tv.setLayoutParams(lp);
                break;
            }
            case 1: { // 16:9
                // Example: a 2400x1080 display has a ratio of about 2.22, which is above 1.78, so
                // scaleX = 2.22 / 1.78 ≈ 1.25.
                if (displayRatio > 16f / 9f) {
                    tv.setScaleX(displayRatio / (16f / 9f));
                    tv.setScaleY(1.0f);
                } else {
                    tv.setScaleX(1.0f);
                    tv.setScaleY((16f / 9f) / displayRatio);
                }
                break;
            }
            case 2: { // 4:3
                if (displayRatio > 4f / 3f) {
                    tv.setScaleX(displayRatio / (4f / 3f));
                    tv.setScaleY(1.0f);
                } else {
                    tv.setScaleX(1.0f);
                    tv.setScaleY((4f / 3f) / displayRatio);
                }
                break;
            }
            case 3: { // 填充
                // Example: a 16:9 video on a 4:3 display gives scaleX = 1.78 / 1.33 ≈ 1.33, so the
                // wider axis overflows and is cropped.
                if (videoRatio > displayRatio) {
                    tv.setScaleX(1.0f / (displayRatio / videoRatio));
                    tv.setScaleY(1.0f);
                } else {
                    tv.setScaleX(1.0f);
                    tv.setScaleY(1.0f / (videoRatio / displayRatio));
                }
                break;
            }
            case 4: { // 拉伸填充
                tv.setScaleX(1.0f);
                tv.setScaleY(1.0f);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tv.setLayoutParams(lp);
                break;
            }
        }
    }

    /** 在 parent 中查找 TextureView，并缓存结果 */
    private TextureView findVideoTextureView(View parent) {
        // A cached view is reused only while it is still attached. A detached one forces a fresh
        // search.
        if (textureView != null && textureView.isAttachedToWindow()) {
            return textureView;
        }
        textureView = findTextureView(parent);
        return textureView;
    }

    /**
     * Depth-first search that returns the first TextureView found, or null.
     */
    private TextureView findTextureView(View root) {
        if (root instanceof TextureView) return (TextureView) root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextureView tv = findTextureView(vg.getChildAt(i));
                if (tv != null) return tv;
            }
        }
        return null;
    }

    private void setAudioOnlyMode(boolean enabled) {
        audioOnly = enabled;
        // The setting is saved before the null check, so the choice persists even without a
        // player.
        saveSettings();
        ViewGroup vp = videoPlayer;
        if (vp == null) return;

        if (enabled) {
            TextureView tv = findVideoTextureView(vp);
            if (tv != null) tv.setVisibility(View.INVISIBLE);

            // The overlay is inflated and attached once. Later calls only show it again and
            // refresh the title, so the cover snapshot is taken only the first time.
            if (audioOverlayView == null) {
                audioOverlayView = LayoutInflater.from(this)
                        .inflate(R.layout.layout_audio_only_overlay, vp, false);
                ImageView coverIv = audioOverlayView.findViewById(R.id.iv_audio_cover);
                try {
                    TextureView btv = findVideoTextureView(vp);
                    if (btv != null && btv.isAvailable()) {
                        Bitmap bmp = btv.getBitmap();
                        if (bmp != null) coverIv.setImageBitmap(bmp);
                    }
                } catch (Exception ignored) { }
                ((TextView) audioOverlayView.findViewById(R.id.tv_audio_title))
                        .setText(title != null ? title : "");
                ((TextView) audioOverlayView.findViewById(R.id.tv_audio_artist))
                        .setText(R.string.audio_only_playing);
                ((Button) audioOverlayView.findViewById(R.id.btn_watch_video))
                        .setOnClickListener(this::onWatchVideoClicked);
                audioOverlayView.setOnClickListener(this::onAudioOverlayClicked);
                // 封面所在容器的点击单独处理
                ViewParent coverParent = audioOverlayView.findViewById(R.id.iv_audio_cover).getParent();
                // The cover container gets its own listener, so taps on it are not handled by the
                // overlay's single-tap listener.
                if (coverParent instanceof View) {
                    ((View) coverParent).setOnClickListener(v -> onCoverParentClicked(v));
                }
                vp.addView(audioOverlayView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                audioOverlayView.setVisibility(View.VISIBLE);
                ((TextView) audioOverlayView.findViewById(R.id.tv_audio_title))
                        .setText(title != null ? title : "");
            }
        } else {
            TextureView tv = findVideoTextureView(vp);
            if (tv != null) tv.setVisibility(View.VISIBLE);
            if (audioOverlayView != null) audioOverlayView.setVisibility(View.GONE);
        }
    }

    private void onWatchVideoClicked(View v) {
        // 去看视频：退出音频模式
        MyTxVideoPlayerController controller = playerController;
        if (controller != null) {
            // Both the controller and this activity leave audio mode, so their states stay in
            // step.
            controller.setAudioOnlyMode(false);
        }
        setAudioOnlyMode(false);
    }

    private void onAudioOverlayClicked(View v) {
        // 点击覆盖层：交给控制器处理
        MyTxVideoPlayerController controller = playerController;
        if (controller != null) {
            controller.onSingleTap();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig);
        // guideShown mirrors the picture-in-picture state.
        guideShown = isInPiP;
        if (isInPiP) {
            // 进入窗口时：关闭弹窗+隐藏控制栏+应用背景+保持播放
            if (castHandler != null) castHandler.blackenBackground(this,videoPlayer);
            MyTxVideoPlayerController controller = playerController;
            if (controller != null) controller.dismissAllDialogs();
            dismissPlaylistDialog();
            dismissCastDialog();
            MyTxVideoPlayerController ctrl = playerController;
            if (ctrl != null) {
                ctrl.setTopBottomVisible(false);
                ctrl.setVisibility(View.GONE);
            }
            if (subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }
            // In the small window there are no visible controls, so playback is forced on.
            if (videoPlayer != null && !videoPlayer.isPlaying()) {
                videoPlayer.start();
            }
            savePlaybackState();
        } else {
            // 从窗口返回时：标记恢复状态，显示控制栏
            focusTime = System.currentTimeMillis();
            resumePending = true;
            // 重新检测播放状态，仍在播放则暂停
            if (videoPlayer != null && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                // While buffering, playback is still paused, but wasPlaying is recorded as false.
                wasPlaying = videoPlayer.isPlaying();
                videoPlayer.pause();
            } else {
                wasPlaying = false;
            }
            abandonFocus();
            // 取消所有旧的 handler 消息，防止它们在恢复期间触发暂停
            uiHandler.removeCallbacksAndMessages(null);
            // Pending callbacks are cleared first and then reposted. Posting before the clear
            // would drop these two resets as well.
            uiHandler.postDelayed(this::clearResumePending, 500);
            if (subtitleView != null) subtitleView.setVisibility(View.VISIBLE);
            MyTxVideoPlayerController ctrl = playerController;
            if (ctrl != null) {
                ctrl.setVisibility(View.VISIBLE);
                ctrl.setTopBottomVisible(true);
            }
            updateSubtitleMargin();
            // 延迟重置 focusTime 以保留保护期
            uiHandler.postDelayed(this::resetPipExitTime, 500);
        }
    }

    private void clearResumePending() {
        resumePending = false;
    }

    /** 退出窗口后延迟重置焦点时间 */
    private void resetPipExitTime() {
        focusTime = 0;
    }

    private void applyEqualizerPreset(String presetName) {
        // The chosen name is stored before any checks, so it is kept even when the effect cannot
        // be applied.
        closeLabel = presetName;
        try {
            // The previous equalizer is always released first, so switching presets never stacks
            // two effects on one session.
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
            if ("关闭".equals(presetName)) return;

            int sessionId = 0;
            try {
                if (videoPlayer != null) {
                    sessionId = videoPlayer.getAudioSessionId();
                }
            } catch (Exception ignored) { }
            // Session 0 means no player audio session is available, so no equalizer is created and
            // none remains active.
            if (sessionId == 0) return;

            equalizer = new Equalizer(0, sessionId);
            short bands = equalizer.getNumberOfBands();

            // 预设均衡值 (单位: dB)
            float[] values;
            switch (presetName) {
                case "人声增强":
                    // 增强中频，弱化低频高频
                    values = new float[]{-1, 3, 4, 3, -1};
                    break;
                case "流行":
                    // 少许中高频抬升
                    values = new float[]{1, 3, 4, 3, 1};
                    break;
                case "摇滚":
                    // U形曲线，加强两端
                    values = new float[]{4, 2, -1, 2, 4};
                    break;
                case "爵士":
                    values = new float[]{2, 1, -1, 1, 3};
                    break;
                case "古典":
                    values = new float[]{3, 2, 0, 2, 4};
                    break;
                default:
                    return;
            }

            short minLevel = equalizer.getBandLevelRange()[0];
            short maxLevel = equalizer.getBandLevelRange()[1];
            // Only the first min(bands, 5) bands are set, and any extra device bands keep their
            // defaults.
            for (short i = 0; i < bands && i < values.length; i++) {
                // Presets are in dB and the band level is in millibels, so each value is
                // multiplied by 100 and clamped to the device range. For example, 4 dB becomes
                // 400, and a range of -1500..1500 leaves it unchanged. The short cast happens
                // before the clamp.
                short level = (short) Math.max(minLevel, Math.min(maxLevel, (short) (values[i] * 100)));
                equalizer.setBandLevel(i, level);
            }
            equalizer.setEnabled(true);
        } catch (Exception ignored) {
            equalizer = null;
        }
    }

}
