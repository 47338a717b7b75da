package com.daltero.dratelor.activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dmcbig.mediapicker.entity.Media;
import com.lansosdk.box.LSOAsset;
import com.lansosdk.box.LSOConcatVideoLayer;
import com.lansosdk.videoeditor.MediaInfo;
import com.daltero.base.BaseActivity;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.vedit.bean.MergeItem;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.daltero.view.DragView;
import com.daltero.view.FrameSelectorView;
import com.daltero.view.ObservableHorizontalScrollView;
import com.daltero.view.StateButton;
import com.daltero.view.TitleLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.dratelor.DurationFormatter;
import app.dratelor.SecondMarkAdapter;
import app.dratelor.ThumbnailAdapter;
import app.dratelor.VideoFunctions;
import app.dratelor.VideoTranscoder;

public class VideoEditActivityNew extends BaseActivity {

    // ==================== UI Views ====================

    @BindView(com.daltero.dratelor.R.id.dragView)
    DragView mDragView;
    @BindView(com.daltero.dratelor.R.id.fl_function)
    FrameLayout mFlFunction;
    @BindView(com.daltero.dratelor.R.id.frame_selector)
    FrameSelectorView mFrameSelector;
    @BindView(com.daltero.dratelor.R.id.ll_transition_panel)
    LinearLayout mLlTransitionPanel;
    @BindView(com.daltero.dratelor.R.id.ll_v_cut)
    LinearLayout mLlVCut;
    @BindView(com.daltero.dratelor.R.id.ll_v_merge)
    View mLlVMerge;
    @BindView(com.daltero.dratelor.R.id.merge_btn_play)
    StateButton mMergeBtnPlay;
    @BindView(com.daltero.dratelor.R.id.re_bottom)
    RelativeLayout mReBottom;
    @BindView(com.daltero.dratelor.R.id.scroll_view)
    ObservableHorizontalScrollView mScrollView;
    @BindView(com.daltero.dratelor.R.id.titleLayout)
    TitleLayout mTitleLayout;
    @BindView(com.daltero.dratelor.R.id.tv_merge_add)
    TextView mTvMergeAdd;
    @BindView(com.daltero.dratelor.R.id.tv_time_end)
    TextView mTvTimeEnd;
    @BindView(com.daltero.dratelor.R.id.tv_tip)
    TextView mTvTip;
    @BindView(com.daltero.dratelor.R.id.tv_transition_toggle)
    TextView mTvTransitionToggle;
    @BindView(com.daltero.dratelor.R.id.view_center)
    View mViewCenter;

    // ==================== State ====================

    private ArrayList<Media> mediaList;
    private int mScrollDistance;
    private ThumbnailAdapter mThumbnailAdapter;
    private VideoEditParameterBean editParams;
    private ExportParameterBean exportParameter;
    private int mScrollerHeight;
    private SecondMarkAdapter mSecondMarkAdapter;
    private VideoFunctions.ConcatPlan concatPlan;
    private int mDragViewWidth;
    private int mFrameSelectorDuration;
    private int mDragViewHeight;
    private int pixelPerSecond;
    private ArrayList<MergeItem> mergeItems;
    private boolean flagPending = false;
    private List<LSOAsset> concatAssets = new ArrayList<>();
    private boolean hasPendingRefresh = false;
    private volatile boolean pickerOpen = false;
    private volatile boolean workRunning = false;
    private volatile int exportCount = 0;
    /**
     * A single thread runs queued transcodes one at a time, in the order they were submitted.
     */
    private final ExecutorService workExecutor = Executors.newSingleThreadExecutor(VideoEditActivityNew::newMergeThread);
    private final List<String> tempFilePaths = new ArrayList<>();
    private volatile boolean destroyed = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int durationIndex = 2;
    private final int[] durationOptions = {5, 8, 10, 12, 15, 20};
    private int speedIndex = 4;
    private final float[] speedOptions = {0.5F, 1.0F, 1.5F, 2.0F, 3.0F};
    private boolean firstLoad = true;
    private boolean alternateMode = false;

    // ==================== Video Loading ====================

    private void transcodeInBackground(String videoPath, String title) {
        // The loading dialog stays up until onTranscodeResult hides it, whether the transcode
        // succeeds or fails.
        showLoading("正在转换" + title + "视频...");
        workExecutor.execute(() -> doTranscode(videoPath, title));
    }

    private void doTranscode(String videoPath, String title) {
        // The transcode call blocks on the worker thread and its return value is the output path,
        // or null on failure. The one-slot array lets the UI-thread lambda below read that value;
        // the listener's completion and error callbacks do nothing.
        String[] result = {VideoTranscoder.transcode(videoPath, new VideoTranscoder.TranscodeListener() {
            @Override
            public void onProgress(int progress) {
                // Progress arrives on the worker thread, so it is posted to the UI thread.
                runOnUiThread(() -> setLoadingMessage("转换进度: " + progress + "%"));
            }
            @Override
            public void onComplete(String outputPath) {}
            @Override
            public void onError(String errorMsg) {}
        })};
        runOnUiThread(() -> onTranscodeResult(result, title));
    }

