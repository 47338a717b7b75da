package com.daltero.dratelor.activity;

import android.content.Intent;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import com.dmcbig.mediapicker.entity.Media;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.vedit.bean.MergeItem;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.daltero.view.DragView;
import com.daltero.view.FrameSelectorView;
import com.daltero.view.StateButton;

import java.util.ArrayList;
import app.dratelor.MergeItemAdapter;
import app.dratelor.ThumbnailListProvider;
import app.dratelor.VideoFunctions;

public class VideoEditActivityNew extends BaseActivity {

    // ==================== 成员变量 ====================

    // 数据列表
    private ArrayList<MergeItem> mergeItems;
    private ArrayList<Media> mediaList;

    // 编辑参数
    private ExportParameterBean exportParameterBean;
    private VideoEditParameterBean editParams;
    private VideoFunctions.ConcatPlan playbackController;
    private boolean filterChanged = false;
    private int durationMs;
    private boolean anchorFlag = false;
    private boolean configureFlag;

    // 视频渲染尺寸
    private int compositionWidth;
    private int compositionHeight;

    // GIF 贴纸控件
    private ImageView gifPreviewView;

    private ItemTouchHelper touchHelper;
    private MergeItemAdapter mergeAdapter;
    private ThumbnailListProvider filterListener;

    private int pixelsPerSecond; // 每秒对应的像素数

    // ==================== GIF 贴纸状态 ====================
    private float stickerOpacity = 1f;

    // ==================== 预设常量 ====================
    private final String[] qualityLabels = {"流畅", "标清", "高清", "超清"};

