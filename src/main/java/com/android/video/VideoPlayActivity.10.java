package com.android.video;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.video.helper.PlaylistManager;
import com.android.video.subtitle.SubtitleView;
import com.nil.sdk.utils.StringUtils;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import app.dratelor.PipHelper;
import app.dratelor.PlaylistAdapter;
import app.dratelor.PlaylistItem;
import app.dratelor.SubtitleParser;

public class VideoPlayActivity extends XBaseAppCompatActivity {

    private static WeakReference<VideoPlayActivity> activityRef;

    // ==================== 实例变量 ====================

    private String videoUrl;
    private String title;
    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private PlayerSettings settings;
    private PlaylistManager playlistManager;

    // --- 字幕 ---
    // 已加载到非空字幕时为 true
    private boolean autoPlay;
    private List<PlaylistItem> items;
    private SubtitleView subtitleView;
    private PlaylistRefresher listener;
    private Handler handler;
    private long subtitleOffset = 0;

    // --- 状态 ---
    private boolean controlsVisible = false;
    private boolean bottomAdjusted = false;
    private boolean guideShown = false;
    private BroadcastReceiver networkReceiver;
    private PipHelper castHandler;

    // --- 播放列表 ---
    private PlaylistAdapter playlistAdapter;
    private List<String> playlistPaths;
    private List<String> playlistTitles;
    private int currentIndex = -1;
    private List<PlaylistAdapter.TrackItem> allItems;
    private List<PlaylistAdapter.TrackItem> displayItems = null;
    private boolean busy = false;
    private Runnable delayedTask;

    class PlaylistTouchCallback extends ItemTouchHelper.SimpleCallback {

        PlaylistTouchCallback() { super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT); }

        @Override public boolean onMove(RecyclerView recyclerView,
                RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Adapter positions are mapped back to indices in the full list, because the shown
            // rows may be a filtered subset.
            int fromOrig = playlistAdapter.getOriginalIndex(source.getAdapterPosition());
            int toOrig = playlistAdapter.getOriginalIndex(target.getAdapterPosition());
            // A negative original index means the row has no entry in the full list, so the move
            // is refused.
            if (fromOrig < 0 || toOrig < 0) return false;

            // Both lists are reordered in step so a path and its title keep the same index. The
            // playing index is then shifted to follow; for example, with current 2, a move from 0
            // to 3 makes it 1, and a move from 4 to 1 makes it 3.
            String movedPath = playlistPaths.remove(fromOrig);
            String movedTitle = playlistTitles.remove(fromOrig);
            playlistPaths.add(toOrig, movedPath);
            playlistTitles.add(toOrig, movedTitle);

            // 移动后修正当前播放项的下标
            if (currentIndex == fromOrig) currentIndex = toOrig;
            else if (fromOrig < currentIndex && toOrig >= currentIndex) currentIndex--;
            else if (fromOrig > currentIndex && toOrig <= currentIndex) currentIndex++;

            // The adapter is rebuilt from the reordered lists, and only then is the playing
            // highlight set again, so it lands on the new index.
            playlistAdapter.setItems(buildVideoItems());
            playlistAdapter.setPlayingPosition(currentIndex);
            return true;
        }

