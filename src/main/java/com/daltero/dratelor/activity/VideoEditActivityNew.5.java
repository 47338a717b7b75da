package com.daltero.dratelor.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dmcbig.mediapicker.entity.Media;
import com.lansosdk.box.LSOConcatVideoLayer;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.vedit.bean.MergeItem;
import com.daltero.view.FrameSelectorView;
import com.daltero.view.StateButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.dratelor.MergeItemAdapter;
import app.dratelor.ThumbnailListProvider;
import app.dratelor.VideoFunctions;
import app.dratelor.VideoTranscoder;
import app.dratelor.ItemAdapterFactory;
import app.dratelor.DurationFormatter;

/**
 * Edits a list of videos merged into one, with a concatenated preview loaded off the main thread.
 */
public class VideoEditActivityNew extends BaseActivity  {

    @BindView(R.id.preview)
    LSOConcatCompositionView mPreview;
    @BindView(R.id.btn_play)
    StateButton btnPlay;
    @BindView(R.id.tv_time_end)
    TextView mTvTimeEnd;
    @BindView(R.id.frame_selector)
    FrameSelectorView mFrameSelector;
    @BindView(R.id.view_center)
    View mViewCenter;

    // ===== 合并模式控件 =====
    @BindView(R.id.merge_btn_play)
    StateButton mMergeBtnPlay;
    @BindView(R.id.merge_tv_time_end)
    TextView mMergeTvTimeEnd;
    @BindView(R.id.merge_progress_bar)
    ProgressBar mMergeProgressBar;
    @BindView(R.id.tv_tip)
    TextView mTvTip;

    private int displayedBodyWidth;

    private ExportParameterBean exportParameter;
    private ArrayList<MergeItem> mergeItems; // 合并模式下的视频列表

    private boolean isTextMode = false;
    private int pixelsPerSecond;
    private VideoFunctions.ConcatPlan playbackController;
    private ArrayList<Media> mediaList;

    private ThumbnailListProvider filterListener;
    private int currentTabIndex;
    private ItemAdapterFactory frameLoader;
    private MergeItemAdapter mergeAdapter;


    private int compositionWidth;
    private int compositionHeight;
    private int durationMs;
    private boolean anchorFlag;

    // ===== 预览加载状态机 =====
    private boolean hasPendingRefresh = false;
    /**
     * Set only when a load completes and its version is current.
     */
    private volatile boolean pickerOpen = false;     // 预览是否已加载完成
    /**
     * True from the start of a load until it succeeds or fails.
     */
    private volatile boolean isRendering = false;    // 是否正在加载预览

    // ===== 预览加载版本计数器（防止取消后旧回调覆盖新UI） =====
    private volatile int exportCount = 0;

    // ===== 预览加载独立子线程（串行执行，不占用主线程） =====
    private final ExecutorService workExecutor =
            Executors.newSingleThreadExecutor(runnable -> newMergeThread(runnable));



    // 转码生成的临时文件路径
    private final List<String> tempFilePaths = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 启动拼接预览 */
    private void startMergePreview() {
        // An empty or null list leaves the UI unchanged.
        if (mergeItems == null || mergeItems.isEmpty()) return;

        // 正在加载时：取消旧加载，重新开始
        if (isRendering) {
            LogUtils.i("startMergePreviewBackground: 取消旧的预览加载，重新开始");
            isRendering = false;
        }

        pickerOpen = false;
        isRendering = true;

        if (mTvTip != null) mTvTip.setText("预览加载中…");
        if (btnPlay != null) btnPlay.setEnabled(false);
        if (mMergeBtnPlay != null) mMergeBtnPlay.setEnabled(false);

        // 重置预览分辨率并暂停播放
        try {
            if (mPreview.isRunning()) {
                mPreview.pause();
            }
            mPreview.setCompositionSizeAsync(compositionWidth, compositionHeight, null);
            if (mMergeProgressBar != null) mMergeProgressBar.setProgress(0);
        } catch (Exception e) {
            LogUtils.e("重置预览异常: " + e.getMessage());
        }

        // 在当前线程准备 assets，必要时先转码
        final List assets = new ArrayList<>();
        boolean anyTranscoded = false;
        try {
            for (MergeItem item : mergeItems) {
                MediaInfo info = VideoFunctions.getMediaInfo(item.path);
                if (info != null && VideoTranscoder.needsTranscode(info)) {
                    String formatDesc = VideoTranscoder.describeFormat(info);
                    LogUtils.i("拼接预览: 视频\"" + item.displayName + "\"需要转码 (" + formatDesc + ")");
                    String outPath = VideoTranscoder.transcode(item.path, null);
                    if (outPath != null) {
                        tempFilePaths.add(outPath);
                        // Later loads and the export use the transcoded file. The temp path is
                        // recorded so it stays tracked.
                        item.path = outPath;
                        anyTranscoded = true;
                    } else {
                        ToastUtils.showLong("视频\"" + item.displayName + "\"(" + formatDesc
                                + ")转换失败\n建议用其他工具转换为H.264 8-bit后编辑");
                        isRendering = false;
                        if (mTvTip != null) mTvTip.setText("预览加载失败，可正常编辑后导出");
                        if (btnPlay != null) btnPlay.setEnabled(true);
                        return;
                    }
                }
            }
            if (anyTranscoded) {
                ToastUtils.showShort("部分视频已转换为H.264格式");
            }

            // 为每个视频创建 LSOVideoAsset
            for (MergeItem item : mergeItems) {
                assets.add(new LSOVideoAsset(item.path));
            }
        } catch (Exception e) {
            Log.e("VideoEditActivityNew", "Exception", e);
            String msg = e.getMessage() != null ? e.getMessage() : "";
            // The format hint is shown only when the message mentions lack of support. Other
            // failures show just the tip text.
            if (msg.contains("not support") || msg.contains("codec does not support")) {
                ToastUtils.showLong("某视频格式暂不支持预览\n建议用其他工具转换为H.264后编辑");
            }
            isRendering = false;
            if (mTvTip != null) mTvTip.setText("预览加载失败，可正常编辑后导出");
            if (btnPlay != null) btnPlay.setEnabled(true);
            return;
        }

        // addConcatLayerListAsync 放到工作线程执行
        final int expectedCount = ++exportCount;
        // The counter is bumped before submitting, so every callback from an earlier load sees a
        // different value and is dropped. This is what actually supersedes an older load; clearing
        // isRendering above does not stop it.
        workExecutor.execute(() -> {
            addConcatLayers(assets, expectedCount);
        });
    }

