/*
 * Turns touches on the player view into seeking, brightness, volume, fling, tap and double-tap
 * actions, and keeps a once-per-second progress refresh running. onTouch ignores touches while the
 * player is idle, in error, preparing, prepared or completed. When isGestureEnabled returns true
 * it only detects taps. Otherwise it runs a drag state machine: DOWN resets the flags, the first
 * MOVE that crosses the threshold picks one gesture, later MOVEs apply it, and UP or CANCEL
 * commits it or treats the touch as a tap. Seeking stops the progress timer during the drag and
 * restarts it after the seek, while subclasses supply the show/hide overlays and may override the
 * tap, swipe and enable hooks.
 */
package com.android.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import com.xiao.nicevideoplayer.INiceVideoPlayer;
import com.xiao.nicevideoplayer.NiceUtil;
import com.xiao.nicevideoplayer.NiceVideoPlayerController;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MyNiceVideoPlayerController extends NiceVideoPlayerController
        implements View.OnTouchListener {

    /**
     * Pixel distance a move must reach before it counts. A horizontal seek needs 80 px, a vertical
     * drag needs 1.5 times that (120 px), and a tap must stay under 80 px on both axes.
     */
    private static final float MOVE_THRESHOLD = 80f;

    private Context context;
    protected INiceVideoPlayer mediaPlayer;
    private Timer progressTimer;
    private TimerTask progressTask;

    private float downX;
    private float downY;
    private long seekStartPosition;
    private long seekTargetPosition;
    private boolean isChangingPosition;
    private boolean isChangingVolume;
    private boolean isChangingBrightness;
    private int startVolume;
    private float startBrightness;
    private VelocityTracker velocityTracker;
    private float tapDownX;
    private float tapDownY;

    /**
     * Time of the last unpaired tap. It is reset to zero after a double tap so that a third quick
     * tap starts a new pair.
     */
    private long lastTapTime = 0;
    private boolean isWaitingDoubleTap = false;
    /**
     * Bound to the main looper so the delayed single-tap runnable runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable singleTapRunnable;

    /**
     * isGestureDecided locks the first classification for the rest of the drag, and
     * isGestureActive marks any decided gesture, which turns off tap detection on UP.
     */
    private boolean isSwipeGesture;
    private boolean isGestureDecided;
    private boolean isGestureActive = false;
    private float lastMoveY;

    @Override
    public void setNiceVideoPlayer(INiceVideoPlayer niceVideoPlayer) {
        mediaPlayer = niceVideoPlayer;
    }

    public MyNiceVideoPlayerController(Context context) {
        super(context);
        this.context = context;
        setOnTouchListener(this);
    }

    @Override
    public void startUpdateProgressTimer() {
        // Cancelling first discards the old Timer and task, so the null checks below always build
        // fresh ones, since a cancelled Timer cannot be scheduled again.
        cancelUpdateProgressTimer();
        if (progressTimer == null) progressTimer = new Timer();
        if (progressTask == null) progressTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so post hands updateProgress to
                // the view's UI thread.
                MyNiceVideoPlayerController.this.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }
        };
        // Zero delay and a 1000 ms period: the first refresh happens at once, then once per
        // second.
        progressTimer.schedule(progressTask, 0, 1000);
    }

    @Override
    public void cancelUpdateProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In these states no gesture applies. Any overlays are hidden, and returning false leaves
        // the event unconsumed.
        if (mediaPlayer.isIdle() || mediaPlayer.isError()
                || mediaPlayer.isPreparing() || mediaPlayer.isPrepared()
                || mediaPlayer.isCompleted()) {
            hideChangePosition();
            hideChangeBrightness();
            hideChangeVolume();
            if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
            return false;
        }

        // Tap-only mode. An UP within 80 px of its DOWN counts as a tap, and
        // MyTxVideoPlayerController subclasses toggle their lock panel instead of calling
        // onSingleTap. Every event is consumed.
        if (isGestureEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tapDownX = event.getX();
                    tapDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float dx = Math.abs(event.getX() - tapDownX);
                    float dy = Math.abs(event.getY() - tapDownY);
                    if (dx < MOVE_THRESHOLD && dy < MOVE_THRESHOLD) {
                        if (this instanceof MyTxVideoPlayerController) {
                            ((MyTxVideoPlayerController) this).toggleLockPanel();
                        } else {
                            onSingleTap();
                        }
                    }
                    break;
            }
            return true;
        }

        // The tracker is created lazily for each drag and released on UP, on CANCEL or when the
        // player is in an ignored state.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; downY = y; lastMoveY = y;
                isChangingPosition = false;
                isChangingVolume = false;
                isChangingBrightness = false;
                isSwipeGesture = false;
                isGestureDecided = false;
                isGestureActive = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = x - downX;
                float deltaY = y - downY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);

                lastMoveY = y;

                // Decide gesture type when threshold is crossed
                if (!isGestureDecided) {
                    // Horizontal is tested first, so a diagonal drag that reaches 80 px sideways
                    // becomes a seek even if it moved further vertically.
                    if (absDeltaX >= MOVE_THRESHOLD) {
                        // Horizontal: seek
                        cancelUpdateProgressTimer();
                        isChangingPosition = true;
                        seekStartPosition = mediaPlayer.getCurrentPosition();
                        isGestureDecided = true;
                        isGestureActive = true;
                    } else if (absDeltaY >= MOVE_THRESHOLD * 1.5f) {
                        // Vertical: brightness or volume (or swipe when flingEnabled)
                        boolean isLeftSide = downX < getWidth() * 0.25f;
                        boolean isRightSide = downX > getWidth() * 0.75f;
                        if (isLeftSide || isRightSide) {
                            // Check velocity to see if it's a fling
                            velocityTracker.computeCurrentVelocity(1000);
                            float velocityY = Math.abs(velocityTracker.getYVelocity());
                            float density = context.getResources().getDisplayMetrics().density;
                            float velocityDp = velocityY / density;
                            if (isFlingEnabled() && velocityDp >= 1000) {
                                // Fast vertical swipe detected
                                isSwipeGesture = true;
                                isGestureDecided = true;
                                isGestureActive = true;
                            } else {
                                if (isLeftSide) {
                                    isChangingBrightness = true;
                                    startBrightness = NiceUtil.scanForActivity(context).getWindow().getAttributes().screenBrightness;
                                    // A negative window brightness means the window follows the
                                    // system setting. The system value (0–255, defaulting to 255
                                    // if unreadable) is then scaled to 0–1 as the starting point.
                                    if (startBrightness < 0) {
                                        startBrightness = Math.min(1.0f, Settings.System.getInt(context.getContentResolver(),
                                                Settings.System.SCREEN_BRIGHTNESS, 255) / 255f);
                                    }
                                } else {
                                    isChangingVolume = true;
                                    startVolume = mediaPlayer.getVolume();
                                }
                                isGestureDecided = true;
                                isGestureActive = true;
                            }
                        } else {
                            // Center vertical swipe is a fling only when enabled
                            if (isFlingEnabled()) {
                                isSwipeGesture = true;
                            }
                            isGestureDecided = true;
                            isGestureActive = true;
                        }
                    }
                }

                // Execute gesture action
                if (isSwipeGesture) {
                    // Fling — no progress update, action done on UP
                } else if (isChangingPosition) {
                    long duration = mediaPlayer.getDuration();
                    // A full-width drag moves by the whole duration. With a 1000 px width, a 60000
                    // ms duration and a start at 10000, deltaX 250 gives 25000; the result is
                    // clamped to [0, duration] and shown as 25000*100/60000 = 41 percent.
                    long toPosition = (long) (seekStartPosition + duration * deltaX / getWidth());
                    seekTargetPosition = Math.max(0, Math.min(duration, toPosition));
                    showChangePosition(duration, (int) (seekTargetPosition * 100f / duration));
                }
                if (isChangingBrightness) {
                    // Y grows downward, so the delta is negated to make an upward drag brighten.
                    // The factor 3 means a third of the height spans the full range: on a 900 px
                    // view, 150 px up adds 0.5.
                    deltaY = -deltaY;
                    float percent = deltaY * 3 / getHeight();
                    float brightness = startBrightness + percent;
                    brightness = Math.max(0f, Math.min(brightness, 1.0f));
                    WindowManager.LayoutParams lp = NiceUtil.scanForActivity(context).getWindow().getAttributes();
                    lp.screenBrightness = brightness;
                    NiceUtil.scanForActivity(context).getWindow().setAttributes(lp);
                    showChangeBrightness((int) (brightness * 100));
                }
                if (isChangingVolume) {
                    int maxVolume = mediaPlayer.getMaxVolume();
                    // Same scale as brightness, truncated to whole steps. With a maximum of 15 and
                    // a 900 px height, 60 px up gives 60*15*3/900 = 3 steps.
                    int mVol = (int) (-deltaY * maxVolume * 3 / getHeight());
                    int newVolume = startVolume + mVol;
                    newVolume = Math.max(0, Math.min(maxVolume, newVolume));
                    mediaPlayer.setVolume(newVolume);
                    showChangeVolume((int) (newVolume * 100f / maxVolume));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Handle fling on finger up
                if (isSwipeGesture) {
                    // Direction comes from total displacement since DOWN. On CANCEL, the cancel
                    // event's coordinates are used.
                    float totalDeltaY = y - downY;
                    if (totalDeltaY < 0) {
                        onSwipeUp();
                    } else {
                        onSwipeDown();
                    }
                }
                // Released here because each branch below may return early.
                if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
                // Priority: position > brightness > volume
                if (isChangingPosition) {
                    // Seeks to the last target computed during MOVE, then resumes the progress
                    // timer that was stopped when the seek began.
                    mediaPlayer.seekTo(seekTargetPosition);
                    hideChangePosition();
                    startUpdateProgressTimer();
                    return true;
                }
                if (isChangingBrightness) { hideChangeBrightness(); return true; }
                if (isChangingVolume) { hideChangeVolume(); return true; }
                if (isSwipeGesture) return true;

                // Detect tap vs drag
                if (!isGestureActive) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastTapTime < 300) {
                        if (singleTapRunnable != null) {
                            handler.removeCallbacks(singleTapRunnable);
                            singleTapRunnable = null;
                        }
                        isWaitingDoubleTap = false;
                        lastTapTime = 0;
                        if (mediaPlayer.isPlaying() || mediaPlayer.isBufferingPlaying()) {
                            mediaPlayer.pause();
                        } else if (mediaPlayer.isPaused() || mediaPlayer.isBufferingPaused()) {
                            mediaPlayer.restart();
                        }
                    } else {
                        lastTapTime = currentTime;
                        isWaitingDoubleTap = true;
                        singleTapRunnable = new Runnable() {
                            @Override
                            public void run() {
                                isWaitingDoubleTap = false;
                                // The state is checked again when the runnable fires, because
                                // playback may have changed during the 300 ms wait.
                                if (mediaPlayer.isPlaying() || mediaPlayer.isPaused()
                                        || mediaPlayer.isBufferingPlaying() || mediaPlayer.isBufferingPaused()) {
                                    onSingleTap();
                                }
                            }
                        };
                        handler.postDelayed(singleTapRunnable, 300);
                    }
                    return true;
                }
                // A decided centre drag with no fling ends here and returns false.
                break;
        }
        return false;
    }

    public void onSingleTap() {
        // Override in subclass
    }

    protected void onSwipeUp() {
        // Override in subclass
    }

    protected void onSwipeDown() {
        // Override in subclass
    }

    /**
     * Default false: edge drags always adjust brightness or volume, and centre vertical drags do
     * nothing.
     */
    protected boolean isFlingEnabled() {
        return false;
    }

    /**
     * Default false, which keeps full drag handling; returning true switches onTouch to tap-only
     * mode.
     */
    public boolean isGestureEnabled() {
        return false;
    }

    abstract public void setTitle(String title);

    abstract public void setImage(@DrawableRes int resId);

    abstract public void setLenght(long length);

    abstract public void onPlayStateChanged(int playState);

    abstract public void onPlayModeChanged(int playMode);

    abstract public void reset();

    /**
     * Called on the UI thread once per second while the progress timer runs.
     */
    abstract public void updateProgress();

    /**
     * newPositionProgress is the seek target as a 0–100 percentage of duration.
     */
    abstract public void showChangePosition(long duration, int newPositionProgress);

    abstract public void hideChangePosition();

    /**
     * newVolumeProgress is the volume as a 0–100 percentage of the player's maximum.
     */
    abstract public void showChangeVolume(int newVolumeProgress);

    abstract public void hideChangeVolume();

    /**
     * newBrightnessProgress is the window brightness scaled from 0–1 to 0–100.
     */
    abstract public void showChangeBrightness(int newBrightnessProgress);

    abstract public void hideChangeBrightness();
}