    private final int[][] cornerIndexes = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};
    private int defaultAnchor = 2;
    private int defaultTextPosition = 4;

    // ==================== 预设滤镜 ====================
    private void applyPreset5(View v) {
        applyQuickFilter(5, v);
    }

    private void applyPreset10(View v) {
        applyQuickFilter(10, v);
    }

    // ==================== 帧选择器同步 ====================

    private void onPreviewClick(View v) {
        if (mFrameSelector != null && durationMs > 0) {
            // Selects the whole clip, 0..durationMs, and is skipped until durationMs is positive.
            mFrameSelector.setSelectionRange(0, durationMs, durationMs);
            prepareExport();
            // Selecting the full range counts as a change even when the range was already full.
            filterChanged = true;
        }
    }

    private void syncFrameSelector() {
        if (mTvFilterRangeHint == null || mFrameSelector == null) return;
        // 选区像素坐标 → 毫秒
        int startMs = (int) ((double) mFrameSelector.getBodyLeft() / pixelsPerSecond * 1000);
        int endMs = (int) ((double) mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        if (startMs == 0 && endMs == durationMs / pixelsPerSecond * 1000) {
            mTvFilterRangeHint.setText("全段时间");
        } else {
            mTvFilterRangeHint.setText(formatTimecode(startMs) + " - " + formatTimecode(endMs)
                    + " (" + formatDuration(endMs - startMs) + ")");
        }
    }

    /** 获取 DragView 中第一个子视图的位置和尺寸 */
    private float[] getDragChildRect() {
        if (mDragView == null) return null;
        if (mDragView.getChildCount() == 0) return null;
        View child = mDragView.getChildAt(0);
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) return null;
        // Returns {x, y, width, height}, or null before the child has been laid out with a
        // positive size.
        return new float[]{child.getX(), child.getY(), child.getWidth(), child.getHeight()};
    }

    /** 获取视频在 DragView 中的显示区域 */
    private float[] getVideoRect() {
        if (mDragView == null || compositionWidth <= 0 || compositionHeight <= 0) return null;

        float dragW = mDragView.getWidth();
        float dragH = mDragView.getHeight();
        if (dragW <= 0 || dragH <= 0) return null;

        // 居中偏移（视频在 DragView 内居中显示）
        float xOffset = (dragW - compositionWidth) / 2f;
        float yOffset = (dragH - compositionHeight) / 2f;

        Log.d("VideoEditActivityNew", "getVideoRectInDragView: dragView=" + dragW + "x" + dragH
                + " videoRender=" + compositionWidth + "x" + compositionHeight
                + " offset=[" + xOffset + "," + yOffset + "]");

        return new float[]{xOffset, yOffset, compositionWidth, compositionHeight};
    }

    // ==================== GIF 贴纸控件 ====================

    @BindView(R.id.sb_sticker_scale) SeekBar mSbStickerScale;
    @BindView(R.id.tv_sticker_scale_value) TextView mTvStickerScaleValue;
    @BindView(R.id.sb_sticker_rotation) SeekBar mSbStickerRotation;
    @BindView(R.id.tv_sticker_rotation_value) TextView mTvStickerRotationValue;
    @BindView(R.id.btn_sticker_angle_0) StateButton mBtnStickerAngle0;
    @BindView(R.id.btn_sticker_angle_45) StateButton mBtnStickerAngle45;
    @BindView(R.id.btn_sticker_angle_90) StateButton mBtnStickerAngle90;
    @BindView(R.id.btn_sticker_angle_180) StateButton mBtnStickerAngle180;
    @BindView(R.id.sb_sticker_opacity) SeekBar mSbStickerOpacity;
    @BindView(R.id.tv_sticker_opacity_value) TextView mTvStickerOpacityValue;
    @BindView(R.id.btn_sticker_flip_h) StateButton mBtnStickerFlipH;
    @BindView(R.id.btn_sticker_flip_v) StateButton mBtnStickerFlipV;
    @BindView(R.id.btn_sticker_reset) StateButton mBtnStickerReset;
    @BindView(R.id.btn_sticker_remove) StateButton mBtnStickerRemove;
    @BindView(R.id.btn_sticker_quick_3s) StateButton mBtnStickerQuick3s;
    @BindView(R.id.btn_sticker_quick_5s) StateButton mBtnStickerQuick5s;
    @BindView(R.id.btn_sticker_quick_10s) StateButton mBtnStickerQuick10s;
    @BindView(R.id.btn_sticker_quick_all) StateButton mBtnStickerQuickAll;

    @BindView(R.id.tv_filter_range_hint) TextView mTvFilterRangeHint;
    @BindView(R.id.btn_pick_gif) StateButton mBtnPickGif;
    @BindView(R.id.ll_v_gif_sticker) View mLlVGifSticker;
    @BindView(R.id.frame_selector) FrameSelectorView mFrameSelector;
    @BindView(R.id.dragView) DragView mDragView;

    /** 初始化 GIF 贴纸控件 */
    private void initStickerControls() {
        // 强调色
        int accentColor = ThemeManager.getAccentColor2(this);
        // 将强调色应用到文字
        if (mTvStickerScaleValue != null) mTvStickerScaleValue.setTextColor(accentColor);
        if (mTvStickerRotationValue != null) mTvStickerRotationValue.setTextColor(accentColor);
        // 将强调色应用到按钮
        if (mBtnStickerQuickAll != null) mBtnStickerQuickAll.getBackground().setTint(accentColor);
        // 将强调色应用到整个面板
        if (mLlVGifSticker != null) setTextColorRecursive(mLlVGifSticker, accentColor);
        // 选择 GIF 按钮
        mBtnPickGif.setOnClickListener(this::openGifPicker);
        // 缩放滑块（progress 0~290 → 10%~300%）
        mSbStickerScale.setMax(290);
        // The label is 10 + progress, so 0..290 shows 10%..300%; progress 20 shows 30%.
        mSbStickerScale.setProgress(20); // 初始 30%
        mTvStickerScaleValue.setText("30%");
        mSbStickerScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                mTvStickerScaleValue.setText((10 + progress) + "%");
                resizeSticker();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        // 角度滑块（0~720 → 0.0~360.0°，0.5°步进）
        mSbStickerRotation.setMax(720);
        mSbStickerRotation.setProgress(0);
        mTvStickerRotationValue.setText("0°");
        mSbStickerRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress counts half-degrees, so 0..720 maps to 0.0..360.0°; progress 91 gives
                // 45.5°.
                stickerRotation = progress / 2f; // 0.5°步进
                mTvStickerRotationValue.setText(String.format("%.1f°", stickerRotation));
                if (gifPreviewView != null) gifPreviewView.setRotation(stickerRotation);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        // 角度滑块双击复位
        mSbStickerRotation.setOnTouchListener(new View.OnTouchListener() {
            private long lastClickTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A double tap is two ACTION_UPs under 300 ms apart. lastClickTime updates on
                // every release, so a third quick tap resets again.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastClickTime < 300) {
                        // 双击恢复默认
                        mSbStickerRotation.setProgress(0);
                        // setProgress does not call the listener when progress is already 0, so
                        // rotation, label and preview are reset here as well.
                        stickerRotation = 0;
                        mTvStickerRotationValue.setText("0°");
                        if (gifPreviewView != null) gifPreviewView.setRotation(0);
                    }
                    lastClickTime = currentTime;
                }
                // Returning false lets the SeekBar still handle the touch, so dragging keeps
                // working.
                return false;
            }
        });
        // 角度按钮
        View.OnClickListener angleListener = this::onAngleClicked;
        mBtnStickerAngle0.setOnClickListener(angleListener);
        mBtnStickerAngle45.setOnClickListener(angleListener);
        mBtnStickerAngle90.setOnClickListener(angleListener);
        mBtnStickerAngle180.setOnClickListener(angleListener);
        // 透明度滑块
        mSbStickerOpacity.setMax(100);
        mSbStickerOpacity.setProgress(100);
        mTvStickerOpacityValue.setText("100%");
        mSbStickerOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress 0..100 maps to alpha 0.0..1.0; 40 gives 0.4.
                stickerOpacity = progress / 100f;
                mTvStickerOpacityValue.setText(progress + "%");
                if (gifPreviewView != null) gifPreviewView.setAlpha(stickerOpacity);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        // 翻转按钮
        mBtnStickerFlipH.setOnClickListener(this::onFlipHClicked);
        // A flip button at 0.5 alpha means that flip is off, and at 1 alpha it is on.
        mBtnStickerFlipH.setAlpha(0.5f);
        mBtnStickerFlipV.setOnClickListener(this::onFlipVClicked);
        mBtnStickerFlipV.setAlpha(0.5f);
        // 重置按钮
        mBtnStickerReset.setOnClickListener(this::onResetClicked);
        // 删除按钮
        mBtnStickerRemove.setOnClickListener(this::onRemoveStickerClicked);
        // 快捷时长
        mBtnStickerQuick3s.setOnClickListener(this::applyQuickRange3s);
        mBtnStickerQuick5s.setOnClickListener(this::applyQuickRange5s);
        mBtnStickerQuick10s.setOnClickListener(this::applyQuickRange10s);
        mBtnStickerQuickAll.setOnClickListener(this::setFullRange);
        // 刷新范围提示
        updateRangeHint();
    }

    private void openGifPicker(View v) {
        Intent intent = new Intent(this, com.daltero.dratelor.activity.GifStickerPickerActivity.class);
        // The chosen GIF returns through onActivityResult under request code 1002.
        startActivityForResult(intent, 1002);
    }

    private void onAngleClicked(View v) {
        int angle = 0;
        int id = v.getId();
        if (id == R.id.btn_sticker_angle_0) angle = 0;
        else if (id == R.id.btn_sticker_angle_45) angle = 45;
        else if (id == R.id.btn_sticker_angle_90) angle = 90;
        else if (id == R.id.btn_sticker_angle_180) angle = 180;
        // Progress is twice the angle, so 45° becomes 90. This fires the listener, which writes a
        // "45.0°" label; the line after setting stickerRotation rewrites it as "45°".
        mSbStickerRotation.setProgress(angle * 2);
        stickerRotation = angle;
        mTvStickerRotationValue.setText(angle + "°");
        if (gifPreviewView != null) {
            gifPreviewView.setRotation(stickerRotation);
        }
    }

    private void onFlipHClicked(View v) {
        flipX = !flipX;
        applyFlip();
        mBtnStickerFlipH.setAlpha(flipX ? 1f : 0.5f);
    }

    private void onFlipVClicked(View v) {
        flipY = !flipY;
        applyFlip();
        mBtnStickerFlipV.setAlpha(flipY ? 1f : 0.5f);
    }

    private void onResetClicked(View v) {
        mSbStickerScale.setProgress(20);
        mTvStickerScaleValue.setText("30%");
        mSbStickerRotation.setProgress(0);
        stickerRotation = 0;
        mTvStickerRotationValue.setText("0°");
        mSbStickerOpacity.setProgress(100);
        stickerOpacity = 1f;
        mTvStickerOpacityValue.setText("100%");
        flipX = false;
        flipY = false;
        mBtnStickerFlipH.setAlpha(0.5f);
        mBtnStickerFlipV.setAlpha(0.5f);
        if (gifPreviewView != null) {
            gifPreviewView.setRotation(0);
            // Flip and resize are reapplied only when a preview exists. Otherwise only the
            // controls and the stored values reset.
            gifPreviewView.setAlpha(1f);
            applyFlip();
            resizeSticker();
        }
    }

    private void onRemoveStickerClicked(View v) {
        if (exportParameter != null) {
            exportParameter.setGifStickerPath(null);
        }
        outputPath = null;
        mTvGifName.setText("未选择");
        // The preview is dropped only when it is still attached. A detached preview keeps its
        // reference.
        if (gifPreviewView != null && gifPreviewView.getParent() != null) {
            ((ViewGroup) gifPreviewView.getParent()).removeView(gifPreviewView);
            gifPreviewView = null;
        }
        if (mDragView != null) mDragView.setVisibility(View.GONE);
        stickerRotation = 0f;
        stickerOpacity = 1f;
        flipX = false;
        flipY = false;
        fullRange = true;
        rangeStart = 0;
        // rangeLength -1 together with fullRange true means the sticker covers the whole clip.
        rangeLength = -1; // -1 表示全段
        // The scale listener runs resizeSticker here. It does nothing visible because the preview
        // may already be null.
        if (mSbStickerScale != null) mSbStickerScale.setProgress(20); // 30%
        if (mSbStickerRotation != null) mSbStickerRotation.setProgress(0);
        if (mSbStickerOpacity != null) mSbStickerOpacity.setProgress(100);
        if (mBtnStickerFlipH != null) mBtnStickerFlipH.setAlpha(0.5f);
        if (mBtnStickerFlipV != null) mBtnStickerFlipV.setAlpha(0.5f);
        updateRangeHint();
        // Marks the edit as changed so later steps treat the sticker settings as modified.
        filterChanged = true;
    }

    private void applyQuickRange3s(View v) {
        fullRange = false;
        rangeStart = 0;
        // Quick ranges always begin at rangeStart 0. fullRange false makes rangeLength take effect
        // in place of the full span.
        rangeLength = 3;
        updateRangeHint();
        filterChanged = true;
    }

    private void applyQuickRange5s(View v) {
        fullRange = false;
        rangeStart = 0;
        rangeLength = 5;
        updateRangeHint();
        filterChanged = true;
    }
}