        @Override public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
            // The swiped row is removed by its index in the full list, not by its position in the
            // filtered view.
            int origPos = playlistAdapter.getOriginalIndex(vh.getAdapterPosition());
            removeVideo(origPos);
        }

        @Override public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
            super.onSelectedChanged(vh, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // The busy flag stays true from the start of a drag until clearView ends the
                // gesture.
                busy = true;
                vh.itemView.setAlpha(0.7f);
            }
        }

        @Override public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
            super.clearView(recyclerView, vh);
            busy = false;
            vh.itemView.setAlpha(1.0f);
        }

        @Override public boolean isLongPressDragEnabled() { return true; }
        @Override public boolean isItemViewSwipeEnabled() { return true; }
    }

    static class InputWatcher implements TextWatcher {

        /**
         * Weak references keep this watcher from holding the activity and its views alive.
         */
        private final WeakReference<VideoPlayActivity> act;
        private final WeakReference<PlaylistAdapter> adp;
        private final WeakReference<ImageView> clr;
        private final WeakReference<View> emp;

        InputWatcher(VideoPlayActivity host, PlaylistAdapter a, ImageView c, View e) {
            act = new WeakReference<>(host);
            adp = new WeakReference<>(a);
            clr = new WeakReference<>(c);
            emp = new WeakReference<>(e);
        }

        @Override public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
        @Override public void onTextChanged(CharSequence s, int x, int y, int z) {}

        @Override
        public void afterTextChanged(Editable s) {
            final VideoPlayActivity a = act.get();
            if (a == null) return;
            final PlaylistAdapter b = adp.get();
            if (b == null) return;
            final ImageView c = clr.get();
            final View e = emp.get();

            // The query is trimmed, so a query of only spaces counts as empty and hides the clear
            // button.
            final String q = s.toString().trim();
            b.setFilter(q);
            if (c != null) c.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
            if (e != null) a.updateTotalCount(e);
        }
    }

    // 播放中每 100ms 按当前进度刷新一次字幕
    class PlaylistRefresher implements Runnable {
        private PlaylistRefresher() {}

        @Override public void run() {
            // The refresher stops rescheduling itself once playback pauses or no subtitles are
            // loaded, so markStarted must post it again.
            if (!autoPlay || videoPlayer == null || !videoPlayer.isPlaying()) return;
            long pos = videoPlayer.getCurrentPosition();
            // The offset shifts the lookup time; for example, at 10000 ms with an offset of 500,
            // the cue for 10500 ms is shown.
            String text = SubtitleParser.lookup(items, pos + subtitleOffset);
            subtitleView.setSubtitleText(text);
            updateSubtitleMargin();
            if (autoPlay && videoPlayer != null && videoPlayer.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    }

    public enum PlayMode { SEQUENCE, LOOP_ONE, SHUFFLE }

    private void cancelDelayedTask() {
        if (videoPlayer == null || StringUtils.isNullStr(videoUrl)) return;
        long pos;
        try { pos = videoPlayer.getCurrentPosition(); } catch (Exception e) { return; }
        // Positions under 3 s are not saved.
        if (pos < 3000) return;
        try {
            long duration = videoPlayer.getDuration();
            // Positions past 95% of a known duration are not saved; for example, with a 100000 ms
            // duration, nothing after 95000 ms is kept. An unknown duration (0 or less) skips this
            // check.
            if (duration > 0 && pos > duration * 0.95) return;
        } catch (Exception e) {  }
        try {
            settings.savePlayPosition(videoUrl, pos);
         } catch (Exception e) {  }
    }


    // ==================== 续播功能 ====================

    private void restorePlayPosition2() {
        if (videoPlayer == null || StringUtils.isNullStr(videoUrl)) return;
        try {
            long savedPosition = settings.getPlayPosition(videoUrl);
            Log.i("VideoPlay", "★ restorePlayPosition: savedPosition=" + savedPosition + ", url=" + videoUrl);
            // Only saved positions over 3 s resume.
            if (savedPosition > 3000) {
                long duration = 0;
                try { duration = videoPlayer.getDuration(); } catch (Exception e) {}
                // 时长未知时也允许续播
                if (duration > 0 && savedPosition > duration) {
                    // A saved position beyond the known duration is discarded, and playback starts
                    // from the beginning.
                    settings.clearPlayPosition(videoUrl);
                    videoPlayer.start();
                    return;
                }
                videoPlayer.start();
                videoPlayer.seekTo((int) savedPosition);
                Toast t = Toast.makeText(this, "已从 " + formatTime(savedPosition) + " 继续播放", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
                t.show();
            } else {
                videoPlayer.start();
            }
        } catch (Exception e) {
            // Any failure while restoring falls back to a plain start.
            try { videoPlayer.start(); } catch (Exception e2) {}
        }
    }


    private void clearPlayPosition(String path) {
        if (StringUtils.isNullStr(path)) return;
        try {
            settings.clearPlayPosition(path);
        } catch (Exception e) {
         }
    }




    private String formatTime(long ms) {
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) {
            // A fixed locale keeps the output the same on every device; 3725000 ms gives "1:02:05"
            // and 65000 ms gives "1:05".
            return String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.CHINA, "%d:%02d", m, s);
        }
    }

    private void showGestureGuide() {
        // Skipped when the activity is going away, because views cannot be added then.
        if (isFinishing() || isDestroyed()) return;
        try {
            ViewGroup container = videoPlayer != null ? (ViewGroup) videoPlayer.getParent() : null;
            if (container == null) return;

            View guideView = View.inflate(this, R.layout.layout_gesture_guide, null);
            guideView.setOnClickListener(v -> {
                v.animate().alpha(0).setDuration(300).withEndAction(() -> {
                    if (v.getParent() instanceof ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }).start();
            });

            container.addView(guideView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            guideView.setAlpha(0);
            guideView.animate().alpha(1).setDuration(400).start();

            // If the guide is still attached after 8 s, it dismisses itself through the same click
            // path as a tap.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (guideView.getParent() != null) {
                    guideView.performClick();
                }
            }, 8000);
        } catch (Exception e) {
         }
    }

    // ==================== 字幕加载 ====================

    private void loadSubtitles(String subtitlePath) {
        // Both fields are reset first, so a failed or empty load leaves subtitles off.
        items = null;
        autoPlay = false;
        if (!StringUtils.isNullStr(subtitlePath)) {
            File f = new File(subtitlePath);
            if (f.exists()) {
                items = SubtitleParser.parse(subtitlePath);
                if (!items.isEmpty()) {
                    autoPlay = true;
                    return;
                }
            }
        }
        // Fallback: look for an .srt file next to the video. Only the first matching extension is
        // stripped, compared case-insensitively, so /a/movie.MKV becomes /a/movie.srt. An unlisted
        // extension is kept, so movie.rmvb becomes movie.rmvb.srt.
        if (!StringUtils.isNullStr(videoUrl)) {
            String base = videoUrl;
            for (String ext : new String[]{".mp4", ".avi", ".mkv", ".mov", ".flv", ".wmv", ".3gp", ".ts", ".webm"}) {
                if (base.toLowerCase().endsWith(ext)) {
                    base = base.substring(0, base.length() - ext.length());
                    break;
                }
            }
            String[] extras = {base + ".srt", base + ".SRT"};
            for (String p : extras) {
                if (new File(p).exists()) {
                    items = SubtitleParser.parse(p);
                    if (!items.isEmpty()) {
                        autoPlay = true;
                        return;
                    }
                }
            }
        }
    }

    // ==================== 字幕同步 ====================

    private void markStarted() {
        if (autoPlay && handler != null && listener != null) {
            // The refresher is posted only when subtitles are loaded and the player is already
            // playing.
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                handler.post(listener);
            }
        }
    }

    private void stopSubtitleSync() {
        if (handler != null && listener != null) {
            // Pending refreshes are removed before the text is cleared, so a queued run cannot
            // show text again.
            handler.removeCallbacks(listener);
        }
        if (subtitleView != null) {
            subtitleView.setSubtitleText(null);
        }
    }

    private void updateSubtitleMargin() {
        if (subtitleView == null || playerController == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
        if (params == null) return;

        float density = getResources().getDisplayMetrics().density;
        int hpx = (int) (16 * density);
        int bpx = (int) (8 * density);

        View bottomView = playerController.getBottomView();
        boolean barVisible = bottomView != null
                && bottomView.getVisibility() == View.VISIBLE
                && bottomView.getHeight() > 0;

        // The subtitle sits 8 dp above a visible bottom bar, or 16 dp from the bottom otherwise.
        // At density 2 with a 96 px bar, the margin is 112 px; with the bar hidden, it is 32 px.
        if (barVisible) {
            params.bottomMargin = bottomView.getHeight() + bpx;
        } else {
            params.bottomMargin = hpx;
        }
        subtitleView.setLayoutParams(params);
    }

    // ==================== 工具方法 ====================

    private static void ignoreView(View v) { }

    /**
     * The unchecked cast is erased at runtime, so any Throwable, including a checked one, is
     * thrown without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T) t; }

    private static void fadeOutAndRemove(View v, View fi) {
        v.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }).start();
    }

    private static void removeFromParent(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    private static void performClickIfAttached(View v) {
        if (v.getParent() != null) v.performClick();
    }

}
