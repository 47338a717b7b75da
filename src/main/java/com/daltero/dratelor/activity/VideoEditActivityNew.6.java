package com.daltero.dratelor.activity;

import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import com.dmcbig.mediapicker.entity.Media;
import com.lansosdk.videoeditor.MediaInfo;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.MergeItem;

import java.util.ArrayList;
import java.util.Collections;

import app.dratelor.ImageLoader;
import app.dratelor.ImageOptions;
import app.dratelor.MergeItemAdapter;
import app.dratelor.VideoFunctions;
import app.dratelor.DurationFormatter;

/**
 * 视频编辑 Activity - 拼接列表与单段裁剪
 */
public class VideoEditActivityNew extends BaseActivity {

    // 视图引用
    @BindView(R.id.rv_merge_list) RecyclerView mMergeRecyclerView;
    @BindView(R.id.tv_merge_count) TextView mTvMergeCount;
    @BindView(R.id.tv_merge_total_duration) TextView mTvMergeTotalDur;
    @BindView(R.id.tv_compatibility_banner) TextView mTvCompatBanner;
    @BindView(R.id.merge_tv_time_end) TextView mMergeTvTimeEnd;

    // 数据状态
    private ArrayList<Media> mediaList;
    private ArrayList<MergeItem> mergeItems;
    private MergeItemAdapter mergeAdapter;
    private ItemTouchHelper touchHelper;
    private VideoFunctions.ConcatPlan playbackController;
    private int displayedBodyWidth, compositionWidth, compositionHeight;
    private boolean anchorFlag, flagPending = false, hasPendingRefresh = false;
    private volatile boolean pickerOpen = false;

    private void updateMergeCount() {
        if (mTvMergeCount != null && mergeItems != null) {
            mTvMergeCount.setText(mergeItems.size() + "个视频");
        }
    }

    private void refreshTrimPreview() {
        if (mergeItems == null || mergeItems.isEmpty()) {
            if (mTvMergeTotalDur != null) mTvMergeTotalDur.setText("总时长 00:00");
            return;
        }
        long totalMs = 0;
        for (MergeItem item : mergeItems) {
            // A valid trim (start >= 0, end > start) counts only the trimmed span. After that the
            // known length is used, and only as a last resort is the file read again.
            if (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs) {
                totalMs += (item.trimEndMs - item.trimStartMs);
            } else if (item.durationMs > 0) {
                totalMs += item.durationMs;
            } else {
                totalMs += readDurationMs(item.path);
            }
        }
        if (mTvMergeTotalDur != null) {
            // Both labels receive ms × 1000, the same scaling the trim dialog uses, e.g. 90000 ms
            // is passed as 90000000.
            mTvMergeTotalDur.setText("总时长 " + DurationFormatter.formatDuration(totalMs * 1000));
        }
        if (mMergeTvTimeEnd != null) {
            mMergeTvTimeEnd.setText(DurationFormatter.formatDuration(totalMs * 1000));
        }
    }

    private void updateCompatBanner(VideoFunctions.ConcatPlan controller) {
        if (mTvCompatBanner == null) return;
        // The banner is hidden only when size, codec and frame rate all match. Otherwise it lists
        // each differing parameter.
        if (controller.sameSize && controller.sameCodec && controller.sameFrameRate) {
            mTvCompatBanner.setVisibility(View.GONE);
        } else {
            StringBuilder sb = new StringBuilder("⚠ 参数不一致:");
            if (!controller.sameSize) sb.append(" 分辨率(统一为")
                    .append(controller.maxWidth).append("×").append(controller.maxHeight).append(")");
            if (!controller.sameCodec) sb.append(" 编码(自动转码)");
            if (!controller.sameFrameRate) sb.append(" 帧率(统一为")
                    .append((int) controller.maxFrameRate).append("fps)");
            mTvCompatBanner.setText(sb.toString());
            mTvCompatBanner.setVisibility(View.VISIBLE);
        }
    }

