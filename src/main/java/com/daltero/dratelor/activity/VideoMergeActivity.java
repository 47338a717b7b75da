/*
 * Lets the user gather up to 12 videos, reorder, trim or remove them, choose a join effect,
 * preview the joined result and pass the list on to export. Videos arrive as paths in the launch
 * intent or as picker results. After each change to mergeItems, syncExportParams, updateSummary
 * and rebuildPreview keep the export parameters, the totals bar and the preview in step with the
 * list. Preview loads run on one background thread, and each load takes a number from loadId;
 * callbacks that carry an older number are dropped. The destroyed, previewReady and exporting
 * flags control playback, seeking and the export button across threads.
 */
package com.daltero.dratelor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.RequestOptions;
import com.dmcbig.mediapicker.PickerActivity;
import com.dmcbig.mediapicker.entity.Media;
import com.lansosdk.box.LSOConcatVideoLayer;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.vedit.bean.MergeItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dratelor.VideoFunctions;
import app.dratelor.ImageLoader;
import app.dratelor.DurationFormatter;

/**
 * 多视频拼接预览页面
 * 支持 1~12 个视频拼接（多段拼接/转场/拖动排序/删除），预览和导出
 */
public class VideoMergeActivity extends BaseActivity {

    // 预览区域
    private FrameLayout previewContainer;
    /**
     * Composition view that plays the joined clips. onDestroy sets it to null, so callbacks check
     * it before use.
     */
    private LSOConcatCompositionView previewView;
    private View playHintLayout;
    private TextView hintText;
    private ProgressBar loadingProgress;
    private ImageView playOverlay;

    // 预览控制条
    private LinearLayout playBar;
    private TextView curTimeText;
    private SeekBar progressSeekBar;
    private TextView endTimeText;
    private TextView playButton;

    // 统计栏与操作按钮
    private TextView countText;
    private TextView totalDurationText;
    private TextView addButton;
    private TextView transitionButton;  // 转场按钮
    private TextView compatBanner;      // 参数不一致提示
    private TextView exportButton;

    // 列表区域
    private RecyclerView videoList;

    // 数据
    private final ArrayList<MergeItem> mergeItems = new ArrayList<>();
    /**
     * Built over the same mergeItems list, so list edits appear after a notify call. It is created
     * in setMediaList and stays null until the first batch is set.
     */
    private MergeAdapter mergeAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Kept in step with the list by syncExportParams. It is null until setMediaList runs, and
     * every writer checks for that.
     */
    private ExportParameterBean exportParams;

    // 播放状态
    private boolean playing = false;
    /**
     * True while the user drags the play bar, so updateProgress does not move the bar or the time
     * text under the finger.
     */
    private boolean seeking = false;

    // 转场类型
    private String transitionType = "concat";  // 默认直接拼接
    /**
     * Overlap per join in milliseconds. It is used only when transitionType is not "concat", and
     * updateSummary subtracts it once per join.
     */
    private int transitionDurationMs = 500;     // 转场时长(ms)

    // Snackbar 的锚点视图
    private View contentRoot;

    // 后台线程 + 预览加载版本号
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        // A single worker thread, so preview loads queue and run one at a time, in the order
        // rebuildPreview submits them.
        Thread t = new Thread(r, "merge-preview");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Set only after a load completes. onVipRequired and the seek bar listener do nothing until it
     * is true.
     */
    private volatile boolean previewReady = false;
    /**
     * True from the start of a preview load until it completes or fails. While it is set,
     * updateSummary leaves the export button disabled.
     */
    private volatile boolean exporting = false;
    /**
     * Incremented by each rebuildPreview and by onDestroy. A load callback acts only while its
     * captured number still equals this, so results from a superseded load are ignored.
     */
    private volatile int loadId = 0;
    /**
     * Written on the main thread but read from the worker and from posted callbacks, hence
     * volatile. Once it is true, every callback returns early.
     */
    private volatile boolean destroyed = false;

    public VideoMergeActivity() {
        super(R.layout.activity_video_merge);
        titleBarTinted = true;
    }

    // ==================== 启动入口 ====================

