package com.daltero.dratelor.activity;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.view.FrameSelectorView;
import com.daltero.view.StateButton;

import app.dratelor.VideoFunctions;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Editing screen with a GIF panel (range, quality, width, fps, speed, size estimate) and a text
 * watermark panel sharing one frame selector.
 */
public class VideoEditActivityNew extends BaseActivity {

    // ======================== 成员变量 ========================
    private int durationMs;
    private int pixelsPerSecond;
    private int displayedBodyWidth;
    private int timelineWidth;
    private boolean initialized = false;

    private volatile int exportCount = 0;

    private volatile boolean destroyed = false;
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private final ExecutorService workExecutor =
            Executors.newSingleThreadExecutor(VideoEditActivityNew::newMergeThread);
    private final List<String> pathList = new ArrayList<>();
    /**
     * Posts work back onto the main thread, where views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoFunctions.ConcatPlan playbackController;
    private boolean filterChanged = false;

    // ======================== ButterKnife 绑定 ========================

    // ---------- GIF 面板 ----------
    @BindView(R.id.btn_gif_quick_3s) StateButton mBtnGifQuick3s;
    @BindView(R.id.btn_gif_quick_5s) StateButton mBtnGifQuick5s;
    @BindView(R.id.btn_gif_quick_10s) StateButton mBtnGifQuick10s;
    @BindView(R.id.btn_gif_quick_all) StateButton mBtnGifQuickAll;
    @BindView(R.id.tv_gif_range_hint) TextView mTvGifRangeHint;

    @BindView(R.id.btn_gif_quality) StateButton mBtnGifQuality;
    @BindView(R.id.btn_gif_width) StateButton mBtnGifWidth;
    @BindView(R.id.btn_gif_fps) StateButton mBtnGifFps;
    @BindView(R.id.btn_gif_speed) StateButton mBtnGifSpeed;

    @BindView(R.id.frame_selector) FrameSelectorView mFrameSelector;
    @BindView(R.id.tv_gif_estimated_size) TextView mTvGifEstimatedSize;

    // ---------- 文字面板 ----------
    @BindView(R.id.btn_text_position) StateButton mBtnTextPosition;
    @BindView(R.id.btn_text_bold) StateButton mBtnTextBold;
    @BindView(R.id.btn_text_italic) StateButton mBtnTextItalic;
    @BindView(R.id.btn_text_stroke) StateButton mBtnTextStroke;
    @BindView(R.id.btn_text_bg) StateButton mBtnTextBg;
    @BindView(R.id.btn_text_quick_3s) StateButton mBtnTextQuick3s;
    @BindView(R.id.btn_text_quick_5s) StateButton mBtnTextQuick5s;
    @BindView(R.id.btn_text_quick_10s) StateButton mBtnTextQuick10s;
    @BindView(R.id.btn_text_quick_all) StateButton mBtnTextQuickAll;

    // GIF 状态
    private final int[] GIF_WIDTHS = {240, 360, 480, 640};
    private final String[] RESOLUTION_LABELS = {"240p", "360p", "480p", "640p"};
    private int gifWidthIndex = 2;

    private final int[] FPS_OPTIONS = {5, 8, 10, 12, 15, 20};
    private int gifFpsIndex = 4; // 15fps

    /**
     * Parallel to SPEED_LABELS; every value divides the size estimate, so none may be zero.
     */
    private final float[] SPEED_OPTIONS = {0.5f, 1.0f, 1.5f, 2.0f, 3.0f};
    private final String[] SPEED_LABELS = {"0.5x", "1.0x", "1.5x", "2.0x", "3.0x"};
    private int speedIndex = 1; // 1.0x

    private final String[] QUALITY_LABELS = {"流畅", "标清", "高清", "超清"};
    /**
     * Each row is {index into GIF_WIDTHS, index into FPS_OPTIONS}, in the same order as
     * QUALITY_LABELS; rows must stay distinct for syncQualityIndex to map a pair back to one
     * preset.
     */
    private final int[][] QUALITY_COMBOS = {
            {0, 1}, // 240p + 8fps = 流畅
            {1, 2}, // 360p + 10fps = 标清
            {2, 4}, // 480p + 15fps = 高清
            {3, 5}, // 640p + 20fps = 超清
    };
    /**
     * Index 2 pairs with the initial gifWidthIndex 2 and gifFpsIndex 4, so the first labels agree;
     * change these together.
     */
    private int defaultAnchor = 2; // 默认高清 (480p, 15fps)

