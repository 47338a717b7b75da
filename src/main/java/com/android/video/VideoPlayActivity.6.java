package com.android.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.video.local.VideoHistoryVO;
import com.nil.sdk.ui.BaseUtils;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.dratelor.MediaUtils;
import app.dratelor.PlaylistAdapter;

public class VideoPlayActivity extends XBaseAppCompatActivity {

    private static WeakReference<VideoPlayActivity> activityRef;

    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private BroadcastReceiver networkReceiver;
    private Equalizer equalizer;
    private TextureView textureView = null;
    private String videoUrl;

    private String title;

    private boolean autoPlay = false;
    private boolean playbackStarted = false;
    private Runnable delayedTask;

    private PlayerSettings settings;
    private boolean isSelecting = false;

    private static final PlayMode[] playModes = PlayMode.values();  // 类加载时创建一次
    private PlayMode playMode = PlayMode.SEQUENCE;

    /**
     * Shuffle keeps one round: an index in selectedIndices is not picked again until every index
     * has been picked. When none are left, both history collections are cleared and a new round
     * starts over the whole list.
     */
    private void playRandom() {
        if (!hasPlaylist()) return;
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < playlistPaths.size(); i++)
            if (!selectedIndices.contains(i)) candidates.add(i);
        if (candidates.isEmpty()) {
            playedIndices.clear();
            selectedIndices.clear();
            for (int i = 0; i < playlistPaths.size(); i++) candidates.add(i);
        }
        currentIndex = candidates.get(random.nextInt(candidates.size()));
        playedIndices.add(currentIndex);
        selectedIndices.add(currentIndex);
        playVideoAt(currentIndex, 0);
    }

    /**
     * 强制开始播放指定索引的视频，带连续错误计数，避免死循环
     *
     * @param index        要播放的索引
     * @param failCount    当前已累积的连续失败次数
     */
    private void playVideoAt(int index, int failCount) {
        // More than 50 consecutive failures ends the attempt with a toast and the completed state
        // instead of trying more items.
        if (failCount > 50) {
            BaseUtils.popMyToast(this, getString(R.string.all_videos_unavailable));
            if (playerController != null) playerController.showCompletedState();
            return;
        }
        // An index outside the list counts as the end of the playlist, not as an error.
        if (index < 0 || index >= playlistPaths.size()) {
            if (playerController != null) playerController.showCompletedState();
            return;
        }
        String path = playlistPaths.get(index);
        // Only files that still exist on disk are played. A missing file is reported and skipped
        // according to the play mode.
        if (new File(path).exists()) {
            currentIndex = index;
            cancelDelayedTask();
            videoUrl = path;
            // The title falls back to the file name when playlistTitles is null or shorter than
            // playlistPaths.
            title = (playlistTitles != null && index < playlistTitles.size())
                    ? playlistTitles.get(index)
                    : MediaUtils.getFileName(path);
            VideoHistoryVO.addHistoryAsync(new VideoHistoryVO(videoUrl, title), this);
            stopSubtitleSync();
            try {
                // Exceptions from pausing are ignored so that a failed pause cannot stop the
                // switch to the new file.
                if (videoPlayer.isPlaying()) videoPlayer.pause();
            } catch (Exception ignored) {
            }
            // The old player is released before setUp, and its texture reference is dropped with
            // it.
            videoPlayer.releasePlayer();
            textureView = null;
            // A-B loop points belong to the previous file, so they are cleared before the new one
            // is loaded.
            playerController.resetAbLoop();
            videoPlayer.setUp(videoUrl, null);
            playerController.setTitle(title);
            playerController.setImage(R.color.black);
            videoPlayer.setController(playerController);
            autoPlay = false;
            loadSubtitles((String) null);
            playerController.setHasPlaylist(hasPlaylist());
            // Moves the list highlight to the new currentIndex.
            setupRecycler();
            videoPlayer.start();
            markStarted();
            savePlaybackState();
        } else {
            BaseUtils.popMyToast(this, getString(R.string.video_file_deleted_skip,
                    MediaUtils.getFileName(path)));
            setupRecycler();

            // 根据播放模式决定下一步
            switch (playMode) {
                case SHUFFLE:
                    // failCount is not carried into shuffle. Each playRandom call marks one more
                    // index as selected, so each skipped file narrows the candidates for the
                    // current round.
                    playRandom();   // 随机不用 failCount，由 selectedIndices 保证不重复
                    break;
                case LOOP_ONE:
                    // On the last item nothing more is started in this mode.
                    if (index < playlistPaths.size() - 1) {
                        currentIndex = index;
                        markCompleted();
                    }
                    break;
                case SEQUENCE:
                default:
                    if (index < playlistPaths.size() - 1) {
                        // 还有下一首
                        currentIndex = index;
                        markCompleted();
                    } else {
                        // 已经是最后一首，尝试上一首
                        if (index > 0) {
                            currentIndex = index;
                            playPrevious();
                        }
                    }
                    break;
            }
        }
    }
    /* ---------- 列表 ---------- */
    private List<String> playlistPaths;
    private List<String> playlistTitles;
    private int currentIndex = -1;
    private BottomSheetDialog playlistDialog;
    private RecyclerView playlistRecycler;
    private PlaylistAdapter playlistAdapter;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private List<PlaylistAdapter.TrackItem> displayItems = null;

    private void showPlaylistDialog() {
        if (playlistPaths == null || playlistPaths.isEmpty()) return;
        if (playlistDialog != null && playlistDialog.isShowing()) {
            scrollToCurrent();
            return;
        }

        playlistDialog = new BottomSheetDialog(this, R.style.PlaylistBottomSheetDialog);
        View v = getLayoutInflater().inflate(R.layout.dialog_playlist, null);
        playlistDialog.setContentView(v);
        playlistDialog.setCancelable(true);
        playlistDialog.setCanceledOnTouchOutside(true);
        // Dismissing in any way restores the controller bars and ends the selection state.
        playlistDialog.setOnDismissListener(dialog -> {
            if (playerController != null) playerController.setTopBottomVisible(true);
            isSelecting = false;
        });
        // ========= 标题 =========
        TextView tvTitle = v.findViewById(R.id.tv_playlist_title);
        // Positions are shown 1-based, so index 2 of 10 reads as 3 and 10.
        tvTitle.setText(getString(R.string.playlist_format, currentIndex + 1, playlistPaths.size()));
        ImageView ivPlayMode = v.findViewById(R.id.iv_play_mode);
        setPlayModeIcon(ivPlayMode);
        ivPlayMode.setOnClickListener(res -> onPlayModeClick(ivPlayMode, res));
        v.findViewById(R.id.iv_close).setOnClickListener(res -> playlistDialog.dismiss());

        playlistRecycler = v.findViewById(R.id.rv_playlist);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(this));
        List<PlaylistAdapter.TrackItem> items = buildVideoItems();
        playlistAdapter = new PlaylistAdapter(this);
        playlistAdapter.setItems(items);
        playlistAdapter.setPlayingPosition(currentIndex);
        playlistAdapter.setListener(new PlaylistAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position) {
                isSelecting = true;
                dismissPlaylistDialog();
                if (position != currentIndex) {
                    if (playerController != null) {
                        playerController.setTitle(MediaUtils.getFileName(playlistPaths.get(position)));
                        playerController.setTopBottomVisible(true);
                    }
                    // The title updates at once. Playback is posted, so it runs after the dismiss
                    // and this click callback have returned.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> playIndex(position), 50);
                } else {
                    // Tapping the item that is already current only resumes it and does not
                    // restart it.
                    if (videoPlayer != null && !videoPlayer.isPlaying()) videoPlayer.start();
                }
            }

            private void playIndex(int index) {
                playVideoAt(index, 0);
            }

            @Override
            public void onItemLongClick(int pos) {
                showItemMenu(pos);
            }
        });
        playlistRecycler.setAdapter(playlistAdapter);

        // 列表项手势处理
        ItemTouchHelper helper = new ItemTouchHelper(new PlaylistTouchCallback());
        helper.attachToRecyclerView(playlistRecycler);

        setupSearchBar(v);
        updateTotalCount(v);
        TextView empty = v.findViewById(R.id.tv_empty);
        empty.setVisibility(playlistPaths.isEmpty() ? View.VISIBLE : View.GONE);
        playlistRecycler.setVisibility(playlistPaths.isEmpty() ? View.GONE : View.VISIBLE);
        playlistDialog.show();
        expandBottomSheet(playlistDialog);

        // 延迟滚动到播放项
        new Handler(Looper.getMainLooper()).postDelayed(this::scrollToCurrent, 200);
    }

    private void onPlayModeClick(ImageView ivPlayMode, View res) {
        // Cycles through the modes in declaration order, and the last mode wraps around to the
        // first.
        playMode = playModes[(playMode.ordinal() + 1) % playModes.length];
        saveSettings();
        setPlayModeIcon(ivPlayMode);
        if (playerController != null) playerController.updatePlayModeIcon();
    }

    private void setupSearchBar(View root) {
        View bar = root.findViewById(R.id.ll_search_bar);
        EditText etSearch = root.findViewById(R.id.et_search);
        ImageView ivClear = root.findViewById(R.id.iv_clear_search);
        ImageView ivToggle = root.findViewById(R.id.iv_toggle_search);

        ivToggle.setOnClickListener(v -> {
            if (bar.getVisibility() == View.GONE) {
                bar.setVisibility(View.VISIBLE);
                etSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(etSearch, 0);
            } else {
                bar.setVisibility(View.GONE);
                etSearch.setText("");
                // Hiding the search bar also clears the filter, so the full list comes back.
                playlistAdapter.setFilter("");
                ivClear.setVisibility(View.GONE);
            }
        });

        etSearch.addTextChangedListener(new InputWatcher(this, playlistAdapter, ivClear, root));

        ivClear.setOnClickListener(v -> etSearch.setText(""));
    }

    /**
     * Requires playlistTitles to be non-null and parallel to playlistPaths, because both lists are
     * trimmed at the same position.
     */
    private void removeVideo(int pos) {
        if (pos < 0 || pos >= playlistPaths.size()) return;
        playlistPaths.remove(pos);
        playlistTitles.remove(pos);
        // Keeps currentIndex on the same item. For example, with current 5, removing 2 makes it 4.
        // Removing the current item itself leaves no item highlighted.
        if (pos < currentIndex) currentIndex--;
        else if (pos == currentIndex) currentIndex = -1;
        if (playlistPaths.isEmpty()) {
            dismissPlaylistDialog();
            playerController.setHasPlaylist(false);
        } else {
            // 重新生成并刷新
            playlistAdapter.setItems(buildVideoItems());
            playlistAdapter.setPlayingPosition(currentIndex);
        }
    }

    private void scrollToCurrent() {
        if (playlistRecycler == null || currentIndex < 0 || playlistAdapter == null) return;
        LinearLayoutManager lm = (LinearLayoutManager) playlistRecycler.getLayoutManager();
        if (lm != null) lm.scrollToPositionWithOffset(currentIndex, playlistRecycler.getHeight() / 3);
    }

    private void setupRecycler() {
        if (playlistAdapter != null) playlistAdapter.setPlayingPosition(currentIndex);
    }

    private void refreshPlayModeIcon() {
        if (playlistDialog != null && playlistDialog.isShowing()) {
            ImageView iv = playlistDialog.findViewById(R.id.iv_play_mode);
            if (iv != null) setPlayModeIcon(iv);
        }
    }

    private void setPlayModeIcon(ImageView iv) {
        if (iv == null) return;
        switch (playMode) {
            case LOOP_ONE:
                iv.setImageResource(R.drawable.ic_player_mode_loop_one);
                break;
            case SHUFFLE:
                iv.setImageResource(R.drawable.ic_player_mode_shuffle);
                break;
            default:
                iv.setImageResource(R.drawable.ic_player_mode_sequence);
        }
    }

    private void updateTotalCount(View root) {
        TextView tv = root.findViewById(R.id.tv_total_count);
        // Shows the visible (filtered) count over the total, for example "3 / 12".
        if (tv != null && playlistAdapter != null) tv.setText(playlistAdapter.getItemCount() + " / " + playlistPaths.size());
    }

    /**
     * playedIndices keeps order. selectedIndices is what shuffle checks to avoid repeats.
     */
    private final List<Integer> playedIndices = new ArrayList<>();
    private final Set<Integer> selectedIndices = new HashSet<>();
    private final Random random = new Random();
}