    public static void start(Activity activity, String[] videoPaths) {
        // Without storage permission, the intent is sent only from the grant callback, so a
        // refusal leaves the caller where it was. With permission it is sent at once. Paths travel
        // as "video_paths" only when non-empty; otherwise initViews opens the picker.
        if (!AppUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String title = "权限申请";
            String message = "视频拼接功能需要存储权限用于读取和保存视频文件，是否允许授权存储权限？";
            String cancel = "取消";
            String accepted = "允许";
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            AskPermissionUtil.popPermissionTipDlg(activity, title, message, accepted, cancel, permissions, new AskPermissionUtil.DefFullCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted) {
                    Intent intent = new Intent(activity, VideoMergeActivity.class);
                    if (videoPaths != null && videoPaths.length > 0) {
                        intent.putExtra("video_paths", videoPaths);
                    }
                    activity.startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(activity, VideoMergeActivity.class);
            if (videoPaths != null && videoPaths.length > 0) {
                intent.putExtra("video_paths", videoPaths);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * The order matters: views must be bound before listeners and list setup use them, and
     * setupItemTouch needs videoList. Passed paths become Media entries directly; otherwise the
     * picker opens with request 2100.
     */
    @Override
    public void initViews() {
        loadRewardVideo();
        bindViews();
        bindListeners(); // 统一绑定所有监听器
        setupVideoList();
        setupItemTouch(); // 初始化拖拽排序功能

        String[] passedPaths = getIntent().getStringArrayExtra("video_paths");
        if (passedPaths != null && passedPaths.length > 0) {
            ArrayList<Media> media = new ArrayList<>();
            for (String p : passedPaths) {
                // The display name is the text after the last '/' or '\'. For "/sdcard/a/b.mp4"
                // that is "b.mp4"; with neither separator, max(-1, -1) + 1 = 0 keeps the whole
                // path.
                Media m = new Media(p, p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1), 0, 0, 0, 0, "");
                media.add(m);
            }
            setMediaList(media);
        } else {
            pickVideos();
        }
    }

    // ==================== 生命周期 ====================

    @Override
    public void onDestroy() {
        // 先标记销毁，阻止所有新起的回调
        destroyed = true;
        // 主动使所有在途回调失效
        loadId++;
        // destroyed is set and loadId bumped before anything is released, so UI callbacks already
        // queued return early. Clearing previewReady stops play and seek from starting again, and
        // shutdownNow drops queued loads.
        previewReady = false;
        exporting = false;
        // 停掉后台线程
        executor.shutdownNow();
        super.onDestroy();
        // 释放播放器
        try {
            // The view is paused, released and nulled only after the worker is stopped. Later
            // callbacks and the play and pause methods rely on that null.
            if (previewView != null) {
                previewView.pause();
                previewView.release();
                previewView = null;
            }
        } catch (Exception e) {
            LogUtils.e("释放预览异常: " + e.getMessage());
        }
        VideoFunctions.releaseMediaInfoCache();
    }

    /**
     * Only results whose result code is 19901026 and that carry data are handled. An empty pick
     * closes the screen only when nothing is loaded yet. Request 2100 replaces the list and 2101
     * appends to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 19901026) return;
        if (data == null) return;

        ArrayList<Media> selected = data.getParcelableArrayListExtra("select_result");
        if (selected == null || selected.isEmpty()) {
            // 用户取消了选择
            if (mergeItems.isEmpty()) {
                // 初次选择且取消，关闭页面
                finish();
            }
            return;
        }

        if (requestCode == 2100) {
            // 初次选择
            setMediaList(selected);
        } else if (requestCode == 2101) {
            // 添加更多
            addVideos(selected);
        }
    }


    // ==================== 视图绑定 ====================

    @Override
    public void onBackPressed() {
        // 只有在有视频时才需要确认退出
        if (!mergeItems.isEmpty()) {
            // With any clip loaded, back goes through a confirm dialog that calls finish(). With
            // an empty list, the default back handling runs.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("当前编辑尚未导出，确定退出吗？")
                    .setPositiveButton("确定退出", (dialog, which) -> finish())
                    .setNegativeButton("继续编辑", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Looks up every view the screen uses. contentRoot is the window's content view and anchors
     * the Snackbars.
     */
    private void bindViews() {
        previewContainer = (FrameLayout) findViewById(R.id.preview_container);
        previewView = (LSOConcatCompositionView) findViewById(R.id.preview);
        playHintLayout = findViewById(R.id.layout_preview_hint);
        hintText = (TextView) findViewById(R.id.tv_preview_hint);
        loadingProgress = (ProgressBar) findViewById(R.id.progress_loading);
        playOverlay = (ImageView) findViewById(R.id.iv_play_overlay);
        playBar = (LinearLayout) findViewById(R.id.play_bar);
        curTimeText = (TextView) findViewById(R.id.tv_time_cur);
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar_play);
        endTimeText = (TextView) findViewById(R.id.tv_time_end);
        playButton = (TextView) findViewById(R.id.btn_play);
        countText = (TextView) findViewById(R.id.tv_count);
        totalDurationText = (TextView) findViewById(R.id.tv_total_duration);
        addButton = (TextView) findViewById(R.id.btn_add);
        transitionButton = (TextView) findViewById(R.id.btn_transition);
        compatBanner = (TextView) findViewById(R.id.tv_compat_banner);
        videoList = (RecyclerView) findViewById(R.id.rv_videos);
        contentRoot = findViewById(android.R.id.content);

        exportButton = (TextView) findViewById(R.id.btn_export);
    }

    // ==================== 事件绑定 ====================

    /**
     * 统一绑定所有控件的点击监听器
     */
    private void bindListeners() {
        // 返回与导出
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        exportButton.setOnClickListener(this::onExportClick);

        // 添加与转场
        addButton.setOnClickListener(this::onAddClick);
        transitionButton.setOnClickListener(this::onTransitionClick);

        // 播放控制条
        playButton.setOnClickListener(this::onPlayClick);
        playOverlay.setOnClickListener(this::onPlayOverlayClick);
        previewView.setOnClickListener(this::onPreviewClick);
        playHintLayout.setOnClickListener(this::onPickClick);

        // 进度条
        progressSeekBar.setMax(10000);
        // The bar runs from 0 to 10000 as a fixed-point fraction of the total. Touching it pauses
        // playback through prepareExport.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                seeking = true;
                prepareExport();
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                seeking = false;
            }

            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Changes not made by the user are ignored, so setProgress calls from
                // updateProgress never seek. Nothing seeks before a load has completed.
                if (!fromUser || !previewReady) return;
                long totalUs = totalDurationUs();
                // Example: progress 2500 with a 40 s total (40,000,000 µs) gives 0.25 × 40,000,000
                // = 10,000,000 µs, the 10 s mark. The total comes from totalDurationUs, which does
                // not subtract join overlaps.
                long targetUs = (long) (progress / 10000.0 * totalUs);
                if (previewView != null) previewView.seekToTimeUs(targetUs);
                curTimeText.setText(DurationFormatter.formatDuration(targetUs));
            }
        });
    }

    // ==================== 导航 ====================

    private void onBackClick(View v) {
        // The on-screen back button shares the confirm logic of the system back key.
        onBackPressed();
    }

    private void onExportClick(View v) {
        exportVideo();
    }

    // ==================== 操作栏 ====================

    private void onAddClick(View v) {
        pickMoreVideos();
    }

    private void onTransitionClick(View v) {
        showTransitionPicker();
    }

    // ==================== 播放控制 ====================

    private void onPlayClick(View v) {
        // The play button, the overlay and a tap on the preview all go through onLoadingTimeout.
        // It pauses when playing is true and starts playback otherwise.
        onLoadingTimeout();
    }

    private void onPlayOverlayClick(View v) {
        onLoadingTimeout();
    }

    private void onPreviewClick(View v) {
        onLoadingTimeout();
    }

    // ==================== 预览区 ====================

    private void onPickClick(View v) {
        pickVideos();
    }

    // ==================== 转场设置 ====================

    private void showTransitionPicker() {
        // The three arrays are parallel by index: key, label and icon for the same option.
        final String[] transitionTypes = {"concat", "fade", "dissolve", "slide", "wipe"};
        final String[] transitionNames = {"直接拼接", "淡入淡出", "溶解过渡", "滑动过渡", "擦除过渡"};
        final int[] transitionIcons = {R.drawable.ic_transition_concat, R.drawable.ic_transition_fade,
                R.drawable.ic_transition_dissolve, R.drawable.ic_transition_slide, R.drawable.ic_transition_wipe
        };

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheet = LayoutInflater.from(this).inflate(R.layout.dialog_transition_picker, null);
        dialog.setContentView(sheet);

        RecyclerView rvTransitions = (RecyclerView) sheet.findViewById(R.id.rv_transitions);
        rvTransitions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Finds the option that matches the current transitionType. An unmatched value leaves
        // index 0, the "concat" option, marked.
        int currentIdx = 0;
        for (int i = 0; i < transitionTypes.length; i++) {
            if (transitionTypes[i].equals(this.transitionType)) {
                currentIdx = i;
                break;
            }
        }

        final int finalCurrentIdx = currentIdx;
        // A local class, so it can capture the arrays, the sheet and finalCurrentIdx.
        // selectedIndex decides which row shows the ring.
        class TransitionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private int selectedIndex = finalCurrentIdx;

            @Override
            public int getItemCount() {
                return transitionTypes.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_transition_option, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.iv_transition_icon);
                TextView labelView = (TextView) holder.itemView.findViewById(R.id.tv_transition_label);
                View ringView = holder.itemView.findViewById(R.id.view_selected_ring);

                iconView.setImageResource(transitionIcons[position]);
                labelView.setText(transitionNames[position]);

                boolean isSelected = (position == selectedIndex);
                ringView.setVisibility(isSelected ? View.VISIBLE : View.GONE);

                // A tap writes the type to the field and to exportParams at once, then redraws all
                // rows so only one ring shows. The totals and the preview are refreshed only by
                // the confirm button.
                holder.itemView.setOnClickListener(v -> {
                    transitionType = transitionTypes[position];
                    selectedIndex = position;
                    notifyDataSetChanged();

                    transitionButton.setText(transitionNames[position]);
                    if (exportParams != null) {
                        exportParams.setTransitionType(transitionType);
                    }
                    updateDurationVisibility(sheet);
                    ToastUtils.showShort("已选择: " + transitionNames[position]);
                });
            }
        }
        rvTransitions.setAdapter(new TransitionAdapter());

        SeekBar seekDuration = (SeekBar) sheet.findViewById(R.id.seekbar_transition_duration);
        TextView tvDuration = (TextView) sheet.findViewById(R.id.tv_transition_duration);
        // Steps of 50 ms over progress 0 to 40, so the bar spans 0 to 2000 ms. The initial 500 ms
        // maps to progress 10.
        seekDuration.setMax(40); // 100ms~2000ms, step = 50ms
        seekDuration.setProgress(transitionDurationMs / 50);
        tvDuration.setText(transitionDurationMs + "ms");

        seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int prog, boolean fromUser) {
                if (!fromUser) return;
                // The floor keeps the overlap at 100 ms or more: progress 0 gives max(100, 0) =
                // 100, progress 10 gives 500 and progress 40 gives 2000.
                transitionDurationMs = Math.max(100, prog * 50);
                tvDuration.setText(transitionDurationMs + "ms");
                if (exportParams != null) {
                    exportParams.setTransitionDurationMs(transitionDurationMs);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        // Hides the duration row at once when the current type is "concat", since only the other
        // types use it.
        updateDurationVisibility(sheet);

        // Confirm applies the chosen type and duration to the totals and reloads the preview, then
        // closes the sheet.
        sheet.findViewById(R.id.btn_transition_confirm).setOnClickListener(v -> {
            updateSummary();
            rebuildPreview();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Called when the sheet opens and on every option tap. The null check covers a sheet layout
     * without the duration row.
     */
    private void updateDurationVisibility(View sheet) {
        View layoutDuration = sheet.findViewById(R.id.layout_transition_duration);
        if (layoutDuration != null) {
            boolean showDuration = !"concat".equals(transitionType);
            layoutDuration.setVisibility(showDuration ? View.VISIBLE : View.GONE);
        }
    }

    // ==================== 视频选择 ====================

    private void setMediaList(ArrayList<Media> media) {
        // Replaces any existing list. Each clip's length comes from getMediaInfo, with vDuration
        // scaled by 1000 and truncated (12.345 becomes 12345 ms). A null info leaves durationMs as
        // MergeItem set it.
        mergeItems.clear();
        for (Media m : media) {
            MergeItem item = new MergeItem(m.path);
            MediaInfo info = VideoFunctions.getMediaInfo(m.path);
            if (info != null) {
                item.durationMs = (long) (info.vDuration * 1000);
            }
            mergeItems.add(item);
        }

        String[] videoArray = new String[media.size()];
        // Segments here get only a path, with no trim bounds. Later rebuilds go through
        // syncExportParams, which passes each item's trims.
        ExportParameterBean.ConcatSegment[] segArray = new ExportParameterBean.ConcatSegment[media.size()];
        for (int i = 0; i < media.size(); i++) {
            videoArray[i] = media.get(i).path;
            segArray[i] = new ExportParameterBean.ConcatSegment(media.get(i).path);
        }

        // A new bean replaces any earlier one. It carries the current join type and duration, so
        // an earlier choice survives a fresh pick.
        exportParams = new ExportParameterBean();
        exportParams.setTitle(R.string.merge);
        exportParams.setVideos(videoArray);
        exportParams.setSegments(segArray);
        exportParams.setTransitionType(transitionType);
        exportParams.setTransitionDurationMs(transitionDurationMs);

        // 检查参数一致性并显示提示
        VideoFunctions.ConcatPlan plan = VideoFunctions.buildConcatPlan(videoArray);
        showMismatchWarning(plan);

        // The new list gets a new adapter and a re-attached touch helper. setupItemTouch detaches
        // the earlier helper first.
        mergeAdapter = new MergeAdapter(mergeItems);
        videoList.setAdapter(mergeAdapter);

        setupItemTouch();

        updateSummary();

        // 隐藏引导层，显示播放栏
        playHintLayout.setVisibility(View.GONE);
        playBar.setVisibility(View.VISIBLE);
        setupPreview();

        // 首次加入视频 0.8 秒后显示拖拽引导（仅一次）
        showDragGuide();
    }

    /**
     * Sizes the preview box from the first clip, registers listeners on the composition view, then
     * starts the first load. It does nothing without clips or after destroy.
     */
    private void setupPreview() {
        if (destroyed || mergeItems.isEmpty()) return;

        int screenW = screenWidth();
        // The fallback is a 16:9 box: a screen 1080 px wide gives 1080 × 9 / 16 = 607 px.
        int defaultH = (int) (screenW * 9.0 / 16.0);

        // 根据第一个视频调整预览区比例
        MediaInfo info = VideoFunctions.getMediaInfo(mergeItems.get(0).path);
        if (info != null) {
            int vw = info.getWidth();
            int vh = info.getHeight();
            if (vw > 0 && vh > 0) {
                // The height follows the first clip's aspect ratio, capped at 40% of screen
                // height. On a 1080 × 2340 screen, a 1920 × 1080 clip gives round(1080 × 1080 /
                // 1920) = 608. A 1080 × 1920 clip gives 1920, capped to (int)(2340 × 0.40) = 936.
                int actualH = (int) Math.round(screenW * (double) vh / (double) vw);
                // 按实际比例，但最多占屏幕高度的 40%
                int maxH = (int) (screenHeight() * 0.40);
                defaultH = Math.min(actualH, maxH);
            }
        }

        // 直接设置固定高度 + weight=0
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();
        // A fixed height with weight 0 keeps the parent LinearLayout from stretching the box by
        // weight.
        containerParams.height = defaultH;
        containerParams.weight = 0;
        previewContainer.setLayoutParams(containerParams);

        // 异步设定合成尺寸
        previewView.setCompositionSizeAsync(screenW, defaultH, null);

        // Both listeners post their view work with runOnUiThread before touching any view.
        previewView.setOnLanSongSDKErrorListener(error -> runOnUiThread(VideoMergeActivity::showPreviewError));
        previewView.setOnLanSongSDKPlayProgressListener(this::onPlayProgress);

        rebuildPreview();
    }

    private static void showPreviewError() {
        ToastUtils.showShort("预览加载失败");
    }

    /**
     * Posts to the UI thread before updating views.
     */
    private void onPlayProgress(long currentPts, int progressPercent) {
        runOnUiThread(() -> updateProgress(currentPts, progressPercent));
    }

    /**
     * While seeking, skips the bar and time updates so the thumb stays under the finger, but still
     * checks for the end.
     */
    private void updateProgress(long currentPts, int progressPercent) {
        if (destroyed) return;
        if (!seeking) {
            curTimeText.setText(DurationFormatter.formatDuration(currentPts));
            // The percent (0 to 100) is scaled by 100 onto the 0 to 10000 bar, so 37% sets 3700.
            progressSeekBar.setProgress(progressPercent * 100);
        }

        long totalUs = totalDurationUs();
        // Playback counts as ended at 98% or within 200 ms (200,000 µs) of the summed length; with
        // a 30 s total that point is 29.8 s. At the end, the UI returns to paused and the view
        // seeks back to 0, so the next play starts from the beginning.
        boolean isEnd = (progressPercent >= 98.0f)
                || (totalUs > 0 && currentPts >= totalUs - 200_000);

        if (isEnd) {
            playing = false;
            playButton.setText("▶");
            playOverlay.setVisibility(View.VISIBLE);
            progressSeekBar.setProgress(0);
            curTimeText.setText("00:00");
            if (previewView != null) {
                try {
                    previewView.seekToTimeUs(0);
                } catch (Exception e) {
                    LogUtils.e("重置预览位置异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Starts a new preview load for the current list. The new loadId is taken before any other
     * work, so callbacks from earlier loads are ignored from here on. It does nothing on an empty
     * list or after destroy.
     */
    private void rebuildPreview() {
        if (mergeItems.isEmpty() || destroyed) return;
        // 取消正在执行的预览
        exporting = false;
        previewReady = false;
        exporting = true;
        int myLoadId = ++loadId;

        // 显示加载状态
        playButton.setEnabled(false);
        playOverlay.setVisibility(View.GONE);
        setExportEnabled(false);
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
            loadingProgress.setProgress(0);
        }
        hintText.setVisibility(View.VISIBLE);
        hintText.setText("加载中...");

        // 重置播放器
        try {
            // Pauses a running preview before new assets are built, so old playback does not
            // continue during the load.
            if (previewView != null && previewView.isRunning()) {
                previewView.pause();
            }
            progressSeekBar.setProgress(0);
        } catch (Exception e) {
            LogUtils.e("重置预览异常: " + e.getMessage());
        }

        // 在主线程创建 LSOVideoAsset
        final List<LSOVideoAsset> concatList = new ArrayList<>();
        // Assets are created on the main thread before the hand-off. Any failure restores the
        // controls and leaves editing and export usable without a preview.
        try {
            for (MergeItem item : mergeItems) {
                LSOVideoAsset asset = new LSOVideoAsset(item.path);
                concatList.add(asset);
            }
        } catch (Exception e) {
            LogUtils.e("创建预览素材异常: " + e.getMessage());
            exporting = false;
            playButton.setEnabled(true);
            setExportEnabled(true);
            hideProgress();
            hintText.setText("预览加载失败，可正常编辑后导出");
            return;
        }

        // 切到后台线程加入层（不卡主线程）
        executor.execute(() -> startConcat(concatList, myLoadId));
    }

    /**
     * Runs on the worker thread. Hands the assets to the composition view asynchronously. Both
     * callbacks post to the UI thread and check the captured id against loadId and destroyed
     * before doing anything.
     */
    private void startConcat(List<LSOVideoAsset> list, final int id) {
        if (destroyed) return;
        try {
            previewView.addConcatLayerListAsync(list, new OnLanSongSDKAddVideoProgressListener() {
                @Override
                public void onAddVideoProgress(int totalProgress, int current, int index) {
                    runOnUiThread(() -> {
                        if (id != loadId || destroyed) return;
                        if (loadingProgress != null) {
                            loadingProgress.setProgress(totalProgress);
                        }
                        hintText.setVisibility(View.VISIBLE);
                        hintText.setText("加载中..." + totalProgress + "%");
                    });
                }

                @Override
                public void onAddVideoCompleted(final List layers, boolean hasDynamic) {
                    runOnUiThread(() -> {
                        if (id != loadId || destroyed) return;
                        if (previewView == null) return; // 已销毁，回到主线程再检查一次

                        // Ready only now. Clearing exporting lets updateSummary enable export
                        // again, and playback and seeking may begin.
                        previewReady = true;
                        exporting = false;  // 此后才可以 seek 和播放

                        // 隐藏加载指示器
                        playButton.setEnabled(true);
                        setExportEnabled(true);
                        hideProgress();
                        hintText.setVisibility(View.GONE);
                        playHintLayout.setVisibility(View.GONE);
                        playOverlay.setVisibility(View.VISIBLE);

                        // 显示总时长（从预览 Layer 获取，不创建额外资源）
                        if (layers != null && !layers.isEmpty()) {
                            // The end-time text reads the first layer's display duration. If the
                            // cast or the read throws, the error is logged and the label keeps its
                            // earlier text.
                            try {
                                LSOConcatVideoLayer layer = (LSOConcatVideoLayer) layers.get(0);
                                if (layer != null) {
                                    long totalPts = layer.getDisplayDurationUs();
                                    endTimeText.setText(DurationFormatter.formatDuration(totalPts));
                                    progressSeekBar.setProgress(0);
                                }
                            } catch (Exception e) {
                                LogUtils.e("解析预览时长异常: " + e.getMessage());
                            }
                        }

                        // 先开始预览，再延迟暂停
                        if (!destroyed) {
                            // Starts playback, then posts a pause 1.5 s later. The posted pause
                            // checks only destroyed, not the load id.
                            onVipRequired();
                            // 延迟 1.5 秒后暂停
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!destroyed) prepareExport();
                            }, 1500);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A synchronous failure from the add call is reported on the UI thread through
            // onConcatError with the same id.
            runOnUiThread(() -> onConcatError(id));
        }
    }

    /**
     * Ignored when a newer load has started or after destroy. Otherwise the controls come back as
     * in the asset-creation failure path.
     */
    private void onConcatError(int id) {
        if (id != loadId || destroyed) return;
        exporting = false;
        playButton.setEnabled(true);
        setExportEnabled(true);
        hideProgress();
        hintText.setText("预览加载失败，可正常编辑后导出");
    }

    private void hideProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Dimmed to 40% alpha when disabled, so the state is visible whatever the button's own style.
     */
    private void setExportEnabled(boolean enabled) {
        if (exportButton != null) {
            exportButton.setEnabled(enabled);
            exportButton.setAlpha(enabled ? 1.0f : 0.4f);
        }
    }

    // ==================== 播放控制 ====================

    protected void onLoadingTimeout() {
        // Acts as a play/pause toggle based on playing.
        if (playing) {
            prepareExport();
        } else {
            onVipRequired();
        }
    }

    /**
     * Starts playback only after a load has completed and while the view exists. On success the
     * button shows the pause glyph and the overlay hides. An exception is logged and leaves
     * playing unchanged.
     */
    @Override
    public void onVipRequired() {
        if (destroyed || !previewReady || previewView == null) return;
        try {
            previewView.startPreview();
            playing = true;
            playButton.setText("❚❚");
            playOverlay.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("VideoMergeActivity", "Exception", e);
        }
    }

    /**
     * Pauses and shows the play glyph and overlay. Unlike starting, it does not require
     * previewReady. It is called from the seek bar, from export and from the timed pause.
     */
    @Override
    public void prepareExport() {
        if (destroyed || previewView == null) return;
        try {
            previewView.pause();
            playing = false;
            playButton.setText("▶");
            playOverlay.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("VideoMergeActivity", "Exception", e);
        }
    }

    // ==================== 视频列表 ====================

    private void setupVideoList() {
        // A vertical list with default animations for moves and removals.
        videoList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        videoList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Appends picked clips up to the 12-clip limit. With 10 held, remain is 2, so a pick of 5
     * keeps only the first 2. Each addition is followed by sync, notify, summary refresh and
     * preview reload.
     */
    private void addVideos(ArrayList<Media> newVideos) {
        int maxCount = 12;
        int remain = maxCount - mergeItems.size();
        if (remain <= 0) {
            ToastUtils.showShort("已达上限" + maxCount + "个视频");
            return;
        }

        // 不够的数量只添加可用的部分
        if (newVideos.size() > remain) {
            newVideos = new ArrayList<>(newVideos.subList(0, remain));
            ToastUtils.showShort("已选择前" + remain + "个视频，已达上限");
        }

        for (Media media : newVideos) {
            MergeItem item = new MergeItem(media.path);
            MediaInfo info = VideoFunctions.getMediaInfo(media.path);
            if (info != null) {
                item.durationMs = (long) (info.vDuration * 1000);
            }
            mergeItems.add(item);
        }

        syncExportParams();
        mergeAdapter.notifyDataSetChanged();
        updateSummary();
        rebuildPreview();
        // The count reflects the clips actually added after the cut to the remaining room.
        ToastUtils.showShort("已添加" + newVideos.size() + "个视频");
    }

    /**
     * Removes one clip but always keeps at least one. The same sync, refresh and reload sequence
     * follows. A Snackbar offers undo, which puts the same item back at its old index and repeats
     * the sequence.
     */
    private void removeItem(int position) {
        if (position < 0 || position >= mergeItems.size()) return;
        if (mergeItems.size() <= 1) {
            ToastUtils.showShort("至少保留一个视频");
            return;
        }

        // 保存被删除项用于撤销
        MergeItem removed = mergeItems.remove(position);

        syncExportParams();
        mergeAdapter.notifyDataSetChanged();
        updateSummary();
        rebuildPreview();

        // Snackbar 撤销提示
        Snackbar.make(contentRoot, "已删除 " + removed.displayName, Snackbar.LENGTH_LONG)
                .setAction("撤销", v -> {
                    mergeItems.add(position, removed);
                    syncExportParams();
                    mergeAdapter.notifyDataSetChanged();
                    updateSummary();
                    rebuildPreview();
                    ToastUtils.showShort("已撤销删除");
                })
                .show();
    }

    /**
     * Rebuilds videos and segments from the current list order with each item's trim bounds, and
     * rewrites the join type and duration. This keeps exportParams matching reorders, deletions
     * and trims. It does nothing before setMediaList.
     */
    private void syncExportParams() {
        if (exportParams == null) return;
        String[] videos = new String[mergeItems.size()];
        ExportParameterBean.ConcatSegment[] segments = new ExportParameterBean.ConcatSegment[mergeItems.size()];
        for (int i = 0; i < mergeItems.size(); i++) {
            MergeItem item = mergeItems.get(i);
            videos[i] = item.path;
            segments[i] = new ExportParameterBean.ConcatSegment(item.path, item.trimStartMs, item.trimEndMs);
        }
        exportParams.setVideos(videos);
        exportParams.setSegments(segments);
        exportParams.setTransitionType(transitionType);
        exportParams.setTransitionDurationMs(transitionDurationMs);
    }

    /**
     * Writes the count as n/12, plus the total length and the estimated output size.
     */
    private void updateSummary() {
        if (countText != null) {
            countText.setText(mergeItems.size() + "/12个视频");
        }

        long totalMs = 0;
        long totalBytes = 0;
        for (MergeItem item : mergeItems) {
            // A clip's counted length is its trim range when trimStartMs >= 0 and trimEndMs
            // exceeds it. Otherwise it is the known length, and failing that, 60 s.
            long durMs = (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs)
                    ? (item.trimEndMs - item.trimStartMs)
                    : (item.durationMs > 0 ? item.durationMs : 60_000);
            totalMs += durMs;
            // 估算文件大小：文件大小 × (裁剪时长 / 原始时长)
            java.io.File f = new java.io.File(item.path);
            // The size scales the file by the fraction kept: a 100 MB, 40 s file trimmed to 20 s
            // counts as 50 MB.
            if (f.exists() && item.durationMs > 0) {
                double ratio = durMs / (double) item.durationMs;
                totalBytes += (long) (f.length() * ratio);
            } else {
                // 无法获取精确信息时按 5Mbps 估算
                totalBytes += (long) (durMs / 1000.0 * 5 * 1024 * 1024 / 8);
            }
        }

        // The other join types overlap neighbouring clips, so n clips lose n − 1 overlaps. Three
        // 10 s clips with a 500 ms overlap give 30,000 − 2 × 500 = 29,000 ms. The result is
        // clamped at 0.
        if (!"concat".equals(transitionType) && mergeItems.size() > 1) {
            totalMs = Math.max(0, totalMs - (mergeItems.size() - 1) * transitionDurationMs);
        }

        if (totalDurationText != null) {
            totalDurationText.setText("总时长 " + DurationFormatter.formatDuration(totalMs * 1000) + "  ~" + formatSize(totalBytes));
        }

        // 无视频时禁用导出按钮
        if (exportButton != null) {
            // An empty list always disables export. Otherwise export is enabled only when no
            // preview load is in progress.
            if (mergeItems.isEmpty()) {
                setExportEnabled(false);
            } else if (!exporting) {
                setExportEnabled(true);
            }
        }
    }

    /**
     * 格式化文件大小为易读字符串
     */
    private String formatSize(long bytes) {
        // Uses 1024-based units: 500,000 bytes gives "488KB" and 39,321,600 gives "37.5MB"; from
        // 1024³ bytes up, two decimals are shown. Zero or less prints the unknown label. The
        // product 1024³ = 1,073,741,824 fits in an int.
        if (bytes <= 0) return "未知";
        if (bytes < 1024 * 1024) return String.format("%.0fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        return String.format("%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }

    // ==================== 裁剪 ====================

    private void showTrimDialog(int position) {
        // Opens the trim sheet for one clip. Edits live in curStart and curEnd and reach the item
        // only on confirm, so closing the sheet discards them.
        if (position < 0 || position >= mergeItems.size()) return;
        final MergeItem item = mergeItems.get(position);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_trim_video, null);
        dialog.setContentView(dialogView);

        // 校验该项仍在列表中
        int verifyIdx = -1;
        // Finds the item by identity; the title then shows its 1-based position.
        for (int i = 0; i < mergeItems.size(); i++) {
            if (mergeItems.get(i) == item) {
                verifyIdx = i;
                break;
            }
        }
        if (verifyIdx < 0) {
            dialog.dismiss();
            return;
        }

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_trim_title);
        TextView tvDuration = (TextView) dialogView.findViewById(R.id.tv_trim_video_duration);
        ImageView ivThumb = (ImageView) dialogView.findViewById(R.id.iv_trim_thumbnail);
        TextView tvStart = (TextView) dialogView.findViewById(R.id.tv_trim_start);
        TextView tvEnd = (TextView) dialogView.findViewById(R.id.tv_trim_end);
        TextView tvSelected = (TextView) dialogView.findViewById(R.id.tv_trim_selected_duration);
        SeekBar seekStart = (SeekBar) dialogView.findViewById(R.id.seekbar_trim_start);
        SeekBar seekEnd = (SeekBar) dialogView.findViewById(R.id.seekbar_trim_end);
        TextView btnReset = (TextView) dialogView.findViewById(R.id.tv_trim_reset);
        TextView btnConfirm = (TextView) dialogView.findViewById(R.id.tv_trim_confirm);
        // 快捷按钮
        TextView btnFirst5 = (TextView) dialogView.findViewById(R.id.btn_trim_front5);
        TextView btnFirst10 = (TextView) dialogView.findViewById(R.id.btn_trim_front10);
        TextView btnFirst15 = (TextView) dialogView.findViewById(R.id.btn_trim_front15);
        TextView btnLast5 = (TextView) dialogView.findViewById(R.id.btn_trim_last5);
        TextView btnLast10 = (TextView) dialogView.findViewById(R.id.btn_trim_last10);

        tvTitle.setText((verifyIdx + 1) + ". " + item.displayName);

        // A clip of unknown length is treated as 60 s for the bars and the shortcut buttons.
        long videoDurationMs = (item.durationMs > 0) ? item.durationMs : 60_000;
        tvDuration.setText("时长 " + DurationFormatter.formatDuration(videoDurationMs * 1000));

        // 加载缩略图
        {
            // The thumbnail is the frame at 1,000,000 µs (1 s), scaled to 320 × 180.
            RequestOptions opt = new RequestOptions()
                    .override(320, 180)
                    .centerCrop()
                    .placeholder(R.drawable.ic_launcher)
                    .frame(1_000_000L);
            ImageLoader.with(this).load(item.path).options(opt).into(ivThumb);
        }

        // One-element arrays let the lambdas and listeners below change the bounds. The whole clip
        // is selected by default, and an existing valid trim replaces that.
        final long[] curStart = {0};
        final long[] curEnd = {videoDurationMs};

        if (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs) {
            curStart[0] = item.trimStartMs;
            curEnd[0] = item.trimEndMs;
        }

        Runnable refreshUI = () -> {
            tvStart.setText(formatTime(curStart[0]));
            tvEnd.setText(formatTime(curEnd[0]));
            long selDur = curEnd[0] - curStart[0];
            tvSelected.setText("→ " + String.format("%.1f", selDur / 1000.0) + "s");
            // Both bars use a 0 to 10000 scale over the clip length, so 15 s of 60 s is progress
            // 2500.
            seekStart.setProgress((int) (curStart[0] * 10000 / videoDurationMs));
            seekEnd.setProgress((int) (curEnd[0] * 10000 / videoDurationMs));
        };

        refreshUI.run();

        seekStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                if (!f) return;
                // Maps back from the bar: progress 2500 on a 60,000 ms clip gives 15,000 ms. If
                // start reaches end, start is pulled to 500 ms before end (end 12,000 gives start
                // 11,500, never below 0) and the thumb moves to match.
                curStart[0] = p * videoDurationMs / 10000;
                if (curStart[0] >= curEnd[0]) {
                    curStart[0] = Math.max(0, curEnd[0] - 500);
                    s.setProgress((int) (curStart[0] * 10000 / videoDurationMs));
                }
                refreshUI.run();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        seekEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                if (!f) return;
                // Mirrors the start bar. An end at or before start is pushed to 500 ms after
                // start, capped at the clip length.
                curEnd[0] = p * videoDurationMs / 10000;
                if (curEnd[0] <= curStart[0]) {
                    curEnd[0] = Math.min(videoDurationMs, curStart[0] + 500);
                    s.setProgress((int) (curEnd[0] * 10000 / videoDurationMs));
                }
                refreshUI.run();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        // 快捷裁剪按钮
        btnFirst5.setOnClickListener(v -> {
            curStart[0] = 0;
            curEnd[0] = Math.min(5000, videoDurationMs);
            refreshUI.run();
        });
        btnFirst10.setOnClickListener(v -> {
            curStart[0] = 0;
            curEnd[0] = Math.min(10000, videoDurationMs);
            refreshUI.run();
        });
        btnFirst15.setOnClickListener(v -> {
            curStart[0] = 0;
            curEnd[0] = Math.min(15000, videoDurationMs);
            refreshUI.run();
        });
        // The "last N seconds" shortcuts keep the tail: last 10 s of a 25 s clip keeps 15,000 to
        // 25,000. Shorter clips start at 0.
        btnLast5.setOnClickListener(v -> {
            curEnd[0] = videoDurationMs;
            curStart[0] = Math.max(0, videoDurationMs - 5000);
            refreshUI.run();
        });
        btnLast10.setOnClickListener(v -> {
            curEnd[0] = videoDurationMs;
            curStart[0] = Math.max(0, videoDurationMs - 10000);
            refreshUI.run();
        });

        // Reset selects the whole clip; on confirm, explicit bounds from 0 to the clip length are
        // written.
        btnReset.setOnClickListener(v -> {
            curStart[0] = 0;
            curEnd[0] = videoDurationMs;
            refreshUI.run();
        });

        // Writes the bounds to the item, resyncs the export params and redraws just this row when
        // it is found. It then refreshes the totals and reloads the preview. The toast truncates
        // to whole seconds, so 7,800 ms shows 7s.
        btnConfirm.setOnClickListener(v -> {
            item.trimStartMs = curStart[0];
            item.trimEndMs = curEnd[0];

            syncExportParams();

            int finalPos = -1;
            for (int i = 0; i < mergeItems.size(); i++) {
                if (mergeItems.get(i) == item) {
                    finalPos = i;
                    break;
                }
            }
            if (finalPos >= 0) {
                mergeAdapter.notifyItemChanged(finalPos);
            } else {
                mergeAdapter.notifyDataSetChanged();
            }
            updateSummary();
            rebuildPreview();
            dialog.dismiss();
            ToastUtils.showShort("已裁剪 " + ((curEnd[0] - curStart[0]) / 1000) + "s");
        });

        dialog.show();
    }

    // ==================== 导出 ====================

    private void exportVideo() {
        // Refuses an empty list and stops at a missing file. The loop runs from the end, so the
        // missing clip named is the last one in list order.
        if (mergeItems.isEmpty()) {
            ToastUtils.showShort("请先添加视频");
            return;
        }

        // 校验所有文件是否存在
        for (int i = mergeItems.size() - 1; i >= 0; i--) {
            java.io.File f = new java.io.File(mergeItems.get(i).path);
            if (!f.exists()) {
                ToastUtils.showShort("视频文件不存在: " + mergeItems.get(i).displayName);
                return;
            }
        }

        // Playback is paused before handing off to export.
        prepareExport();

        String[] videos = new String[mergeItems.size()];
        ExportParameterBean.ConcatSegment[] segments = new ExportParameterBean.ConcatSegment[mergeItems.size()];
        for (int i = 0; i < mergeItems.size(); i++) {
            MergeItem item = mergeItems.get(i);
            videos[i] = item.path;
            segments[i] = new ExportParameterBean.ConcatSegment(item.path, item.trimStartMs, item.trimEndMs);
        }

        // A fresh bean is built from the list here instead of reusing exportParams. It carries the
        // current order, trims, type and duration.
        ExportParameterBean params = new ExportParameterBean();
        params.setTitle(R.string.merge);
        params.setVideos(videos);
        params.setSegments(segments);
        params.setTransitionType(transitionType);
        params.setTransitionDurationMs(transitionDurationMs);

        ExportActivity.start4(this, params);
    }

    // ==================== 工具方法 ====================

    private void pickVideos() {
        // The first pick uses request 2100 and allows at most min(8, 12) = 8 clips.
        Intent intent = new Intent(this, PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("select_mode", 102);
        int maxCount = 12;
        int batchSize = Math.min(8, maxCount);
        intent.putExtra("max_select_count", batchSize);
        intent.putExtra("max_select_size", 188743680000L);
        this.startActivityForResult(intent, 2100);
    }

    /**
     * Later picks use request 2101, with the batch capped by the room left: 9 held gives 3, and 2
     * held gives min(8, 10) = 8. addVideos cuts again to the remaining room.
     */
    private void pickMoreVideos() {
        if (mergeItems.size() >= 12) {
            ToastUtils.showShort("已达上限12个视频");
            return;
        }
        int maxCount = 12;
        int remain = maxCount - mergeItems.size();
        Intent intent = new Intent(this, PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("select_mode", 102);
        int batchSize = Math.min(8, remain);
        intent.putExtra("max_select_count", batchSize);
        intent.putExtra("max_select_size", 188743680000L);
        this.startActivityForResult(intent, 2101);
    }

    /**
     * 拖拽排序 + 滑动删除 + 选中高亮（ItemTouchHelper）
     */
    private void setupItemTouch() {
        // Vertical drags reorder and horizontal swipes delete.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPos = from.getAdapterPosition();
                int toPos = to.getAdapterPosition();
                // Positions past the clips, which means the trailing add row, are refused, so the
                // footer cannot be swapped into the list. onMove only swaps; resync and reload
                // wait for clearView.
                if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false;
                if (fromPos >= mergeItems.size() || toPos >= mergeItems.size()) return false;
                Collections.swap(mergeItems, fromPos, toPos);
                mergeAdapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int dir) {
                // Swipes on the footer or on the only clip are rejected. In the only-clip case,
                // notifyItemChanged redraws the swiped row back in place.
                int pos = vh.getAdapterPosition();
                if (pos < 0 || pos >= mergeItems.size()) return;
                if (mergeItems.size() <= 1) {
                    mergeAdapter.notifyItemChanged(pos);
                    ToastUtils.showShort("至少保留一个视频");
                    return;
                }
                // Uses the same removal, refresh and undo flow as removeItem.
                MergeItem removed = mergeItems.remove(pos);
                syncExportParams();
                mergeAdapter.notifyDataSetChanged();
                updateSummary();
                rebuildPreview();

                // Snackbar 撤销提示
                Snackbar.make(contentRoot, "已删除 " + removed.displayName, Snackbar.LENGTH_LONG)
                        .setAction("撤销", v -> {
                            mergeItems.add(pos, removed);
                            syncExportParams();
                            mergeAdapter.notifyDataSetChanged();
                            updateSummary();
                            rebuildPreview();
                            ToastUtils.showShort("已撤销删除");
                        })
                        .show();
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // A row must travel 30% of its width to count as swiped.
                return 0.3f;
            }

            @Override
            public float getSwipeEscapeVelocity(float defaultValue) {
                // No fling can reach this speed, so a quick flick never dismisses a row; only
                // distance does.
                return Float.MAX_VALUE;
            }

            // Highlights the row being dragged or swiped and clears the highlight when idle. The
            // adapter reads selectedPosition on the next bind.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (mergeAdapter != null) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE || viewHolder == null) {
                        mergeAdapter.setSelectedPosition(-1);
                    } else {
                        int pos = viewHolder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            mergeAdapter.setSelectedPosition(pos);
                        }
                    }
                }
            }

            // Runs when any drag or swipe ends. The list order is then synced to the export params
            // and the preview reloads once per release, not once per swap.
            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                if (mergeAdapter != null) {
                    mergeAdapter.setSelectedPosition(-1);
                }
                syncExportParams();
                updateSummary();
                rebuildPreview();
            }
        };
        // Detaches any earlier helper, since setMediaList calls this again after initViews.
        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(videoList);
    }

    /**
     * 首次加入视频后 0.8 秒显示拖拽引导提示（仅一次）
     */
    private void showDragGuide() {
        // The hint needs at least two clips and an unset saved flag; it appears 800 ms later.
        if (mergeItems.size() < 2) return;

        SharedPreferences prefs = getSharedPreferences("dratelor_merge", MODE_PRIVATE);
        if (prefs.getBoolean("drag_guide_shown", false)) return;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showDragHint(prefs);
        }, 800);
    }

    private void showDragHint(SharedPreferences prefs) {
        // If the row at position 0 is not laid out yet, nothing shows and the flag stays unset, so
        // a later setMediaList call can try again.
        if (destroyed || videoList == null || mergeAdapter == null) return;

        // 高亮拖拽图标
        RecyclerView.ViewHolder vh = videoList.findViewHolderForAdapterPosition(0);
        if (vh == null) return;

        View dragIcon = vh.itemView.findViewById(R.id.iv_drag);
        if (dragIcon == null) return;

        // The drag icon fades to full opacity over 300 ms, and 2 s later fades back to 0.35
        // through hideDragHint.
        dragIcon.animate().alpha(1f).setDuration(300).start();

        // 显示提示
        Snackbar.make(contentRoot, "长按左侧 ≡ 图标可拖拽排序，左滑可删除", Snackbar.LENGTH_LONG).show();

        // 保存状态，不再显示
        prefs.edit().putBoolean("drag_guide_shown", true).apply();

        // 2 秒后恢复原状
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            hideDragHint(dragIcon);
        }, 2000);
    }

    private void hideDragHint(View dragIcon) {
        if (destroyed || dragIcon == null) return;
        dragIcon.animate().alpha(0.35f).setDuration(300).start();
    }

    /**
     * 显示参数不一致警告（仅在参数不完全一致时显示）
     */
    private void showMismatchWarning(VideoFunctions.ConcatPlan plan) {
        if (compatBanner == null) return;

        // Any one difference shows the banner. If sizes differ with 1920 × 1080 as the largest,
        // the text gains " 分辨率→统一为1920×1080". A 29.97 fps maximum prints 29, because the cast
        // truncates.
        boolean allMatch = plan.sameSize && plan.sameCodec && plan.sameFrameRate;
        if (allMatch) {
            compatBanner.setVisibility(View.GONE);
            return;
        }

        StringBuilder sb = new StringBuilder("⚠ 参数不一致:");
        if (!plan.sameSize) sb.append(" 分辨率→统一为").append(plan.maxWidth).append("×").append(plan.maxHeight);
        if (!plan.sameCodec) sb.append(" 编码→自动转码");
        if (!plan.sameFrameRate) sb.append(" 帧率→统一为").append((int) plan.maxFrameRate).append("fps");

        compatBanner.setText(sb.toString());
        compatBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Minutes, seconds and tenths: 65,432 ms gives "01:05.4".
     */
    private String formatTime(long ms) {
        long sec = ms / 1000;
        long m = sec / 60;
        long s = sec % 60;
        long ss = (ms % 1000) / 100;
        return String.format("%02d:%02d.%d", m, s, ss);
    }

    /**
     * 65,432 ms gives "1:05"; under a minute, 45,000 ms gives "45s".
     */
    private String formatDuration(long ms) {
        long sec = ms / 1000;
        long min = sec / 60;
        long s = sec % 60;
        if (min > 0) return min + ":" + String.format("%02d", s);
        return s + "s";
    }

    private int screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    private int screenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Sums clip lengths with the same trim, known-length and 60 s rules as updateSummary, but does
     * not subtract join overlaps. The result is in microseconds.
     */
    private long totalDurationUs() {
        long total = 0;
        for (MergeItem item : mergeItems) {
            long dur;
            if (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs) {
                dur = item.trimEndMs - item.trimStartMs;
            } else if (item.durationMs > 0) {
                dur = item.durationMs;
            } else {
                dur = 60_000;
            }
            total += dur;
        }
        return total * 1000;
    }

    // ==================== RecyclerView Adapter ====================

    class MergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<MergeItem> items;
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        MergeAdapter(ArrayList<MergeItem> items) {
            this.items = items;
        }

        void setSelectedPosition(int pos) {
            this.selectedPosition = pos;
        }

        /**
         * View type 0 is a clip row; type 1 is the trailing add row at index items.size().
         */
        @Override
        public int getItemViewType(int position) {
            return position < items.size() ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // One more than the clip count for the add row, so the adapter is never empty.
            return items.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_merge_add_new, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_merge_clip, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The add row shows the room left (12 minus the clip count) and is disabled and dimmed
            // at the limit.
            if (getItemViewType(position) == 1) {
                TextView tvAddHint = (TextView) holder.itemView.findViewById(R.id.tv_add_hint);
                if (tvAddHint != null) {
                    int maxCount = 12;
                    int remain = maxCount - items.size();
                    if (remain > 0) {
                        tvAddHint.setText("添加更多视频 (还可添加" + remain + "个)");
                        holder.itemView.setEnabled(true);
                        holder.itemView.setAlpha(1.0f);
                    } else {
                        tvAddHint.setText("已达上限" + maxCount + "个");
                        holder.itemView.setEnabled(false);
                        holder.itemView.setAlpha(0.4f);
                    }
                }
                holder.itemView.setOnClickListener(this::onAddClick);
                return;
            }

            MergeItem item = items.get(position);
            // Existence is checked on every bind, so a deleted file turns its row red without a
            // reload.
            boolean fileExists = new File(item.path).exists();

            TextView tvIndex = (TextView) holder.itemView.findViewById(R.id.tv_index);
            if (tvIndex != null) tvIndex.setText(String.valueOf(position + 1));

            ImageView ivThumb = (ImageView) holder.itemView.findViewById(R.id.iv_thumb);
            if (ivThumb != null) {
                RequestOptions opt = new RequestOptions()
                        .override(160, 90)
                        .centerCrop()
                        .placeholder(R.drawable.ic_launcher)
                        .frame(1_000_000L);
                ImageLoader.with(VideoMergeActivity.this).load(item.path).options(opt).into(ivThumb);
            }

            TextView tvDur = (TextView) holder.itemView.findViewById(R.id.tv_dur);
            if (tvDur != null) {
                if (!fileExists) {
                    tvDur.setText("文件不存在");
                    tvDur.setTextColor(0xFFFF4444);
                } else {
                    long durMs = item.durationMs > 0 ? item.durationMs : 0;
                    tvDur.setText(durMs > 0 ? formatDuration(durMs) : "时长未知");
                    tvDur.setTextColor(0xFFFFFFFF);
                }
            }

            TextView tvName = (TextView) holder.itemView.findViewById(R.id.tv_name);
            if (tvName != null) {
                tvName.setText(item.displayName);
                tvName.setTextColor(fileExists ? 0xFFEEEEEE : 0xFFFF4444);
            }

            // 分辨率显示
            TextView tvResolution = (TextView) holder.itemView.findViewById(R.id.tv_resolution);
            if (tvResolution != null) {
                if (fileExists) {
                    // Reads media info on each bind to show width × height. The label is hidden
                    // when either is unknown or the file is missing.
                    MediaInfo info = VideoFunctions.getMediaInfo(item.path);
                    if (info != null && info.getWidth() > 0 && info.getHeight() > 0) {
                        tvResolution.setText(info.getWidth() + "x" + info.getHeight());
                        tvResolution.setVisibility(View.VISIBLE);
                    } else {
                        tvResolution.setVisibility(View.GONE);
                    }
                } else {
                    tvResolution.setVisibility(View.GONE);
                }
            }

            // 裁剪标签
            TextView tvTrimInfo = (TextView) holder.itemView.findViewById(R.id.tv_trim_info);
            if (tvTrimInfo != null) {
                // The tag shows when the start is past 0, or the end is past 0 but before the
                // clip's length. The label is the kept span: 3,000 to 10,500 ms shows "7.5s".
                if (fileExists && (item.trimStartMs > 0 || (item.trimEndMs > 0 && item.trimEndMs < item.durationMs))) {
                    tvTrimInfo.setText("✂ " + String.format("%.1f", (item.trimEndMs - item.trimStartMs) / 1000.0) + "s (已裁剪)");
                    tvTrimInfo.setVisibility(View.VISIBLE);
                } else {
                    tvTrimInfo.setVisibility(View.GONE);
                }
            }

            View btnTrim = holder.itemView.findViewById(R.id.btn_trim);
            if (btnTrim != null) {
                btnTrim.setEnabled(fileExists);
                btnTrim.setAlpha(fileExists ? 1.0f : 0.4f);
                // The handlers read the holder's current position at click time, since the
                // position at bind time can be out of date after moves.
                btnTrim.setOnClickListener(v -> onTrimClick(holder, v));
            }

            View btnDelete = holder.itemView.findViewById(R.id.btn_delete);
            if (btnDelete != null) {
                btnDelete.setOnClickListener(v -> onDeleteClick(holder, v));
            }

            // 选中高亮
            holder.itemView.setAlpha(position == selectedPosition ? 0.6f : (fileExists ? 1.0f : 0.6f));
            // The selected row gets a translucent tint. Rows with a missing file are dimmed to the
            // same 0.6 alpha as the selected one.
            holder.itemView.setBackgroundColor(position == selectedPosition ? 0x33FD5731 : Color.TRANSPARENT);
        }

        /**
         * A tap on the add row opens the picker while there are fewer than 12 clips.
         */
        private void onAddClick(View v) {
            if (items.size() < 12) {
                pickMoreVideos();
            } else {
                ToastUtils.showShort("最多添加12个视频");
            }
        }

        private void onTrimClick(RecyclerView.ViewHolder vh, View v) {
            int pos = vh.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return;
            showTrimDialog(pos);
        }

        /**
         * removeItem checks the range again.
         */
        private void onDeleteClick(RecyclerView.ViewHolder vh, View v) {
            int pos = vh.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            removeItem(pos);
        }
    }

}
