/*
 * Runs media-list work for a screen: sorted loading, filling missing thumbnails, the count label,
 * and saving item order. Slow work goes to the injected executor, and results come back to the UI
 * through mainHandler. Thumbnail passes share the cancelled flag and fetchGeneration with refresh
 * and cancel, so an outdated pass stops between items. refresh must be the entry point for
 * thumbnail work, because it clears cancelled only after bumping the generation.
 */
package app.dratelor;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import com.android.video.local.MyVideoApp;
import com.android.video.local.PODbHelper;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.SortOption;
import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * 媒体数据排序更新 Controller：sortOption 管理、视频加载、缩略图补充、
 * 计数标签与顺序持久化逻辑。
 */
public class MediaSortController {

    private static final String TAG = "wnspbfq.app.ggplayer.\u7179\u9b29\u6f88\u7359\u6089\u8309\u5822\u8553\u7dcb\u9928\u77b4\u8598\u8d17";

    // ---- 后台任务 ----
    private final ExecutorService executor;
    private final Handler mainHandler;

    // ---- 状态 ----
    private SortOption sortOption = SortOption.getDefault();
    /**
     * Set by cancel and refresh and cleared only in restartFetch; while set, worker loops stop and
     * queued row refreshes are dropped.
     */
    private volatile boolean cancelled = false;
    /**
     * Bumped on the main thread by refresh; a thumbnail pass stops once it differs from the value
     * read when the pass started.
     */
    private volatile int fetchGeneration = 0;

    // ---- 引用 ----
    private final Activity activity;
    private final VideoListAdapter adapter;

    public MediaSortController(Activity activity, VideoListAdapter adapter,
                               ExecutorService executor, Handler mainHandler) {
        if (activity == null) throw new IllegalArgumentException("activity must not be null");
        if (adapter == null) throw new IllegalArgumentException("adapter must not be null");
        if (executor == null) throw new IllegalArgumentException("executor must not be null");
        if (mainHandler == null) throw new IllegalArgumentException("mainHandler must not be null");
        this.activity = activity;
        this.adapter = adapter;
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    /**
     * A rejected task is only logged, so after executor shutdown a load listener is never called
     * and no order is saved.
     */
    private void execute(final Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            LogUtils.iTag(TAG, "Executor terminated, skipping task");
        }
    }

    // ==================== 排序 Option ====================

    public SortOption getSortOption() {
        return sortOption;
    }

    /**
     * Takes effect on the next load; must be non-null before saveSortOption, which calls name() on
     * it.
     */
    public void setSortOption(SortOption sortOption) {
        this.sortOption = sortOption;
    }

    public void saveSortOption() {
        VideoConfig.put2("SortOption", sortOption.name());
    }

    // ==================== 视频加载 ====================

    public interface ResultListener {
        void onResult(List<POMediaVO> medias);
    }

    /**
     * 加载视频列表（异步，结果在主线程回调）。
     * @param listener 结果回调
     */
    public void load(final ResultListener listener) {
        execute(() -> queryAndDeliver(listener));
    }

    private void queryAndDeliver(final ResultListener listener) {
        // sortOption is read on the worker when the task runs, not when load was called.
        final List<POMediaVO> medias = POMediaVO.getAllSortFiles(sortOption);
        mainHandler.post(() -> deliver(listener, medias));
    }

    private static void deliver(final ResultListener listener, final List<POMediaVO> medias) {
        listener.onResult(medias);
    }

    // ==================== 取消 ====================

    public void cancel() {
        cancelled = true;
    }

    // ==================== 重置 ====================

    public void refresh() {
        cancelled = true;
        // Because restartFetch clears cancelled again, the bumped generation is what stops an
        // older pass still running.
        fetchGeneration++;
        // Posting defers the restart to the main thread, after work already queued there.
        mainHandler.post(this::restartFetch);
    }

    private void restartFetch() {
        cancelled = false;

        execute(this::fetchOnWorker);
    }

    private void fetchOnWorker() {
        fetchMissingThumbnails();
    }

    // ==================== 缩略图获取 & 补充 ====================