    // ========================= GIF 快捷按钮实现 ==========================

    private void applyQuickFilter(int seconds, View view) {
        // Does nothing until the selector is bound and the duration is known.
        if (mFrameSelector == null || durationMs <= 0) return;
        // Selection length in pixels, e.g. 3 s at 100 px/s → 300 px.
        int targetPx = seconds * pixelsPerSecond;
        int endPx = Math.min(displayedBodyWidth, durationMs);
        mFrameSelector.setSelection(endPx, targetPx, durationMs);
        prepareExport();
        if (view != null) {
            // Dims the tapped button for 150 ms as press feedback; a null view skips this.
            view.setAlpha(0.5f);
            view.postDelayed(() -> restoreAlpha(view), 150L);
        }
        filterChanged = true;
    }

    private static void restoreAlpha(View view) {
        view.setAlpha(1.0f);
    }

    // ========================= GIF 参数循环 ==========================

    private void initGifControls() {
        // 初始化按钮显示
        mBtnGifQuality.setText(QUALITY_LABELS[defaultAnchor]);
        mBtnGifWidth.setText(RESOLUTION_LABELS[gifWidthIndex]);
        mBtnGifFps.setText(FPS_OPTIONS[gifFpsIndex] + "fps");
        mBtnGifSpeed.setText(SPEED_LABELS[speedIndex]);

        // 参数点击循环
        mBtnGifQuality.setOnClickListener(v -> cycleGifQuality(v));
        mBtnGifWidth.setOnClickListener(v -> cycleGifWidth(v));
        mBtnGifFps.setOnClickListener(v -> cycleGifFps(v));
        mBtnGifSpeed.setOnClickListener(v -> cycleSpeed(v));

        // 快捷范围按钮
        mBtnGifQuick3s.setOnClickListener(v -> applyQuick3s(v));
        mBtnGifQuick5s.setOnClickListener(v -> applyQuick5s(v));
        mBtnGifQuick10s.setOnClickListener(v -> applyQuick10s(v));
        mBtnGifQuickAll.setOnClickListener(v -> selectAll(v));

        // 初始化范围提示
        updateRangeHint2();
        updateSizeEstimate();

        // 时间轴滑动回调
        if (mFrameSelector != null) {
            mFrameSelector.setOnFrameSelectListener(
                    new FrameSelectorView.OnFrameSelectListener() {
                        @Override
                        public void onFrameChanged(int startMs, int endMs) {
                            updateRangeHint2();
                            updateSizeEstimate();
                        }

                        @Override
                        public void onFrameReleased(int startMs, int endMs) {
                            updateRangeHint2();
                            updateSizeEstimate();
                        }
                    });
        }
    }

    private void cycleGifQuality(View v) {
        // Wraps after the last preset and overwrites any hand-set width and fps with the preset
        // pair.
        defaultAnchor = (defaultAnchor + 1) % QUALITY_LABELS.length;
        gifWidthIndex = QUALITY_COMBOS[defaultAnchor][0];
        gifFpsIndex = QUALITY_COMBOS[defaultAnchor][1];
        mBtnGifQuality.setText(QUALITY_LABELS[defaultAnchor]);
        mBtnGifWidth.setText(RESOLUTION_LABELS[gifWidthIndex]);
        mBtnGifFps.setText(FPS_OPTIONS[gifFpsIndex] + "fps");
        updateSizeEstimate();
    }

    private void cycleGifWidth(View v) {
        gifWidthIndex = (gifWidthIndex + 1) % GIF_WIDTHS.length;
        mBtnGifWidth.setText(RESOLUTION_LABELS[gifWidthIndex]);
        syncQualityIndex();
        updateSizeEstimate();
    }

    private void cycleGifFps(View v) {
        gifFpsIndex = (gifFpsIndex + 1) % FPS_OPTIONS.length;
        mBtnGifFps.setText(FPS_OPTIONS[gifFpsIndex] + "fps");
        syncQualityIndex();
        updateSizeEstimate();
    }