    private void onTranscodeResult(String[] result, String title) {
        // If the activity was destroyed while transcoding ran, the new file is deleted instead of
        // being recorded or loaded.
        if (destroyed) { VideoTranscoder.deleteTempFile(result[0]); return; }
        if (result[0] != null) {
            // Every transcoded output is recorded in tempFilePaths before it becomes the current
            // video path.
            tempFilePaths.add(result[0]);
            editParams.setVideoPath(result[0]);
            ToastUtils.showShort("已转换为H.264格式");
            hideLoading();
            loadVideo();
        } else {
            hideLoading();
            ToastUtils.showLong(title + "视频转换失败\n建议用其他工具转换为H.264 8-bit后编辑");
            if (!destroyed) finish();
        }
    }

    private void onThumbnailsLoaded(List<?> layers) {
        if (destroyed || isFinishing()) return;
        if (layers == null || layers.size() == 0) return;
        if (!(layers.get(0) instanceof LSOConcatVideoLayer)) {
            ToastUtils.showShort("视频数据格式异常");
            return;
        }
        LSOConcatVideoLayer videoLayer = (LSOConcatVideoLayer) layers.get(0);
        if (videoLayer == null) return;

        // 检查视频缩略图缓存
        String videoPath = editParams.getVideoPath();
        // Thumbnails are cached per video path. Only non-empty lists are stored, and they are
        // stored as a copy.
        List<Bitmap> layers_bitmaps = bitmapCache.get(videoPath);
        if (layers_bitmaps == null) {
            try {
                layers_bitmaps = videoLayer.getDisplayThumbnailList();
            } catch (NullPointerException e) {
                LogUtils.e(e, "getDisplayThumbnailList NPE");
                layers_bitmaps = null;
            }
            if (videoPath != null && layers_bitmaps != null && !layers_bitmaps.isEmpty()) {
                bitmapCache.put(videoPath, new ArrayList<>(layers_bitmaps));
            }
        }
        if (layers_bitmaps == null || layers_bitmaps.size() == 0) {
            ToastUtils.showShort("视频帧预览加载失败，请重试");
            return;
        }
        long videoDurationUs = videoLayer.getDisplayDurationUs();
        // The duration is in microseconds. For example, 12,500,000 µs is 12.5 s.
        double videoDurationSec = videoDurationUs / 1000.0 / 1000.0;
        // The track width is in pixels. At 135 px/s, 12.5 s gives 1687 px.
        mScrollDistance = (int) (pixelPerSecond * videoDurationSec);
        int videoTotalSecond = (int) videoDurationSec;
        // The bound is inclusive, so 12.5 s gets markers for seconds 0 through 12, which is 13
        // markers.
        for (int i = 0; i <= videoTotalSecond; i++) {
            mSecondMarkAdapter.addFrameMarker(i);
        }
        mThumbnailAdapter.setThumbnails(layers_bitmaps);
        // A trailing partial second gets the last frame repeated
        if (videoDurationSec > videoTotalSecond && layers_bitmaps.size() <= videoTotalSecond) {
            mThumbnailAdapter.addThumbnail(layers_bitmaps.get(layers_bitmaps.size() - 1));
        }

        mViewCenter.setVisibility(View.VISIBLE);
        if (editParams.isOpenDragView() || editParams.isOpenAddPic()) {
            mDragView.getLayoutParams().width = mDragViewWidth;
            mDragView.getLayoutParams().height = mDragViewHeight;
            // The drag layout gets a quarter and three quarters of the view size. An 800 px width
            // passes 200 and 600.
            mDragView.setDragLayout(editParams.getDragViewLayout(), mDragViewWidth / 4,
                    mDragViewHeight / 4,
                    (int) (mDragViewWidth * 0.75), (int) (mDragViewHeight * 0.75),
                    false, false);
        }

        // 截取预览效果
        if (editParams.isOpenCutDuration()) {
            ViewGroup.LayoutParams layoutParams = mFrameSelector.getLayoutParams();
            layoutParams.height = mScrollerHeight;
            mFrameSelector.setLayoutParams(layoutParams);
            mFrameSelector.setBodyWidth(mScrollDistance);
            mFrameSelector.setStartPosition(0);
            // The selection starts out covering the whole track, measured in pixels and not in
            // seconds.
            mFrameSelectorDuration = mScrollDistance;
            mFrameSelector.setVisibility(View.VISIBLE);
        }

        if (mTvTimeEnd != null) {
            mTvTimeEnd.setText(DurationFormatter.formatDuration(videoDurationUs));
        }

        onVipRequired();
        prepareExport();

        // onVipRequired runs again 300 ms later. This second call is skipped if the activity has
        // gone away by then.
        mainHandler.postDelayed(this::onPreviewReadyDelayed, 300L);
    }

