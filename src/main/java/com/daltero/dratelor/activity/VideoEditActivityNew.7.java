package com.daltero.dratelor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dmcbig.mediapicker.PickerActivity;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.vedit.bean.MergeItem;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.daltero.view.DragView;
import com.daltero.view.FrameSelectorView;
import com.daltero.view.ObservableHorizontalScrollView;
import com.daltero.view.StateButton;

import java.util.ArrayList;
import app.dratelor.ClickThrottler;
import app.dratelor.MediaRetrieverUtil;
import app.dratelor.MergeItemAdapter;
import app.dratelor.VideoFunctions;

public class VideoEditActivityNew extends BaseActivity {

    private VideoEditParameterBean editParams;
    private boolean anchorFlag;

    private VideoFunctions.ConcatPlan playbackController;
    private ExportParameterBean exportParameter;

    private boolean flagPending = false;
    private boolean hasPendingRefresh = false;
    private volatile boolean pickerOpen = false;

    private volatile boolean isRendering = false;
    private volatile int exportCount = 0;
    private volatile boolean destroyed = false;

    @BindView(R.id.frame_selector)
    FrameSelectorView mFrameSelector;

    @BindView(R.id.dragView)
    DragView mDragView;

    @BindView(R.id.et_scale_width)
    EditText mEtScaleWidth;

    @BindView(R.id.et_scale_height)
    EditText mEtScaleHeight;


    private int pixelsPerSecond;

    @BindView(R.id.rg_compress)
    RadioGroup mRgCompress;

    @BindView(R.id.rg_speed)
    RadioGroup mRgSpeed;

    @BindView(R.id.rg_rotate)
    RadioGroup mRgRotate;

    @BindView(R.id.preview)
    LSOConcatCompositionView mPreview;


    @BindView(R.id.tv_scale)
    TextView mTvScale;


    @BindView(R.id.btn_play)
    StateButton btnPlay;

    private boolean alternateMode = false;

    @BindView(R.id.merge_btn_play)
    StateButton mMergeBtnPlay;

    @BindView(R.id.scroll_view)
    ObservableHorizontalScrollView mScrollView;


    private ArrayList<MergeItem> mergeItems;



    @BindView(R.id.rv_transition_list)
    RecyclerView mTransitionRecyclerView;

    // =========================================================================
    //  Trim bottom sheet
    // =========================================================================

    private static void applyTrimFirst5s(long[] startOut, long[] endOut, long video_maxTime, Runnable refreshPreview, View v) {
        startOut[0] = 0;
        // Clamped to the clip length, so a 3 s clip gets an end of 3000 ms, not 5000.
        endOut[0] = Math.min(5000, video_maxTime);
        refreshPreview.run();
    }

    private static void applyTrimWhole(long[] startOut, long[] endOut, long video_maxTime, Runnable refreshPreview, View v) {
        startOut[0] = 0;
        endOut[0] = video_maxTime;
        refreshPreview.run();
    }

    private static void applyTrimFirst15s(long[] startOut, long[] endOut, long video_maxTime, Runnable refreshPreview, View v) {
        startOut[0] = 0;
        endOut[0] = Math.min(15000, video_maxTime);
        refreshPreview.run();
    }

    private static void applyTrimLast10s(long[] startOut, long video_maxTime, long[] endOut, Runnable refreshPreview, View v) {
        startOut[0] = video_maxTime;
        endOut[0] = Math.max(0, video_maxTime - 10000);
        refreshPreview.run();
    }

    private static void applyTrimFirst10s(long[] startOut, long[] endOut, long video_maxTime, Runnable refreshPreview, View v) {
        startOut[0] = 0;
        endOut[0] = Math.min(10000, video_maxTime);
        refreshPreview.run();
    }

    private static void applyTrimLast5s(long[] startOut, long video_maxTime, long[] endOut, Runnable refreshPreview, View v) {
        startOut[0] = video_maxTime;
        endOut[0] = Math.max(0, video_maxTime - 5000);
        refreshPreview.run();
    }