    private void setupMergeList(VideoFunctions.ConcatPlan controller) {
        this.playbackController = controller;
        // Rebuilt from mediaList on every call, keeping the picker order.
        mergeItems = new ArrayList<>();
        for (int i = 0; i < mediaList.size(); i++) {
            Media m = mediaList.get(i);
            MergeItem item = new MergeItem(m.path);
            MediaInfo info = VideoFunctions.getMediaInfo(m.path);
            // vDuration is in seconds, e.g. 12.5 s gives 12500 ms. If no info is available,
            // durationMs is left unchanged.
            if (info != null) item.durationMs = (long)(info.vDuration * 1000);
            mergeItems.add(item);
        }
        mergeAdapter = new MergeItemAdapter(mergeItems);
        mMergeRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mMergeRecyclerView.setAdapter(mergeAdapter);

        ItemTouchHelper.SimpleCallback cb = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder tv) {
                int f = vh.getAdapterPosition(), t = tv.getAdapterPosition();
                // Targets beyond the list are refused. Negative positions skip the swap but still
                // report the move as handled.
                if (f >= mergeItems.size() || t >= mergeItems.size()) return false;
                if (f >= 0 && t >= 0) {
                    Collections.swap(mergeItems, f, t);
                    mergeAdapter.notifyItemMoved(f, t);
                }
                return true;
            }
            @Override public void onSwiped(RecyclerView.ViewHolder vh, int dir) {}
            @Override public boolean isLongPressDragEnabled() { return true; }
            @Override public void onSelectedChanged(RecyclerView.ViewHolder vh, int state) {
                super.onSelectedChanged(vh, state);
                // Highlights the row while it is dragged and clears the highlight when the state
                // returns to idle.
                if (mergeAdapter != null) mergeAdapter.setItemHighlighted(vh, state != ItemTouchHelper.ACTION_STATE_IDLE);
            }
            // Runs once when a drag ends, so export settings, the total and the preview are
            // rebuilt once per drag rather than on every swap step.
            @Override public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                if (mergeAdapter != null) mergeAdapter.setItemHighlighted(vh, false);
                updateExportParams();
                refreshTrimPreview();
                startMergePreview();
            }
        };
        touchHelper = new ItemTouchHelper(cb);
        touchHelper.attachToRecyclerView(mMergeRecyclerView);

        mergeAdapter.setOnTrimClickListener(this::showTrimDialog);
        mergeAdapter.setOnItemClickListener(this::showTrimDialog);
        mergeAdapter.setOnDeleteClickListener(this::removeItem);
        mergeAdapter.setOnAddClickListener(this::openMediaPicker);

        updateMergeCount();
        refreshTrimPreview();
    }

    // ==================== 裁剪功能 ====================

    private void showTrimDialog(int position) {
        if (mergeItems == null || position >= mergeItems.size()) return;
        MergeItem item = mergeItems.get(position);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_trim_video, null);
        dialog.setContentView(view);

        TextView tvTitle = view.findViewById(R.id.tv_trim_title);
        TextView tvDuration = view.findViewById(R.id.tv_trim_video_duration);
        ImageView ivThumbnail = view.findViewById(R.id.iv_trim_thumbnail);
        TextView tvStart = view.findViewById(R.id.tv_trim_start);
        TextView tvEnd = view.findViewById(R.id.tv_trim_end);
        TextView tvSelected = view.findViewById(R.id.tv_trim_selected_duration);
        SeekBar seekStart = view.findViewById(R.id.seekbar_trim_start);
        SeekBar seekEnd = view.findViewById(R.id.seekbar_trim_end);
        TextView tvReset = view.findViewById(R.id.tv_trim_reset);
        TextView tvConfirm = view.findViewById(R.id.tv_trim_confirm);
        TextView btnFront5 = view.findViewById(R.id.btn_trim_front5);
        TextView btnFront10 = view.findViewById(R.id.btn_trim_front10);
        TextView btnFront15 = view.findViewById(R.id.btn_trim_front15);
        TextView btnLast5 = view.findViewById(R.id.btn_trim_last5);
        TextView btnLast10 = view.findViewById(R.id.btn_trim_last10);

        tvTitle.setText((position + 1) + ". " + item.displayName);
        // An unknown length falls back to 60000 ms. This also keeps the progress divisions below
        // from dividing by zero.
        long videoDurMs = item.durationMs > 0 ? item.durationMs : 60000;
        tvDuration.setText("时长 " + DurationFormatter.formatDuration(videoDurMs * 1000));

        ImageOptions opts = new ImageOptions().centerCrop()
                .placeholder(R.drawable.ic_launcher).frameTimeUs(1000000L);
        ImageLoader.with(this).load(item.path).apply(opts).into(ivThumbnail);

        // One-element arrays let the listeners and lambdas change values captured from this
        // method.
        long[] trimStart = new long[]{0};
        long[] trimEnd = new long[]{videoDurMs};
        // An earlier trim is restored only if it is a valid range. Otherwise the whole clip is
        // selected.
        if (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs) {
            trimStart[0] = item.trimStartMs;
            trimEnd[0] = item.trimEndMs;
        }

        Runnable refresh = () -> updateTrimLabels(tvStart, trimStart, tvEnd, trimEnd,
                tvSelected, seekStart, videoDurMs, seekEnd);
        refresh.run();

        seekStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean user) {
                // Ignores progress set from code, including the setProgress calls made by refresh,
                // so those updates do not feed back into the trim values.
                if (!user) return;
                // Progress is read as ten-thousandths of the clip length, e.g. p=2500 on a 60000
                // ms clip gives 15000 ms. videoDurMs is long, so the product does not overflow
                // int.
                trimStart[0] = p * videoDurMs / 10000;
                // Keeps the start at least 500 ms before the end, but never below 0. The bar is
                // snapped back so the thumb matches the clamped value.
                if (trimStart[0] >= trimEnd[0]) {
                    trimStart[0] = Math.max(0, trimEnd[0] - 500);
                    sb.setProgress((int)(trimStart[0] * 10000 / videoDurMs));
                }
                refresh.run();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        seekEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean user) {
                if (!user) return;
                trimEnd[0] = p * videoDurMs / 10000;
                // Keeps the end at least 500 ms after the start, capped at the clip length.
                if (trimEnd[0] <= trimStart[0]) {
                    trimEnd[0] = Math.min(videoDurMs, trimStart[0] + 500);
                    sb.setProgress((int)(trimEnd[0] * 10000 / videoDurMs));
                }
                refresh.run();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });

        btnFront5.setOnClickListener(v -> animateScroll(trimStart, trimEnd, videoDurMs, refresh, v));
        btnFront10.setOnClickListener(v -> applyTrimFirst10s(trimStart, trimEnd, videoDurMs, refresh, v));
        btnFront15.setOnClickListener(v -> applyTrimFirst15s(trimStart, trimEnd, videoDurMs, refresh, v));
        btnLast5.setOnClickListener(v -> applyTrimLast5s(trimEnd, videoDurMs, trimStart, refresh, v));
        btnLast10.setOnClickListener(v -> applyTrimLast10s(trimEnd, videoDurMs, trimStart, refresh, v));
        tvReset.setOnClickListener(v -> applyTrimWhole(trimStart, trimEnd, videoDurMs, refresh, v));

        // Nothing in this dialog writes to item. The edited range is handed over only when confirm
        // is tapped.
        tvConfirm.setOnClickListener(v -> onTrimConfirmed(item, trimStart, trimEnd, position, dialog, v));
        dialog.show();
    }

    private void updateTrimLabels(TextView tvStart, long[] trimStart, TextView tvEnd,
                                   long[] trimEnd, TextView tvSelected, SeekBar seekStart,
                                   long videoDurMs, SeekBar seekEnd) {
        tvStart.setText(formatTime(trimStart[0]));
        tvEnd.setText(formatTime(trimEnd[0]));
        // The selected span is shown in seconds with one decimal, e.g. 7250 ms is shown as 7.3s.
        tvSelected.setText("→ " + String.format("%.1f", (trimEnd[0] - trimStart[0]) / 1000.0) + "s");
        // Inverse of the listener mapping, e.g. 15000 ms of 60000 ms gives progress 2500.
        seekStart.setProgress((int)(trimStart[0] * 10000 / videoDurMs));
        seekEnd.setProgress((int)(trimEnd[0] * 10000 / videoDurMs));
    }
}