    private void onPreviewReadyDelayed() {
        if (!destroyed && !isFinishing()) {
            onVipRequired();
        }
    }

    private void onMediaSelected(ArrayList<Media> mediaList) {
        // An empty pick closes the screen only when nothing was ever loaded. Otherwise the current
        // edit is kept.
        if (mediaList.size() == 0) {
            if (this.mediaList == null) { finish(); }
            return;
        }
        // The first non-empty pick sets flagPending and builds the whole merge screen. Every later
        // pick only appends through addMedia.
        boolean isAppend = flagPending;
        if (!isAppend) {
            this.mediaList = mediaList;
            flagPending = true;
        }
        // This runs for appends too, so the video path always becomes the first item of the latest
        // pick.
        editParams.setVideoPath(mediaList.get(0).path);
        String[] paths = new String[mediaList.size()];
        for (int i = 0; i < mediaList.size(); i++) paths[i] = mediaList.get(i).path;
        VideoFunctions.ConcatPlan plan = VideoFunctions.buildConcatPlan(paths);

        if (!isAppend) {
            ExportParameterBean epb = new ExportParameterBean();
            epb.setTitle(editParams.getTitle());
            epb.setVideos(paths);
            ExportParameterBean.ConcatSegment[] segs = new ExportParameterBean.ConcatSegment[mediaList.size()];
            for (int i = 0; i < mediaList.size(); i++) segs[i] = new ExportParameterBean.ConcatSegment(mediaList.get(i).path);
            epb.setSegments(segs);
            exportParameter = epb;
            // Eight seconds span the screen width. A 1080 px screen gives 135 px/s, and the
            // scroller height is then round(168.75), which is 169.
            pixelPerSecond = ScreenUtils.getScreenWidth() / 8;
            mScrollerHeight = Math.round(pixelPerSecond * 1.25f);

            mTitleLayout.setTitle("视频拼接");
            mTitleLayout.setRightClick(this::onTitleRightClick2);
            mTvTip.setText("点击裁剪 | 长按拖拽排序 | +添加");
            mScrollView.setOnScrollListener(new ScrollListener());
            loadRewardVideo();
            setupThumbnailViews();
            setupPreviewWithoutMerge();

            mFlFunction.setVisibility(View.VISIBLE);
            mLlVMerge.setVisibility(View.VISIBLE);
            mLlVCut.setVisibility(View.GONE);
            mScrollView.setVisibility(View.GONE);
            if (mReBottom != null) mReBottom.setVisibility(View.GONE);
            if (mMergeBtnPlay != null) mMergeBtnPlay.setOnClickListener(this::onMergePlayClick);

            setupMergeList(plan);
            setupTransitionList();
            bindAddAndTransitionClicks();

            long totalDurationMs = 0;
            for (int i = 0; i < mergeItems.size(); i++) {
                MediaInfo mi = VideoFunctions.getMediaInfo(mergeItems.get(i).path);
                // Items with no media info add nothing to the total. The value is multiplied by
                // 1000, so 3.5 becomes 3500 ms.
                if (mi != null) totalDurationMs += (long) (mi.vDuration * 1000);
            }
            if (mTvTimeEnd != null && totalDurationMs > 0)
                mTvTimeEnd.setText(DurationFormatter.formatDuration(totalDurationMs * 1000));
            refreshTrimPreview();
            startMergePreview();
        } else {
            addMedia(mediaList);
        }
        updateCompatBanner(plan);
    }

    private void onTitleRightClick2(View v) {
        exportMerged();
    }

    private void onMergePlayClick(View v) {
        // Outside alternateMode the play button only calls onVipRequired. Inside it, the button
        // prepares the export.
        if (!alternateMode) {
            onVipRequired();
        } else {
            prepareExport();
        }
    }

    // ==================== Merge/Transition UI 交互 ====================

    private void bindAddAndTransitionClicks() {
        if (mTvMergeAdd != null) mTvMergeAdd.setOnClickListener(this::onMergeAddClick);
        if (mTvTransitionToggle != null) mTvTransitionToggle.setOnClickListener(this::onTransitionToggleClick);
    }

    private void onMergeAddClick(View v) {
        openMediaPicker();
    }

    private void onTransitionToggleClick(View v) {
        toggleTransitionPanel();
    }

    private void toggleTransitionPanel() {
        // hasPendingRefresh holds the panel's open state. Each click flips it and updates the
        // visibility and arrow text together.
        hasPendingRefresh = !hasPendingRefresh;
        if (mLlTransitionPanel != null) mLlTransitionPanel.setVisibility(hasPendingRefresh ? View.VISIBLE : View.GONE);
        if (mTvTransitionToggle != null) mTvTransitionToggle.setText(hasPendingRefresh ? "转场 ▲" : "转场 ▼");
    }
}