    private void cycleSpeed(View v) {
        speedIndex = (speedIndex + 1) % SPEED_OPTIONS.length;
        mBtnGifSpeed.setText(SPEED_LABELS[speedIndex]);
        updateSizeEstimate();
    }

    // 快捷范围
    private void applyQuick3s(View v) { applyQuickFilter(3, v); }
    private void applyQuick5s(View v) { applyQuickFilter(5, v); }
    private void applyQuick10s(View v) { applyQuickFilter(10, v); }
    private void selectAll(View v) {
        if (mFrameSelector != null && durationMs > 0) {
            mFrameSelector.setSelection(0, durationMs, durationMs);
            prepareExport();
            filterChanged = true;
        }
    }

    private void updateRangeHint2() {
        if (mTvGifRangeHint == null || mFrameSelector == null) return;
        int startMs = (int) ((double)mFrameSelector.getBodyLeft() /  pixelsPerSecond * 1000);
        int endMs = (int) ((double)mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        if (startMs == 0 && endMs == durationMs / pixelsPerSecond * 1000) {
            mTvGifRangeHint.setText("全段时间");
        } else {
            mTvGifRangeHint.setText(formatTimecode(startMs) + " - " +
                    formatTimecode(endMs) + " (" + formatDuration(endMs - startMs) + ")");
        }
    }

    private void updateSizeEstimate() {
        if (mTvGifEstimatedSize == null) return;
        int w = GIF_WIDTHS[gifWidthIndex];
        // Height is taken as 9/16 of the width, e.g. 480 → 270.
        int h = (int)(w * 0.5625f);
        int fps = FPS_OPTIONS[gifFpsIndex];
        float speed = SPEED_OPTIONS[speedIndex];
        float selectedSec = getSelectedSeconds();
        // With no measurable selection a 5 second clip is assumed, so the estimate never reads
        // zero.
        if (selectedSec <= 0) selectedSec = 5.0f;
        // 粗略估算 GIF 体积（MB）
        float sizeMB = w * h * fps * selectedSec / speed / 1.572864E07F;
        // Floors the estimate at 0.1 MB, so the smallest text shown is "约 102 KB".
        sizeMB = Math.max(0.1f, sizeMB);
        String text = sizeMB < 1.0f
                ? String.format(Locale.US, "约 %.0f KB", sizeMB * 1024)
                : String.format(Locale.US, "约 %.1f MB", sizeMB);
        mTvGifEstimatedSize.setText(text);
    }

    /**
     * Recomputes the preset after width or fps is changed by hand, showing "自定义" when no row
     * matches.
     */
    private void syncQualityIndex() {
        for (int i = 0; i < QUALITY_COMBOS.length; i++) {
            if (QUALITY_COMBOS[i][0] == gifWidthIndex
                    && QUALITY_COMBOS[i][1] == gifFpsIndex) {
                defaultAnchor = i;
                mBtnGifQuality.setText(QUALITY_LABELS[i]);
                return;
            }
        }
        // -1 marks a width/fps pair that matches no preset; the next quality click wraps it to (-1
        // + 1) % 4 = 0, the first preset.
        defaultAnchor = -1;
        mBtnGifQuality.setText("自定义");
    }

    private float getSelectedSeconds() {
        // Returns 0 until the selector and scale exist, which avoids dividing by zero;
        // updateSizeEstimate treats 0 as no selection.
        if (mFrameSelector == null || pixelsPerSecond <= 0) return 0;
        // Divides as double so sub-second offsets survive the ×1000; 150 px at 100 px/s gives 1500
        // ms, not 1000.
        int startMs = (int) ((double)mFrameSelector.getBodyLeft() /  pixelsPerSecond * 1000);
        int endMs = (int) ((double)mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        return (endMs - startMs) / 1000.0f;
    }

    private String formatTimecode(int ms) {
        // Truncates to whole seconds; minutes are not wrapped into hours, so 3,600,000 ms shows
        // "60:00".
        int sec = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    private String formatDuration(int ms) {
        float sec = ms / 1000.0f;
        // Under a minute shows one decimal, e.g. 4,200 ms → "4.2秒"; otherwise whole minutes and
        // seconds, 75,500 ms → "1分15秒".
        if (sec < 60) return String.format(Locale.US, "%.1f秒", sec);
        return String.format(Locale.US, "%d分%02d秒",
                (int)sec / 60, (int)sec % 60);
    }

    // ========================= 文字编辑 ==========================

    private void initTextEditor() {
        // 字号滑块
        mSbTextSize.setMax(72);
        // Progress runs 0–72 and is shown as progress + 8, so sizes span 8–80; the initial "32"
        // below matches progress 24.
        mSbTextSize.setProgress(24);
        mTvTextSizeValue.setText("32");
        mSbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar,
                                                     int progress, boolean fromUser) {
                mTvTextSizeValue.setText(String.valueOf(progress + 8));
                refreshWatermark();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        // 位置按钮
        mBtnTextPosition.setText(gridPositionNames[defaultTextPosition]);
        mBtnTextPosition.setOnClickListener(v -> cycleTextPosition(v));

        // 样式按钮
        updateTextButtonColors();
        mBtnTextBold.setOnClickListener(v -> toggleTextBold(v));
        mBtnTextItalic.setOnClickListener(v -> onTrimClick(v));
        mBtnTextStroke.setOnClickListener(v -> toggleTextStroke(v));
        mBtnTextBg.setOnClickListener(v -> toggleTextBg(v));

        // 文字输入实时预览
        mEtTextInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                refreshWatermark();
            }
        });

        // 颜色调色板
        mLlColorDots.removeAllViews();
        // Converts dp to px rounding to nearest; 28 dp at density 2.625 is 73.5 + 0.5 → 74 px.
        int dotSize = (int)(28 * getResources().getDisplayMetrics().density + 0.5f);
        int margin = (int)(4 * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < colorPalette.length; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(dotSize, dotSize);
            lp.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(lp);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(colorPalette[i]);
            if (i == selectedColorIndex) {
                // Stroke width is 3 raw pixels, not scaled by density.
                gd.setStroke(3, 0xFFFF9800);
            }
            dot.setBackground(gd);
            dot.setAlpha(i == selectedColorIndex ? 1.0f : 0.6f);
            // Copies the loop index into a local the lambda can capture.
            int index = i;
            dot.setOnClickListener(v -> selectColorDot(index, v));
            mLlColorDots.addView(dot);
        }

        // 快捷范围按钮
        mBtnTextQuick3s.setOnClickListener(v -> onQuick3sApply(v));
        mBtnTextQuick5s.setOnClickListener(v -> onQuick5sApply(v));
        mBtnTextQuick10s.setOnClickListener(v -> onQuick10sApply(v));
        mBtnTextQuickAll.setOnClickListener(v -> applyFrameRangeSelection(v));

        // 初始化范围标签
        updateRangeHint3();

        // 时间轴滑动回调
        if (mFrameSelector != null) {
            // Same selector as in initGifControls; both methods set its frame listener.
            mFrameSelector.setOnFrameSelectListener(
                    new FrameSelectorView.OnFrameSelectListener() {
                        @Override
                        public void onFrameChanged(int s, int e) {
                            updateRangeHint3();
                        }

                        @Override
                        public void onFrameReleased(int s, int e) {
                            updateRangeHint3();
                        }
                    });
        }

        showWatermark();
    }

    // ---- 文字样式按钮点击 ----

    private void cycleTextPosition(View v) {
        defaultTextPosition = (defaultTextPosition + 1)
                % gridPositionNames.length;
        mBtnTextPosition.setText(gridPositionNames[defaultTextPosition]);
        gesturesEnabled = false;
        resetWatermarkPosition();
    }

    private void toggleTextBold(View v) {
        boldEnabled = !boldEnabled;
        updateTextButtonColors();
        refreshWatermark();
    }

    private void onTrimClick(View v) {
        isTextMode = !isTextMode;
        updateTextButtonColors();
        refreshWatermark();
    }

    private void toggleTextStroke(View v) {
        autoPlayEnabled = !autoPlayEnabled;
        updateTextButtonColors();
        refreshWatermark();
    }

    private void toggleTextBg(View v) {
        backgroundEnabled = !backgroundEnabled;
        updateTextButtonColors();
        refreshWatermark();
    }

}