    /** 添加拼接图层（addConcatLayerListAsync 异步调用，回调回主线程） */
    private void addConcatLayers(List assets, int expectedCount) {
        try {
            mPreview.addConcatLayerListAsync(assets, new OnLanSongSDKAddVideoProgressListener() {
                @Override
                public void onAddVideoProgress(int percent, int index, int total) {
                    runOnUiThread(() -> {
                        // Stale progress from a superseded load must not overwrite the tip text of
                        // the current one.
                        if (expectedCount != exportCount) return;
                        if (mTvTip != null) mTvTip.setText("预览加载中…" + percent + "%(" + index + "/" + total + ")");
                    });
                }

                @Override
                public void onAddVideoCompleted(List layers, boolean success) {
                    runOnUiThread(() -> {
                        // A superseded completion is ignored entirely, so its layers never reach
                        // the timeline and the buttons keep the state of the newer load.
                        if (expectedCount != exportCount) {
                            LogUtils.i("预览加载完成但版本不匹配，忽略旧回调");
                            return;
                        }
                        if (layers == null || layers.isEmpty()) {
                            showPreviewFailed();
                            return;
                        }
                        applyPreviewLayer(layers);
                        pickerOpen = true;
                        isRendering = false;
                        if (mTvTip != null) mTvTip.setText("点击裁剪 | 长按拖拽排序 | +添加");
                        if (btnPlay != null) btnPlay.setEnabled(true);
                        if (mMergeBtnPlay != null) mMergeBtnPlay.setEnabled(true);
                    });
                }
            });
        } catch (Exception e) {
            // This handles only a synchronous throw from the SDK call. It is still filtered by the
            // version check.
            runOnUiThread(() -> handlePreviewFailure(expectedCount));
        }
    }

    private void handlePreviewFailure(int expectedCount) {
        // Failures from a superseded load, or after the list is gone, are ignored.
        if (mergeItems == null || expectedCount != exportCount) return;
        showPreviewFailed();
    }

    private void showPreviewFailed() {
        isRendering = false;
        if (mTvTip != null) mTvTip.setText("预览加载失败，可正常编辑后导出");
        if (btnPlay != null) btnPlay.setEnabled(true);
        if (mMergeBtnPlay != null) mMergeBtnPlay.setEnabled(true);
    }