    private void onTrimConfirmed(MergeItem item, long[] startOut, long[] endOut, int positionNew, BottomSheetDialog dialog, View v) {
        item.trimStartMs = startOut[0];
        item.trimEndMs = endOut[0];
        // The segment array can be shorter than the item list, so the index is checked before
        // writing. The item itself is always updated.
        if (exportParameter != null && exportParameter.getSegments() != null
                && positionNew < exportParameter.getSegments().length) {
            exportParameter.getSegments()[positionNew].trimStartMs = startOut[0];
            exportParameter.getSegments()[positionNew].trimEndMs = endOut[0];
        }
        // The list row is refreshed first, then the preview, and the sheet is closed last.
        mergeAdapter.notifyItemChanged(positionNew);
        refreshTrimPreview();
        dialog.dismiss();
    }

    /**
     * 读取视频原始时长（毫秒）
     */
    private long readDurationMs(String path) {
        // Falls back to 60,000 ms when the duration tag is missing or reading fails. The retriever
        // is released in finally on every path.
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        try {
            mr.setDataSource(path);
            String d = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(d)) {
                return 60_000;
            }
            return Long.parseLong(d);
        } catch (Exception e) {
            LogUtils.e("retrieveDurationMs error: " + e.getMessage());
            return 60_000;
        } finally {
            MediaRetrieverUtil.release(mr);
        }
    }

    /**
     * Whole minutes are not wrapped into hours, e.g. 75,432 ms gives 75 s, so 1 min, 15 s and 4
     * tenths, "01:15.4"; 3,600,000 ms gives "60:00.0".
     */
    private String formatTime(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        long tenths = (milliseconds % 1000) / 100;
        return String.format("%02d:%02d.%d", minutes, seconds, tenths);
    }

    /**
     * Open media picker
     */
    private void openMediaPicker() {
        Intent intent = new Intent(VideoEditActivityNew.this, PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("select_mode", 102);
        intent.putExtra("max_select_count", 8);
        intent.putExtra("max_select_size", 188743680000L);
        // The picker's selection comes back through onActivityResult with request code 2100; at
        // most 8 files can be chosen.
        startActivityForResult(intent, 2100);
    }

    // =========================================================================
    //  Transition recycler
    // =========================================================================

    private MergeItemAdapter mergeAdapter;

    private void setupTransitionList() {
        // Does nothing when the list view is not bound in this layout.
        if (mTransitionRecyclerView == null) return;

        String[] keys = {"concat"};
        String[] names = {"直接拼接"};
        int[] icons = {R.drawable.ic_transition_concat};

        final String[] effectiveKeys = keys;
        final String[] effectiveNames = names;
        final int[] effectiveIcons = icons;

        // The column count equals the number of keys, so every transition sits on one row.
        mTransitionRecyclerView.setLayoutManager(
                new GridLayoutManager(this, effectiveKeys.length));
        mTransitionRecyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_transition, parent, false);
                return new RecyclerView.ViewHolder(v) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                View iv = holder.itemView.findViewById(R.id.iv_transition_icon);
                View tv = holder.itemView.findViewById(R.id.tv_transition_name);
                ((ImageView) iv).setImageResource(effectiveIcons[position]);
                ((TextView) tv).setText(effectiveNames[position]);
                // Every item is drawn as selected. With a single key, the only item is always the
                // current choice.
                holder.itemView.setBackgroundResource(
                        R.drawable.bg_transition_item_selected);
                ((TextView) tv).setTextColor(
                        ContextCompat.getColor(holder.itemView.getContext(), R.color.editOringeColor));

                holder.itemView.setOnClickListener(v -> onTransitionSelected(effectiveKeys, position, v));
            }

            private void onTransitionSelected(String[] keys, int position, View v) {
                if (exportParameter != null) {
                    exportParameter.setTransitionType(keys[position]);
                }
                // Rebinds all items so the highlight follows the new selection.
                notifyDataSetChanged();
            }

            @Override
            public int getItemCount() {
                return effectiveKeys.length;
            }
        });
    }

    // =========================================================================
    //  Export helpers
    // =========================================================================

    private void exportMerged() {
        // An empty or missing list shows a message and exports nothing.
        if (mergeItems == null || mergeItems.isEmpty()) {
            ToastUtils.showShort("请先添加视频");
            return;
        }
        // Stops playback and resets the play buttons before opening the export screen.
        prepareExport();

        String[] paths = new String[mergeItems.size()];
        ExportParameterBean.ConcatSegment[] segments =
                new ExportParameterBean.ConcatSegment[mergeItems.size()];
        // paths and segments are filled index for index with mergeItems, so segment i always
        // describes video i.
        for (int i = 0; i < mergeItems.size(); i++) {
            MergeItem item = mergeItems.get(i);
            paths[i] = item.path;
            segments[i] = new ExportParameterBean.ConcatSegment(item.path, item.trimStartMs, item.trimEndMs);
        }
        ExportParameterBean bean = new ExportParameterBean();
        bean.setTitle(R.string.merge);
        bean.setVideos(paths);
        bean.setSegments(segments);
        // Without an existing export parameter, plain "concat" with a 500 ms transition duration
        // is used.
        bean.setTransitionType(exportParameter != null
                ? exportParameter.getTransitionType() : "concat");
        bean.setTransitionDurationMs(exportParameter != null
                ? exportParameter.getTransitionDurationMs() : 500);
        ExportActivity.start(this, bean);
    }


    @SuppressLint("DefaultLocale")
    private void initBlurEffect(String video_src){
        // An empty path leaves the size fields unchanged. So does a null media info.
        if (TextUtils.isEmpty(video_src)) {
            return;
        }

        MediaInfo mediaInfo = VideoFunctions.getMediaInfo(video_src);

        if (mediaInfo != null) {
            mTvScale.setText(String.format("设置宽度x高度\n(当前分辨率%d×%d)：", mediaInfo.getWidth(), mediaInfo.getHeight()));
            mEtScaleWidth.setText(String.valueOf(mediaInfo.getWidth()));
            mEtScaleHeight.setText(String.valueOf(mediaInfo.getHeight()));
        }
    }



    @Override
    public void onVipRequired() {
        try {
            // Views are not touched once the activity is destroyed or finishing. Any exception is
            // logged rather than rethrown.
            if (destroyed || isFinishing()) return;
            if (mPreview != null) mPreview.startPreview();
            if (btnPlay != null) btnPlay.setText(R.string.btn_pause);
            if (mMergeBtnPlay != null) mMergeBtnPlay.setText("❚❚");
            alternateMode = true;
            if (mScrollView != null) mScrollView.setDragScroll(false);
        } catch (Exception e) {
            Log.e("VideoEditActivityNew", "Exception", e);
        }
    }

    @Override
    public void prepareExport() {
        try {
            // Same guard as above; errors from the preview are only logged.
            if (destroyed) return;
            if (mPreview != null) mPreview.pause();
            if (btnPlay != null) btnPlay.setText(R.string.btn_play);
            if (mMergeBtnPlay != null) mMergeBtnPlay.setText("▶ 播放");
            alternateMode = false;
        } catch (Exception e) {
            Log.e("VideoEditActivityNew", "Exception", e);
        }
    }

    @Override
    public void exportWithVipCheck(VideoEditParameterBean editParams) {
        startExport();
    }

    @Override
    public void startExport() {
        // Repeated taps within the throttle window for this key are ignored, so a double tap
        // starts only one export.
        if (ClickThrottler.isBlocked("export_execute")) return;
        // The preview is paused before validation, so it stays paused even when one of the checks
        // below returns early.
        prepareExport();

        // 压缩率
        float compressRate = 0.7f;
        switch (mRgCompress.getCheckedRadioButtonId()) {
            case R.id.rb_compress_normal:
                compressRate = 0.5f;
                break;
            case R.id.rb_compress_blur:
                compressRate = 0.3f;
                break;
        }

        // Stays 1 unless the 270 option is checked, which gives 2.
        int rotate = 1;

        switch (mRgRotate.getCheckedRadioButtonId()) {
            case R.id.rb_rotate_270:
                rotate = 2;
                break;
        }

        // Any unlisted or unchecked speed option leaves the speed at 1.
        float speed = 1f;

        switch (mRgSpeed.getCheckedRadioButtonId()) {
            case R.id.rb_speed_0_5:
                speed = 0.5f;
                break;
            case R.id.rb_speed_0_75:
                speed = 0.75f;
                break;
            case R.id.rb_speed_1:
                speed = 1f;
                break;
            case R.id.rb_speed_1_5:
                speed = 1.5f;
                break;
            case R.id.rb_speed_2:
                speed = 2f;
                break;
        }

        // Export with audio picking on requires a chosen audio file.
        if (editParams.isOpenPickAudio() && StringUtils.isEmpty(editParams.getAudioPath())) {
            ToastUtils.showShort("请先选择音频文件！");
            return;
        }

        MediaInfo mediaInfo = VideoFunctions.getMediaInfo(editParams.getVideoPath());

        ExportParameterBean exportParameterBean = new ExportParameterBean();

        exportParameterBean.setVIPFunction(editParams.isVIPFunction());
        exportParameterBean.setTitle(editParams.getTitle());
        exportParameterBean.setMediaInfo(mediaInfo);
        // Converts the selector's left edge from pixels to milliseconds, e.g. 150 px at 50 px per
        // second gives 3000 ms. pixelsPerSecond must be non-zero: at zero the double division
        // gives infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        exportParameterBean.setTimeBegin((int)((mFrameSelector.getBodyLeft() * 1.0d / pixelsPerSecond) * 1000));
        exportParameterBean.setTimeEnd((int)((mFrameSelector.getBodyRight() * 1.0d / pixelsPerSecond) * 1000));
        exportParameterBean.setCompressRate(compressRate);
        exportParameterBean.setRotate(rotate);
        exportParameterBean.setSpeed(speed);
        exportParameterBean.setAudioSrc(editParams.getAudioPath());

        if (editParams.isOpenScale()) {
            String inputScaleWidth = mEtScaleWidth.getText().toString();
            String inputScaleHeight = mEtScaleHeight.getText().toString();

            if (StringUtils.isEmpty(inputScaleWidth)
                    || StringUtils.isEmpty(inputScaleHeight)) {
                ToastUtils.showShort("请先输入要导出视频的宽度和高度！");
                return;
            }

            // Non-numeric width or height stops the export with a message instead of throwing.
            try {
                int scale_width = Integer.parseInt(inputScaleWidth);
                int scale_height = Integer.parseInt(inputScaleHeight);
                exportParameterBean.setScaleWidth(scale_width);
                exportParameterBean.setScaleHeight(scale_height);
            } catch (NumberFormatException e) {
                Log.e("VideoEditActivityNew", "Exception", e);
                ToastUtils.showShort("请先输入正确的宽度和高度！");
                return;
            }
        }

        if (editParams.isOpenDragView() || editParams.isOpenAddPic()) {

            String inputLogoPicPath = "";

            if (editParams.isOpenAddPic()) {
                inputLogoPicPath = editParams.getLogoPicPath();

                // A logo path is required only when adding a picture; drag-only mode goes on
                // without one.
                if (StringUtils.isEmpty(inputLogoPicPath)) {
                    ToastUtils.showShort("请先选择水印图片！");
                    return;
                }

                exportParameterBean.setLogoImgPath(inputLogoPicPath);
            }

            // The crop rectangle is read from the first child of the drag view. Its size and
            // offset are divided by the scale below to get source coordinates.
            View cutView = mDragView.getChildAt(0);

            if (cutView == null) {
                ToastUtils.showShort("裁剪信息获取出错！");
                return;
            }

            if (mediaInfo == null) {
                ToastUtils.showShort("裁剪信息获取出错！");
                return;
            }

            // Maps preview pixels to source video pixels. The smaller ratio is the fitted scale,
            // e.g. a 1080×608 preview of a 1920×1080 video gives 0.5625, so a 540 px crop box
            // becomes 960 video pixels.
            double scaleWidth = mPreview.getWidth() * 1.0 / mediaInfo.getWidth();
            double scaleHeight = mPreview.getHeight() * 1.0 / mediaInfo.getHeight();
            double scale = Math.min(scaleWidth, scaleHeight);

            exportParameterBean.setCutWidth((int) (cutView.getWidth()/ scale));
            exportParameterBean.setCutHeight((int) (cutView.getHeight()/ scale));
            exportParameterBean.setCutX((int) (cutView.getX()/ scale));
            exportParameterBean.setCutY((int) (cutView.getY()/ scale));
        }

        // Return the parameters to the caller instead of exporting here
        if (anchorFlag) {
            Intent intent = new Intent();
            intent.putExtra("exportParameterBean", exportParameterBean);
            setResult(RESULT_OK, intent);
            finish();
            return;
        } else {
            // Only the default branch finishes this activity after handing off. Types 35 to 38
            // leave it open.
            switch (editParams.getType()) {
                case 35:
                    exportWithParameters(exportParameterBean);
                    break;
                case 36:
                    fillTextParams(exportParameterBean);
                    break;
                case 37:
                    exportWithConcat(exportParameterBean);
                    break;
                case 38:
                    exportWithMerge(exportParameterBean);
                    break;
                default:
                    ExportActivity.start(this, exportParameterBean);
                    finish();
                    break;
            }
        }
    }

}