    /**
     * 为 adapter 中已有媒体项补充缺失的缩略图。
     * 两阶段处理：
     * <ul>
     *   <li>Stage 1 快速路径 — 当所有媒体 thumb_path 为 null 且磁盘上无缩略图文件时，
     *       整批交给 {@link ThumbnailHelper#ensureThumbnails}。</li>
     *   <li>Stage 2 批量路径 —
     *       <ol>
     *         <li>跳过 thumb_path 已有且文件存在的条目；</li>
     *         <li>计算缩略图文件名，如果磁盘上已存在同名文件，直接设置 thumb_path；</li>
     *         <li>剩余未匹配的交给 ensureThumbnails 批量生成。</li>
     *       </ol>
     *   </li>
     * </ul>
     */
    private void fetchMissingThumbnails() {
        // Captured once; every later check compares it with the live field.
        final int generation = fetchGeneration;
        List<POMediaVO> medias = adapter.getMedias();
        if (medias == null || medias.isEmpty()) return;

        // Only the list is copied; the POMediaVO objects are shared, so thumb_path writes reach
        // the adapter's items.
        List<POMediaVO> list = new ArrayList<>(medias);

        // ---- 扫描磁盘缩略图文件名集合（只扫一次） ----
        Set<String> diskThumbs = new HashSet<>();
        File thumbsDir = new File(MyVideoApp.thumbsDir);
        if (thumbsDir.exists() && thumbsDir.isDirectory()) {
            String[] files = thumbsDir.list();
            if (files != null) Collections.addAll(diskThumbs, files);
        }

        // ---- Stage 1: 快速路径 — 所有条目无缩略图且磁盘无缓存 ----
        boolean allThumbPathNull = true;
        for (POMediaVO m : list) {
            if (m.thumb_path != null) { allThumbPathNull = false; break; }
        }
        // Example: three items with null thumb_path and an empty or missing thumbs directory take
        // this path; one existing thumb file sends them to Stage 2.
        if (allThumbPathNull && diskThumbs.isEmpty()) {
            int extracted = ThumbnailHelper.ensureThumbnails(activity, list);
            if (extracted > 0) {
                LogUtils.iTag(TAG, "fetchMissingThumbnails batch: " + extracted + " extracted (allThumbPathNull + "
                        + "noDiskThumbs)");
                for (POMediaVO m : list) {
                    // Stops notifying once cancelled, superseded or interrupted; paths already
                    // written stay set.
                    if (cancelled || generation != fetchGeneration || Thread.currentThread().isInterrupted()) return;
                    if (m.thumb_path != null) notifyThumbnailUpdated(m);
                }
            }
            return;
        }

        // ---- Stage 2: 批量路径 — 已有的跳过、文件名匹配的直接关联、未匹配的收集后批量提取 ----
        List<POMediaVO> needExtract = new ArrayList<>();
        int matchedCount = 0;

        for (POMediaVO m : list) {
            if (cancelled || generation != fetchGeneration || Thread.currentThread().isInterrupted()) break;

            // 已有有效缩略图 → 跳过
            if (m.thumb_path != null && new File(m.thumb_path).exists()) continue;

            // 尝试按文件名匹配磁盘缩略图
            String md5 = SmService.md5Hex(m.path);
            // Thumbnails on disk are named by the MD5 hex of the media path, so a hit can be
            // linked without extracting.
            if (md5 != null && diskThumbs.contains(md5)) {
                File f = new File(thumbsDir, md5);
                m.thumb_path = f.getAbsolutePath();
                ThumbnailHelper.updateThumbPath(m);
                matchedCount++;
                notifyThumbnailUpdated(m);
            } else {
                needExtract.add(m);
            }
        }

        // 剩余需要提取的交给 helper 批量处理
        if (!needExtract.isEmpty() && !cancelled && generation == fetchGeneration
                && !Thread.currentThread().isInterrupted()) {
            int extracted = ThumbnailHelper.ensureThumbnails(activity, needExtract);
            for (POMediaVO m : needExtract) {
                if (cancelled || generation != fetchGeneration || Thread.currentThread().isInterrupted()) break;
                if (m.thumb_path != null) notifyThumbnailUpdated(m);
            }
            // Example: 2 items linked by name plus 3 extracted logs "5 filled".
            matchedCount += extracted;
        }

        if (matchedCount > 0) {
            LogUtils.iTag(TAG, "fetchMissingThumbnails done: " + matchedCount + " filled");
        }
    }

    private void notifyThumbnailUpdated(final POMediaVO media) {
        mainHandler.post(() -> refreshItem(media));
    }

    private void refreshItem(POMediaVO media) {
        // Checked on the main thread at run time, so refreshes queued before cancel are dropped.
        if (cancelled) return;
        int pos = adapter.findPosition(media._id);
        if (pos >= 0) {
                // The "thumb_path" payload lets the adapter rebind only the thumbnail.
                adapter.notifyItemChanged(pos, "thumb_path");
            }
    }

    // ==================== 计数标签 ====================

    /** 更新计数标签 */
    public void updateCountLabel(TextView countLabel) {
        if (countLabel == null) return;
        long count = adapter != null ? adapter.getItemCount() : 0;
        String sizeLabel = MediaUtils.formatSize(VideoConfig.getFileMinSize());
        String sortLabel = MediaUtils.getSortLabel();
        // Example: 12 items render as "12个视频 | ≥<size> | <sort>".
        countLabel.setText(String.format("%d个视频 | ≥%s | %s", count, sizeLabel, sortLabel));
    }

    // ==================== 顺序持久化 ====================

    /** 将当前列表顺序持久化到数据库 */
    public void persistItemOrder() {
        // Copied on the caller's thread so later reordering does not change what gets written.
        final List<POMediaVO> snapshot = new ArrayList<>(adapter.getMedias());
        execute(() -> persistSortOrder(snapshot));
    }

    private static void persistSortOrder(final List<POMediaVO> items) {
        PODbHelper<POMediaVO> dbh = new PODbHelper<>();
        int updated = dbh.batchUpdateSortOrder(items);
        LogUtils.iTag(TAG, "persistSortOrder: " + updated + " items updated");
    }
}
