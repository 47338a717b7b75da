/*
 * Drives the player screen's on-screen controls. Every button goes through one onClick, and
 * onPlayStateChanged turns the loading, error and completed overlays on or off and starts or stops
 * the progress timer. updateProgress refreshes the seek bar and times and keeps an A-B loop going.
 * showSettings fills the PlaybackSettingsDialog from the fields and PlayerSettings; SettingsRelay
 * writes the sheet's choices back into the fields, passes them on to SettingsListener and saves
 * them on onSettingsChanged. While a video plays, the bars hide after 5 s, and while the gestures
 * are locked the lock button hides after 3 s.
 */
package com.android.video;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltero.dratelor.R;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.util.Locale;

import app.dratelor.PlaybackSettingsDialog;

/**
 * The player screen's controller: top bar (back, title, picture-in-picture, cast, settings),
 * bottom bar (play/pause, previous/next, time, seek bar, speed, A-B loop, play mode, playlist,
 * full screen), side buttons (screenshot, open), a gesture lock, and the loading, error and
 * completed overlays. Settings open the PlaybackSettingsDialog; its choices go to the screen
 * through SettingsListener, and the controller's own ones (continuous and background play, sleep
 * timer) are kept in PlayerSettings.
 */
public class MyTxVideoPlayerController extends MyNiceVideoPlayerController
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * onBack fires only when back is tapped outside full screen, onOpenFile from the error
     * overlay, and onCompletion on each change to the completed state.
     */
    public interface BackListener {
        void onBack();
        void onOpenFile();
        void onCompletion();
    }

    /**
     * The next button calls onPlaylistCompleted, and onPlaylistShow comes after the bars are
     * hidden.
     */
    public interface PlaylistListener {
        void onPlaylistPrev();
        void onPlaylistCompleted();
        void onPlaylistShow();
    }

    /**
     * The controller keeps no play mode of its own; it reads this listener for the label and sets
     * the next mode when the mode is cycled.
     */
    public interface PlayModeListener {
        VideoPlayActivity.PlayMode getPlayMode();
        void setPlayMode(VideoPlayActivity.PlayMode mode);
    }

    /**
     * Called from the top bar buttons and from the settings sheet, which is dismissed first.
     */
    public interface PipCastListener {
        void onPipClick();
        void onCastClick();
    }

    /** Flags 1 to 4: continuous play, background play, keep screen on, JPEG screenshots. */
    public interface SettingsListener {
        void onPlayerTypeChanged(int type);
        void onAspectRatioChanged(int ratio);
        void onAudioOnlyChanged(boolean audioOnly);
        /**
         * Fires on each progress update with the current position in ms.
         */
        void onLastPositionChanged(long ms);
        /**
         * Both the speed button and the sheet's speed choice call this with the new speed index.
         */
        void onDisplayModeChanged(int modeIndex);
        void onSubtitleOffsetChanged(long offsetMs);
        void onEqualizerChanged(String preset);
        void onSettingFlag1(boolean v);
        void onSettingFlag2(boolean v);
        void onSettingFlag3(boolean v);
        void onSettingFlag4(boolean v);
    }

    public interface SideButtonListener {
        void onSideLeftClick();
        void onSideRightClick();
    }

    /**
     * Receives the requested visibility, even when the lock keeps the bars hidden.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private final BackListener backListener;
    private PlaylistListener playlistListener;
    private PlayModeListener playModeListener;
    private PipCastListener pipCastListener;
    private SettingsListener settingsListener;
    private SideButtonListener sideButtonListener;
    private VisibilityListener visibilityListener;
    private Runnable playingListener;

    /**
     * Read in the constructor for continuous play, background play and audio-only, and on every
     * showSettings for decode type, aspect ratio and subtitle offset.
     */
    private final PlayerSettings settings;
    /**
     * Created on the first showSettings and reused after that; settingsSheet is the sheet now
     * showing, and dismissAllDialogs clears it.
     */
    private PlaybackSettingsDialog settingsDialog;
    private BottomSheetDialog settingsSheet;

    private final ImageView image;
    private final TextView title;
    private final View top, bottom, sideLeft, sideRight, loading, error, completed, changeInfo;
    private TextView restartPause, prev, next, position, duration, speed, abLoop, playMode, playlist,
            fullScreen, lock, cast, changeInfoText;
    private final SeekBar seek;
    private final ProgressBar changeInfoProgress;

    /**
     * keepScreenOn and jpegFormat start true and are not read from PlayerSettings; only the sheet
     * changes them.
     */
    private boolean continuousPlay, backgroundPlay, keepScreenOn = true, jpegFormat = true, audioOnly;
    /**
     * stopAfterCurrent is set by checkSleepTimerEnd and cleared on the next playing state.
     */
    private boolean castConnected, hasPlaylist, locked, topBottomVisible = true, stopAfterCurrent;
    /**
     * An index into PlaybackSettingsDialog.SPEEDS; 2 is also the fallback for an index outside the
     * array.
     */
    private int speedIndex = 2;
    /** 0 off, -1 stop after the current video, else the countdown (ms) that ends at sleepDeadline. */
    private long sleepTimer, sleepDeadline;
    /**
     * -1 means the point is unset; the loop runs only when both are set and abEnd is after
     * abStart.
     */
    private long abStart = -1, abEnd = -1;

    private final Runnable hideTopBottom = () -> setTopBottomVisible(false);
    /**
     * Hides the lock button only if the gestures are still locked when the delay ends.
     */
    private final Runnable hideLock = () -> { if (locked) lock.setVisibility(GONE); };

    public MyTxVideoPlayerController(Context context, BackListener backListener) {
        super(context);
        this.backListener = backListener;
        settings = new PlayerSettings(context);
        continuousPlay = settings.isContinuousPlay();
        backgroundPlay = settings.isBackgroundPlay();
        audioOnly = settings.isAudioOnly();
        LayoutInflater.from(context).inflate(R.layout.tx_video_player_controller, this, true);
        image = findViewById(R.id.tx_image);
        title = findViewById(R.id.tx_title);
        top = findViewById(R.id.tx_top);
        bottom = findViewById(R.id.tx_bottom);
        sideLeft = findViewById(R.id.tx_side_left);
        sideRight = findViewById(R.id.tx_side_right);
        loading = findViewById(R.id.tx_loading);
        error = findViewById(R.id.tx_error);
        completed = findViewById(R.id.tx_completed);
        changeInfo = findViewById(R.id.tx_change_info);
        changeInfoText = findViewById(R.id.tx_change_info_text);
        changeInfoProgress = findViewById(R.id.tx_change_info_progress);
        restartPause = findViewById(R.id.tx_restart_or_pause);
        prev = findViewById(R.id.tx_prev);
        next = findViewById(R.id.tx_next);
        position = findViewById(R.id.tx_position);
        duration = findViewById(R.id.tx_duration);
        speed = findViewById(R.id.tx_speed);
        abLoop = findViewById(R.id.tx_ab_loop);
        playMode = findViewById(R.id.tx_play_mode);
        playlist = findViewById(R.id.tx_playlist);
        fullScreen = findViewById(R.id.tx_full_screen);
        lock = findViewById(R.id.tx_lock);
        cast = findViewById(R.id.tx_cast);
        seek = findViewById(R.id.tx_seek);
        // One listener serves every button; back, picture-in-picture, settings, retry, open-other
        // and replay are looked up only here.
        for (int id : new int[]{R.id.tx_back, R.id.tx_pip, R.id.tx_cast, R.id.tx_settings, R.id.tx_restart_or_pause,
                R.id.tx_prev, R.id.tx_next, R.id.tx_speed, R.id.tx_ab_loop, R.id.tx_play_mode, R.id.tx_playlist,
                R.id.tx_full_screen, R.id.tx_lock, R.id.tx_side_left, R.id.tx_side_right, R.id.tx_retry,
                R.id.tx_open_other, R.id.tx_replay}) {
            findViewById(id).setOnClickListener(this);
        }
        seek.setOnSeekBarChangeListener(this);
        // Hides the playlist controls until the screen says there is a playlist, and labels the
        // speed button with the default speed.
        setHasPlaylist(false);
        setSpeedIndex(speedIndex);
    }

    public void setPlaylistListener(PlaylistListener l) { playlistListener = l; }
    public void setPlayModeListener(PlayModeListener l) { playModeListener = l; updatePlayModeIcon(); }
    public void setPipCastListener(PipCastListener l) { pipCastListener = l; }
    public void setSettingsListener(SettingsListener l) { settingsListener = l; }
    public void setSideButtonListener(SideButtonListener l) { sideButtonListener = l; }
    public void setOnControllerVisibilityListener(VisibilityListener l) { visibilityListener = l; }
    /** Runs each time playback starts or resumes. */
    public void setOnPlayingListener(Runnable r) { playingListener = r; }

    /**
     * Null when the engine is another player type; then speed changes, markPrepared and the engine
     * fallback are skipped.
     */
    private MyNiceVideoPlayer player() {
        return mediaPlayer instanceof MyNiceVideoPlayer ? (MyNiceVideoPlayer) mediaPlayer : null;
    }

    @Override
    public void setTitle(String text) {
        title.setText(text);
    }

    @Override
    public void setImage(@DrawableRes int resId) {
        image.setImageResource(resId);
    }

    @Override
    public void setLenght(long length) {
        duration.setText(formatTime(length));
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // The loading view shows while preparing and in both buffering states, and hides in every
        // other state.
        loading.setVisibility(playState == NiceVideoPlayer.STATE_PREPARING
                || playState == NiceVideoPlayer.STATE_BUFFERING_PLAYING
                || playState == NiceVideoPlayer.STATE_BUFFERING_PAUSED ? VISIBLE : GONE);
        switch (playState) {
            case NiceVideoPlayer.STATE_PREPARING:
                error.setVisibility(GONE);
                completed.setVisibility(GONE);
                break;
            case NiceVideoPlayer.STATE_PREPARED:
                if (player() != null) player().markPrepared();
                break;
            case NiceVideoPlayer.STATE_PLAYING:
            case NiceVideoPlayer.STATE_BUFFERING_PLAYING:
                image.setVisibility(GONE);
                restartPause.setText(R.string.player_pause);
                // Any start or resume cancels a pending stop after the current video.
                stopAfterCurrent = false;
                startUpdateProgressTimer();
                // Buffering while playing keeps the controls as they are; only the real playing
                // state reapplies the speed, reshows the bars and runs the playing listener.
                if (playState == NiceVideoPlayer.STATE_PLAYING) {
                    applySpeed();
                    // Setting the same visibility again schedules the 5 s auto-hide, now that the
                    // player reports it is playing.
                    setTopBottomVisible(topBottomVisible);
                    if (playingListener != null) playingListener.run();
                }
                break;
            case NiceVideoPlayer.STATE_PAUSED:
            case NiceVideoPlayer.STATE_BUFFERING_PAUSED:
                restartPause.setText(R.string.player_play);
                // While paused the bars stay up, so the pending auto-hide is cancelled.
                removeCallbacks(hideTopBottom);
                break;
            case NiceVideoPlayer.STATE_ERROR:
                cancelUpdateProgressTimer();
                // The engine that failed is swapped for the platform player once; only if that
                // is not possible does the error show.
                if (player() != null && player().fallbackToMediaPlayer()) return;
                // The bars are hidden so the error overlay's retry and open-other buttons stand
                // alone.
                setTopBottomVisible(false);
                error.setVisibility(VISIBLE);
                break;
            case NiceVideoPlayer.STATE_COMPLETED:
                cancelUpdateProgressTimer();
                restartPause.setText(R.string.player_play);
                // The completed overlay is not shown here; the screen calls showCompletedState
                // when it wants it.
                if (backListener != null) backListener.onCompletion();
                break;
        }
    }

    @Override
    public void onPlayModeChanged(int mode) {
        fullScreen.setText(mode == NiceVideoPlayer.MODE_FULL_SCREEN ? R.string.player_exit_full_screen
                : R.string.player_full_screen);
    }

    @Override
    public void reset() {
        // Returns the controls to their state before playback: timer stopped, times at 00:00,
        // cover shown and overlays hidden.
        cancelUpdateProgressTimer();
        removeCallbacks(hideTopBottom);
        seek.setProgress(0);
        seek.setSecondaryProgress(0);
        position.setText(formatTime(0));
        duration.setText(formatTime(0));
        restartPause.setText(R.string.player_play);
        image.setVisibility(VISIBLE);
        loading.setVisibility(GONE);
        error.setVisibility(GONE);
        completed.setVisibility(GONE);
        changeInfo.setVisibility(GONE);
        setTopBottomVisible(true);
    }

    @Override
    public void updateProgress() {
        if (mediaPlayer == null) return;
        long pos = mediaPlayer.getCurrentPosition();
        long dur = mediaPlayer.getDuration();
        // Example: with A at 10000 and B at 15000, a position of 15200 seeks back to 10000 and
        // shows 10000.
        if (abStart >= 0 && abEnd > abStart && pos >= abEnd) {
            mediaPlayer.seekTo(abStart);
            pos = abStart;
        }
        // Progress is a percentage worked out in long before the cast, e.g. 30000 of 120000 ms
        // gives 25; an unknown duration of 0 gives 0.
        seek.setProgress(dur > 0 ? (int) (pos * 100 / dur) : 0);
        position.setText(formatTime(pos));
        duration.setText(formatTime(dur));
        if (settingsListener != null) settingsListener.onLastPositionChanged(pos);
    }

    @Override
    public void showChangePosition(long duration, int newPositionProgress) {
        // Example: a 600000 ms video at progress 50 shows "05:00 / 10:00".
        showChangeInfo(formatTime(duration * newPositionProgress / 100) + " / " + formatTime(duration),
                newPositionProgress);
        seek.setProgress(newPositionProgress);
    }

    @Override
    public void hideChangePosition() {
        changeInfo.setVisibility(GONE);
    }

    @Override
    public void showChangeVolume(int newVolumeProgress) {
        showChangeInfo(getContext().getString(R.string.player_volume, newVolumeProgress), newVolumeProgress);
    }

    @Override
    public void hideChangeVolume() {
        changeInfo.setVisibility(GONE);
    }

    @Override
    public void showChangeBrightness(int newBrightnessProgress) {
        showChangeInfo(getContext().getString(R.string.player_brightness, newBrightnessProgress), newBrightnessProgress);
    }

    @Override
    public void hideChangeBrightness() {
        changeInfo.setVisibility(GONE);
    }

    private void showChangeInfo(String text, int progress) {
        changeInfo.setVisibility(VISIBLE);
        changeInfoText.setText(text);
        changeInfoProgress.setProgress(progress);
    }

    /** While the gestures are locked a tap only shows or hides the lock button. */
    @Override
    public boolean isGestureEnabled() {
        // Returns true exactly while the gestures are locked.
        return locked;
    }

    /**
     * Each call cancels the pending hide, then either hides the lock button or shows it again for
     * 3 s.
     */
    public void toggleLockPanel() {
        removeCallbacks(hideLock);
        if (lock.getVisibility() == VISIBLE) {
            lock.setVisibility(GONE);
        } else {
            lock.setVisibility(VISIBLE);
            postDelayed(hideLock, 3000);
        }
    }

    @Override
    public void onSingleTap() {
        setTopBottomVisible(!topBottomVisible);
    }

    public void setTopBottomVisible(boolean visible) {
        topBottomVisible = visible;
        // While locked the bars, including the side buttons, stay hidden even when asked to show;
        // only the lock button follows the request.
        int bars = visible && !locked ? VISIBLE : GONE;
        top.setVisibility(bars);
        bottom.setVisibility(bars);
        sideLeft.setVisibility(bars);
        sideRight.setVisibility(bars);
        lock.setVisibility(visible ? VISIBLE : GONE);
        removeCallbacks(hideTopBottom);
        // The 5 s auto-hide is scheduled only while the player is playing.
        if (visible && mediaPlayer != null && mediaPlayer.isPlaying()) postDelayed(hideTopBottom, 5000);
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(visible);
    }

    public View getBottomView() {
        return bottom;
    }

    public void enterFullScreen() {
        if (mediaPlayer != null) mediaPlayer.enterFullScreen();
    }

    public boolean isBackgroundPlay() {
        return backgroundPlay;
    }

    /** False once the sleep timer has asked to stop after the current video. */
    public boolean isContinuousPlay() {
        return continuousPlay && !stopAfterCurrent;
    }

    /** Called when a video ends: the "stop after this video" timer takes effect once. */
    public void checkSleepTimerEnd() {
        // Only the "stop after this video" value (-1) acts here; a countdown or 0 returns at once.
        if (sleepTimer != -1) return;
        stopAfterCurrent = true;
        // With the dialog present its timer is reset to 0; otherwise the field is cleared
        // directly.
        if (settingsDialog != null) settingsDialog.startTimer(0);
        else sleepTimer = 0;
    }

    public void showCompletedState() {
        cancelUpdateProgressTimer();
        setTopBottomVisible(false);
        completed.setVisibility(VISIBLE);
    }

    public void dismissAllDialogs() {
        // Also clears the reference to a sheet that is no longer showing.
        if (settingsSheet != null && settingsSheet.isShowing()) settingsSheet.dismiss();
        settingsSheet = null;
    }

    public void resetAbLoop() {
        abStart = -1;
        abEnd = -1;
        abLoop.setText(R.string.player_ab_loop);
    }

    public void setAudioOnlyMode(boolean enabled) {
        audioOnly = enabled;
    }

    public void setCastConnected(boolean connected) {
        castConnected = connected;
        cast.setText(connected ? R.string.player_casting : R.string.player_cast);
    }

    public void setHasPlaylist(boolean has) {
        hasPlaylist = has;
        int v = has ? VISIBLE : GONE;
        prev.setVisibility(v);
        next.setVisibility(v);
        playMode.setVisibility(v);
        playlist.setVisibility(v);
    }

    /** An index into PlaybackSettingsDialog.SPEEDS; applied to the playing video at once. */
    public void setSpeedIndex(int index) {
        // An index outside SPEEDS falls back to 2, and the label shows the chosen speed followed
        // by "x".
        speedIndex = index >= 0 && index < PlaybackSettingsDialog.SPEEDS.length ? index : 2;
        speed.setText(PlaybackSettingsDialog.SPEEDS[speedIndex] + "x");
        // A paused player gets the speed on its next playing state, which calls applySpeed.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) applySpeed();
    }

    private void applySpeed() {
        if (player() != null) player().setSpeed(PlaybackSettingsDialog.SPEEDS[speedIndex]);
    }

    public void updatePlayModeIcon() {
        VideoPlayActivity.PlayMode mode = playModeListener != null ? playModeListener.getPlayMode()
                : VideoPlayActivity.PlayMode.SEQUENCE;
        // The label is taken from the array by the mode's ordinal, so the array needs an entry for
        // every PlayMode value.
        playMode.setText(getResources().getStringArray(R.array.player_play_modes)[mode.ordinal()]);
        if (settingsDialog != null) settingsDialog.refreshPlayModeIcon();
    }

    private void cyclePlayMode() {
        if (playModeListener == null) return;
        VideoPlayActivity.PlayMode[] modes = VideoPlayActivity.PlayMode.values();
        // The next mode in declaration order, wrapping from the last back to the first.
        playModeListener.setPlayMode(modes[(playModeListener.getPlayMode().ordinal() + 1) % modes.length]);
        updatePlayModeIcon();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tx_back) {
            // Back first leaves full screen; only outside full screen does it reach the screen's
            // onBack.
            if (mediaPlayer != null && mediaPlayer.isFullScreen()) mediaPlayer.exitFullScreen();
            else if (backListener != null) backListener.onBack();
        } else if (id == R.id.tx_pip) {
            if (pipCastListener != null) pipCastListener.onPipClick();
        } else if (id == R.id.tx_cast) {
            if (pipCastListener != null) pipCastListener.onCastClick();
        } else if (id == R.id.tx_settings) {
            showSettings();
        } else if (id == R.id.tx_restart_or_pause) {
            if (mediaPlayer == null) return;
            // A playing or buffering player pauses, a paused one resumes, and an idle one starts;
            // a completed or failed player ignores the tap.
            if (mediaPlayer.isPlaying() || mediaPlayer.isBufferingPlaying()) mediaPlayer.pause();
            else if (mediaPlayer.isPaused() || mediaPlayer.isBufferingPaused()) mediaPlayer.restart();
            else if (mediaPlayer.isIdle()) mediaPlayer.start();
        } else if (id == R.id.tx_prev) {
            if (playlistListener != null) playlistListener.onPlaylistPrev();
        } else if (id == R.id.tx_next) {
            if (playlistListener != null) playlistListener.onPlaylistCompleted();
        } else if (id == R.id.tx_playlist) {
            setTopBottomVisible(false);
            if (playlistListener != null) playlistListener.onPlaylistShow();
        } else if (id == R.id.tx_play_mode) {
            cyclePlayMode();
        } else if (id == R.id.tx_speed) {
            // Cycles through SPEEDS and wraps to index 0 after the last.
            setSpeedIndex((speedIndex + 1) % PlaybackSettingsDialog.SPEEDS.length);
            if (settingsListener != null) settingsListener.onDisplayModeChanged(speedIndex);
        } else if (id == R.id.tx_ab_loop) {
            // Three taps set A, then B, then clear; a second tap at or before A clears at once,
            // e.g. A at 10 s and a tap at 8 s resets.
            long pos = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
            if (abStart < 0) {
                abStart = pos;
                abLoop.setText(R.string.player_ab_loop_a);
            } else if (abEnd < 0 && pos > abStart) {
                abEnd = pos;
                abLoop.setText(R.string.player_ab_loop_on);
            } else {
                resetAbLoop();
            }
        } else if (id == R.id.tx_full_screen) {
            if (mediaPlayer == null) return;
            if (mediaPlayer.isFullScreen()) mediaPlayer.exitFullScreen();
            else mediaPlayer.enterFullScreen();
        } else if (id == R.id.tx_lock) {
            // Locking shows the lock button with its new label and hides the other bars through
            // setTopBottomVisible; unlocking shows them again.
            locked = !locked;
            lock.setText(locked ? R.string.player_unlock : R.string.player_lock);
            setTopBottomVisible(true);
            if (locked) postDelayed(hideLock, 3000);
        } else if (id == R.id.tx_side_left) {
            if (sideButtonListener != null) sideButtonListener.onSideLeftClick();
        } else if (id == R.id.tx_side_right) {
            if (sideButtonListener != null) sideButtonListener.onSideRightClick();
        } else if (id == R.id.tx_retry || id == R.id.tx_replay) {
            error.setVisibility(GONE);
            completed.setVisibility(GONE);
            // Retry and replay both clear the overlays and call restart on the player.
            if (mediaPlayer != null) mediaPlayer.restart();
        } else if (id == R.id.tx_open_other) {
            if (backListener != null) backListener.onOpenFile();
        }
    }

    private void showSettings() {
        // The dialog's play mode comes from the listener each time it asks, falling back to
        // SEQUENCE.
        if (settingsDialog == null) {
            settingsDialog = new PlaybackSettingsDialog(getContext(), new SettingsRelay(), settings);
            settingsDialog.setPlayModeProvider(() -> playModeListener != null ? playModeListener.getPlayMode()
                    : VideoPlayActivity.PlayMode.SEQUENCE);
        }
        // Refilled on every opening so the sheet shows changes made since, for example by the
        // speed button.
        settingsDialog.setPlayerIndex(settings.getDecodeType());
        settingsDialog.setAspectIndex(settings.getAspectRatio());
        settingsDialog.setAudioOnly(audioOnly);
        settingsDialog.setSpeedIndex(speedIndex);
        settingsDialog.setAutoPlay(continuousPlay);
        settingsDialog.setBackgroundPlay(backgroundPlay);
        settingsDialog.setKeepScreenOn(keepScreenOn);
        settingsDialog.setJpegFormat(jpegFormat);
        settingsDialog.setShowPlayMode(hasPlaylist);
        settingsDialog.setCastConnected(castConnected);
        settingsDialog.setSeekOffset(settings.getSubtitleOffset());
        setTopBottomVisible(false);
        settingsSheet = settingsDialog.showSettingsDialog();
        // The sheet is opened fully expanded so all its rows are visible at once.
        View sheet = settingsSheet.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /** Hands the settings sheet's choices to the screen and keeps the controller's own. */
    private class SettingsRelay implements PlaybackSettingsDialog.PlaybackListener {
        @Override public void onSpeedChanged(float s) {
            // Turns the chosen speed back into an index, so a speed not in SPEEDS falls back to
            // index 2.
            setSpeedIndex(PlaybackSettingsDialog.indexOfSpeed(s));
            if (settingsListener != null) settingsListener.onDisplayModeChanged(speedIndex);
        }
        @Override public void onAspectChanged(int index) {
            if (settingsListener != null) settingsListener.onAspectRatioChanged(index);
        }
        @Override public void onSeekChanged(long offsetMs) {
            if (settingsListener != null) settingsListener.onSubtitleOffsetChanged(offsetMs);
        }
        @Override public void onAutoPlayChanged(boolean enabled) {
            continuousPlay = enabled;
            if (settingsListener != null) settingsListener.onSettingFlag1(enabled);
        }
        @Override public void onBackgroundPlayChanged(boolean enabled) {
            backgroundPlay = enabled;
            if (settingsListener != null) settingsListener.onSettingFlag2(enabled);
        }
        @Override public void onKeepScreenOnChanged(boolean enabled) {
            keepScreenOn = enabled;
            if (settingsListener != null) settingsListener.onSettingFlag3(enabled);
        }
        @Override public void onPlayerChanged(int index) {
            if (settingsListener != null) settingsListener.onPlayerTypeChanged(index);
        }
        /** 0 also comes when a countdown runs out: then playback pauses. */
        @Override public void onTimerChanged(long timer) {
            // A 0 counts as the timer running out only if a countdown was set and its deadline is
            // less than 1 s away; e.g. a 600000 ms timer set at 1000000 ends at 1600000, and a 0
            // at 1599500 pauses playback.
            boolean ranOut = timer == 0 && sleepTimer > 0 && SystemClock.elapsedRealtime() >= sleepDeadline - 1000;
            sleepTimer = timer;
            // 0 and -1 both clear the deadline; only a positive countdown sets one.
            sleepDeadline = timer > 0 ? SystemClock.elapsedRealtime() + timer : 0;
            if (ranOut && mediaPlayer != null) mediaPlayer.pause();
        }
        @Override public void onEqualizerChanged(String preset) {
            if (settingsListener != null) settingsListener.onEqualizerChanged(preset);
        }
        @Override public void onJpegChanged(boolean enabled) {
            jpegFormat = enabled;
            if (settingsListener != null) settingsListener.onSettingFlag4(enabled);
        }
        @Override public void onAudioOnlyChanged(boolean enabled) {
            audioOnly = enabled;
            if (settingsListener != null) settingsListener.onAudioOnlyChanged(enabled);
        }
        @Override public void onCastClicked() {
            dismissAllDialogs();
            if (pipCastListener != null) pipCastListener.onCastClick();
        }
        @Override public void onPictureInPictureClicked() {
            dismissAllDialogs();
            if (pipCastListener != null) pipCastListener.onPipClick();
        }
        /** The play mode row: the next mode. */
        @Override public void onCloseRequested() {
            cyclePlayMode();
        }
        @Override public void onSettingsChanged() {
            // Decode type and aspect ratio are saved as PlayerSettings already holds them; the
            // play mode comes from the listener when one is set.
            settings.saveControllerSettings(settings.getDecodeType(), settings.getAspectRatio(), audioOnly, speedIndex,
                    continuousPlay, backgroundPlay,
                    playModeListener != null ? playModeListener.getPlayMode().ordinal() : settings.getPlayMode(),
                    sleepTimer);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the auto-hide while the seek bar is being dragged.
        removeCallbacks(hideTopBottom);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the drag ends, e.g. progress 40 of a 200000 ms video goes to 80000, then
        // restarts the auto-hide if playing.
        if (mediaPlayer != null) mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 100);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) postDelayed(hideTopBottom, 5000);
    }

    private static String formatTime(long ms) {
        long s = ms / 1000;
        // Hours appear only from 3600 s up, e.g. 3725000 ms gives "1:02:05" and 65000 ms gives
        // "01:05".
        return s >= 3600 ? String.format(Locale.CHINA, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
    }
}