    /** 将合并结果应用到预览组件 */
    private void applyPreviewLayer(List layers) {
        // Only the first layer is used for thumbnails and duration. Any other type of result is
        // silently skipped.
        if (layers == null || layers.isEmpty() || !(layers.get(0) instanceof LSOConcatVideoLayer)) return;
        // 取第一个拼接图层获取缩略图和时长
        LSOConcatVideoLayer layer = (LSOConcatVideoLayer) layers.get(0);
        if (layer == null) return;
        // 用拼接列表哈希作缓存key，列表顺序变了就重新拿缩略图
        String cacheKey = "merge_" + Integer.toHexString(mergeItems != null ? mergeItems.hashCode() : 0);
        List<Bitmap> bitmaps = bitmapCache.get(cacheKey);
        if (bitmaps == null) {
            try { bitmaps = layer.getDisplayThumbnailList(); }
            catch (NullPointerException e) { bitmaps = null; }
            if (bitmaps != null && !bitmaps.isEmpty()) {
                // A copy is cached, so later changes to the list the SDK returned do not alter the
                // cache.
                bitmapCache.put(cacheKey, new ArrayList<>(bitmaps));
            }
        }
        if (bitmaps == null || bitmaps.isEmpty()) return;

        // 使用实际显示时长
        long displayDurationUs = layer.getDisplayDurationUs();
        // The SDK reports microseconds. durationMs holds a pixel width rather than a time:
        // 12,500,000 µs is 12.5 s, which at 100 pixels per second gives 1250.
        double totalDuration = displayDurationUs / 1000.0 / 1000.0; // seconds
        durationMs = (int) (totalDuration * pixelsPerSecond);

        // The seconds are truncated, and slots run from 0 to totalSeconds inclusive, so 12.5 s
        // yields 13 slots.
        int totalSeconds = (int) totalDuration;
        frameLoader.clear();
        for (int i = 0; i <= totalSeconds; i++) frameLoader.addItem(i);
        filterListener.clear();
        filterListener.setFrames(bitmaps);
        // Pads the strip with a repeat of the last frame when the clip has a partial final second
        // and there are too few frames for it. For example, 12.5 s with 12 bitmaps gives 13 frames
        // for the 13 second slots.
        if (totalDuration > totalSeconds && bitmaps.size() <= totalSeconds) {
            filterListener.addFrame(bitmaps.get(bitmaps.size() - 1));
        }

        if (mFrameSelector != null) {
            ViewGroup.LayoutParams params = mFrameSelector.getLayoutParams();
            params.height = currentTabIndex;
            mFrameSelector.setLayoutParams(params);
            mFrameSelector.setBodyWidth(durationMs);
            mFrameSelector.setStartPosition(0);
            displayedBodyWidth = durationMs;
            mFrameSelector.setVisibility(View.VISIBLE);
        }

        if (mTvTimeEnd != null) mTvTimeEnd.setText(DurationFormatter.formatDuration(displayDurationUs));
        if (mMergeTvTimeEnd != null) mMergeTvTimeEnd.setText(DurationFormatter.formatDuration(displayDurationUs));
        if (mMergeProgressBar != null) mMergeProgressBar.setProgress(0);
        mViewCenter.setVisibility(View.VISIBLE);

        refreshTrimPreview();

        onVipRequired();
        // 延迟 1.5 秒调用 prepareExport
        mainHandler.postDelayed(() -> onDelayedSeek(), 1500);
    }

    private void onDelayedSeek() {
        prepareExport();
    }

    /** 添加视频到合并列表 */
    private void addMedia(ArrayList<Media> files) {
        if (mergeItems == null || exportParameter == null) return;
        for (Media f : files) {
            MergeItem item = new MergeItem(f.path);
            // 获取视频时长
            MediaInfo info = VideoFunctions.getMediaInfo(f.path);
            if (info != null)
                item.durationMs = (long)(info.vDuration * 1000);
            mergeItems.add(item);
        }
        updateExportParams();
        mergeAdapter.notifyDataSetChanged();
        updateMergeCount();
        refreshTrimPreview();
        // 已加载预览或加载中 → 刷新预览界面
        if (pickerOpen || isRendering) startMergePreview();
        ToastUtils.showShort("已添加" + files.size() + "个视频，共" + mergeItems.size() + "个");
    }

    /** 移除视频 */
    private void removeItem(int index) {
        if (mergeItems == null || index < 0 || index >= mergeItems.size()) return;
        // The merge list never drops below one item.
        if (mergeItems.size() <= 1) {
            ToastUtils.showShort("至少保留一个视频");
            return;
        }
        mergeItems.remove(index);
        updateExportParams();
        mergeAdapter.notifyDataSetChanged();
        updateMergeCount();
        refreshTrimPreview();
        // Removal always reloads the preview, unlike adding.
        startMergePreview();
        ToastUtils.showShort("已删除，当前" + mergeItems.size() + "个");
    }

    /** 同步 ExportParameterBean */
    private void updateExportParams() {
        // Both arrays are rebuilt in list order, one entry per item. This must run after every
        // change to mergeItems so that export matches the list.
        if (exportParameter == null || mergeItems == null) return;
        String[] paths = new String[mergeItems.size()];
        ExportParameterBean.ConcatSegment[] seg = new ExportParameterBean.ConcatSegment[mergeItems.size()];
        for (int i = 0; i < mergeItems.size(); i++) {
            MergeItem item = mergeItems.get(i);
            paths[i] = item.path;
            seg[i] = new ExportParameterBean.ConcatSegment(item.path, item.trimStartMs, item.trimEndMs);
        }
        exportParameter.setVideos(paths);
        exportParameter.setSegments(seg);
    }

}
