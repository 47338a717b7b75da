package com.daltero.dratelor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import com.lansosdk.box.LSOAsset;
import com.lansosdk.videoeditor.FilterLibrary;
import com.lansosdk.videoeditor.FilterList;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.daltero.view.DragView;
import com.daltero.view.FrameSelectorView;
import com.daltero.view.MoveLayout;
import com.daltero.view.StateButton;

import java.util.ArrayList;
import java.util.List;
import app.dratelor.ThumbnailListProvider;
import app.dratelor.VideoFunctions;

/**
 * Video editing screen. It holds the watermark overlay inside a DragView, an inline filter picker,
 * and a frame-range selector whose pixel positions are converted to milliseconds through
 * pixelsPerSecond.
 */
public class VideoEditActivityNew extends BaseActivity {

    private VideoEditParameterBean editParams;
    private int compositionWidth;
    private int compositionHeight;
    private VideoFunctions.ConcatPlan playbackController;
    private int currentTabIndex;
    private TextView statusText;
    private int displayedBodyWidth;
    private int durationMs;

    // ---- 内联滤镜选择器面板 ----
    @BindView(R.id.rv_filter_picker_inline)
    RecyclerView mRvFilterPickerInline;
    @BindView(R.id.sb_filter_intensity)
    SeekBar mSbFilterIntensity;
    @BindView(R.id.tv_filter_intensity_value)
    TextView mTvFilterIntensityValue;
    @BindView(R.id.btn_filter_quick_3s)
    StateButton mBtnFilterQuick3s;
    @BindView(R.id.btn_filter_quick_5s)
    StateButton mBtnFilterQuick5s;
    @BindView(R.id.btn_filter_quick_10s)
    StateButton mBtnFilterQuick10s;
    @BindView(R.id.btn_pick_filter)
    StateButton mBtnPickFilter;
    @BindView(R.id.btn_text_bg)
    StateButton mBtnTextBg;
    @BindView(R.id.btn_text_bold)
    StateButton mBtnTextBold;
    @BindView(R.id.btn_text_italic)
    StateButton mBtnTextItalic;
    @BindView(R.id.btn_text_stroke)
    StateButton mBtnTextStroke;
    @BindView(R.id.dragView)
    DragView mDragView;
    @BindView(R.id.et_text_input)
    EditText mEtTextInput;
    @BindView(R.id.ll_color_dots)
    LinearLayout mLlColorDots;
    @BindView(R.id.sb_text_size)
    SeekBar mSbTextSize;
    @BindView(R.id.tv_text_range_hint)
    TextView mTvTextRangeHint;
    private int pixelsPerSecond;
    @BindView(R.id.frame_selector)
    FrameSelectorView mFrameSelector;
    @BindView(R.id.btn_filter_quick_all)
    StateButton mBtnFilterQuickAll;
    private ItemTouchHelper touchHelper;
    private boolean anchorFlag;
    private boolean flagPending = false;
    private boolean filterChanged = false;
    private ThumbnailListProvider filterListener;
    // ---- GIF 分辨率按钮文本 ----
    private final int[] GIF_WIDTH_OPTIONS  = {240, 360, 480, 640};
    private final String[] GIF_WIDTH_LABELS = {"240p", "360p", "480p", "640p"};
    private int gifWidthIndex = 2; // 默认480P
    // ---- GIF 帧率按钮文本 ----
    private final int[] GIF_FPS_OPTIONS = {5, 8, 10, 12, 15, 20};
    private int gifFpsIndex = 4; // 默认15fps
    private List<LSOAsset> assetList = new ArrayList<>();
    // ---- 调速 ----
    private final float[] SPEED_VALUES = {0.5f, 1.0f, 1.5f, 2.0f, 3.0f};
    private final String[] SPEED_LABELS = {"0.5x", "1.0x", "1.5x", "2.0x", "3.0x"};
    // 水印初始位置（0=左上,1=上中,2=右上,3=左中,4=居中,5=右中,6=左下,7=下中,8=右下）
    private int defaultTextPosition = 4;
    // 水印文字被触摸抬起后置为 true，视为手势编辑过。
    private boolean gesturesEnabled = false;
    // 粗体开关，默认 OFF。
    private boolean boldEnabled = false;
    // 斜体开关，默认 OFF。
    private boolean isTextMode = false;
    // 描边（阴影）开关，默认 ON。
    private boolean autoPlayEnabled = true;
    // 文字背景（底板）默认 OFF。
    private boolean backgroundEnabled = false;

    /**
     * Marks one colour dot as selected and redraws the watermark in that colour. Only dots with a
     * GradientDrawable background get the stroke.
     */
    private void selectColorDot(int index, View selectedDot) {
        selectedColorIndex = index;
        for (int i = 0; i < mLlColorDots.getChildCount(); i++) {
            View dot = mLlColorDots.getChildAt(i);
            // The selected dot is fully opaque with a 3 px orange ring. The others are dimmed to
            // half and lose the ring.
            dot.setAlpha(i == index ? 1.0f : 0.5f);
            Drawable bg = dot.getBackground();
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg)
                    .setStroke(i == index ? 3 : 0, 0xFFFF9800);
            }
        }
        // Does nothing until showWatermark has created statusText.
        refreshWatermark();
    }

    private void onQuick3sApply(View view) {
        applyQuickFilter(3, view);
    }

    private void onQuick5sApply(View view) {
        applyQuickFilter(5, view);
    }

    private void onQuick10sApply(View view) {
        applyQuickFilter(10, view);
    }

    /** 把封面选择条的区间设为整段时长，并准备导出。 */
    private void applyFrameRangeSelection(View doneView) {
        // Only acts once the duration is known. With zero or negative durations nothing changes
        // and filterChanged stays false.
        if (mFrameSelector != null && durationMs > 0) {
            mFrameSelector.setFrameRange(0, durationMs, durationMs);
            prepareExport();
            filterChanged = true;
        }
    }

    /** 刷新水印文本按钮颜色——选中=主色2，否则灰色。 */
    private void updateTextButtonColors() {
        int colorPrimary2 = ThemeManager.getPrimaryColor2((Context) this);
        mBtnTextBold.setTextColor(boldEnabled ? colorPrimary2 : Color.GRAY);
        // isTextMode holds the italic state and autoPlayEnabled the stroke state, matching how
        // refreshWatermark reads them.
        mBtnTextItalic.setTextColor(isTextMode ? colorPrimary2 : Color.GRAY);
        mBtnTextStroke.setTextColor(autoPlayEnabled ? colorPrimary2 : Color.GRAY);
        mBtnTextBg.setTextColor(backgroundEnabled ? colorPrimary2 : Color.GRAY);
    }

    /** 更新区间提示文本（格式：起 - 止 (时长)，全段用 "全段时间"）。 */
    private void updateRangeHint3() {
        // pixelsPerSecond must be non-zero when this runs, because the total below uses integer
        // division.
        if (mTvTextRangeHint == null || mFrameSelector == null) return;
        // selector body-relative px → 毫秒。
        int startMs = (int) ((double) mFrameSelector.getBodyLeft() / pixelsPerSecond * 1000);
        int endMs = (int) ((double) mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        int totalMs = durationMs / pixelsPerSecond * 1000;
        // The whole range counts as full only on an exact millisecond match. A one-pixel gap shows
        // explicit times instead.
        boolean fullRange = (startMs == 0 && endMs == totalMs);
        if (fullRange) {
            mTvTextRangeHint.setText("全段时间");
        } else {
            mTvTextRangeHint.setText(formatTimecode(startMs) + " - "
                    + formatTimecode(endMs) + " (" + formatDuration(endMs - startMs) + ")");
        }
    }

    /** 显示水印图层；首次调用时创建水印文字并居中放入 DragView。 */
    private void showWatermark() {
        if (mDragView == null) return;
        mDragView.setVisibility(View.VISIBLE);
        // The DragView takes the composition size so the centring below, which is computed from
        // compositionWidth and compositionHeight, lands in the middle.
        mDragView.getLayoutParams().width  = compositionWidth;
        mDragView.getLayoutParams().height     = compositionHeight;
        // The watermark view is created only once. Later calls just make the layer visible again.
        if (statusText == null) {
            statusText = new TextView(this);
            statusText.setTextColor(colorPalette[selectedColorIndex]);
            // Size is the slider progress plus 8, so progress 0 still gives an 8 px font.
            statusText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mSbTextSize.getProgress() + 8);
            statusText.setGravity(android.view.Gravity.CENTER);
            statusText.setText("水印文字");
            statusText.setShadowLayer(4f, 2f, 2f, 0x99000000);
            statusText.setPadding(8, 4, 8, 4);

            int[] wh = measureWatermark();
            // Example: composition width 720 and measured width 200 give left = 260.
            int left = (compositionWidth - wh[0]) / 2;
            int top  = (compositionHeight - wh[1]) / 2;
            mDragView.addChildView(statusText, left, top, left + wh[0], top + wh[1], false, false, false);
            statusText.setOnTouchListener((touchedView, event) -> onWatermarkTouch(touchedView, event));
        }
    }

    /** 水印文字TV的触摸回调（不拦截）。touch-up 即视为手势编辑。 */
    private boolean onWatermarkTouch(View touchedView, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            gesturesEnabled = true;
        }
        // Returning false leaves the event unconsumed, so this listener only observes touches.
        return false;
    }

    private final int[] colorPalette = {
            0xFFFFFFFF, 0xFF000000, 0xFFFF4444, 0xFF4CAF50,
            0xFF2196F3, 0xFFFFEB3B, 0xFFE91E63, 0xFF00BCD4,
            0xFF9E9E9E, 0xFFFF9800, 0xFF7C4DFF, 0xFFE040FB
    };
    private int selectedColorIndex = 0; // 白色

    /**
     * 测量当前水印所需的像素矩形 {w, h}（= 文字内容 + 边距）。
     * 用于初始放置与 centerWatermark 的尺寸计算。不污染 statusText。
     */
    private int[] measureWatermark() {
        // These fallbacks mirror refreshWatermark, so measurements match what is drawn: empty text
        // uses the placeholder, and a missing slider means size 32.
        String txt = (mEtTextInput != null) ? mEtTextInput.getText().toString().trim() : "";
        if (txt.isEmpty()) txt = "水印文字";
        int textSize = (mSbTextSize != null) ? mSbTextSize.getProgress() + 8 : 32;
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        int style = Typeface.NORMAL;
        if (boldEnabled) style |= Typeface.BOLD;
        if (isTextMode) style |= Typeface.ITALIC; // 斜体开关也影响测量宽度
        p.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        android.graphics.Rect r = new android.graphics.Rect();
        p.getTextBounds(txt, 0, txt.length(), r);
        float density = getResources().getDisplayMetrics().density;
        // This equals 30 × density. For example, density 2 adds 60 px to both width and height.
        int extra = (int) (10f * density * 2f + density * 5f * 2f);
        // The +16 and +8 account for the 8/4 px padding set on statusText on each side.
        int w = r.width() + 16 + extra;
        int h = r.height() + 8 + extra;
        // 按字号保证最小尺寸。
        return new int[]{Math.max(w, textSize * 2), Math.max(h, (int) (textSize * 1.5))};
    }

    /**
     * 保持水印中心点不变，把透明子视图调整为当前测量出的尺寸。
     */
    private void centerWatermark() {
        if (statusText == null || mDragView == null || mDragView.getChildCount() == 0) return;
        // Only the first DragView child is resized, and only when it is a MoveLayout.
        View child = mDragView.getChildAt(0);
        if (!(child instanceof MoveLayout)) return;
        MoveLayout ml = (MoveLayout) child;
        int[] wh = measureWatermark();
        // Example: left 100 and width 200 give cx 200. A new width of 240 then gives left 80.
        float cx = ml.getLeft() + ml.getWidth() / 2f;
        float cy = ml.getTop()  + ml.getHeight() / 2f;
        int left = (int) (cx - wh[0] / 2f);
        int top  = (int) (cy - wh[1] / 2f);
        // A fresh LayoutParams replaces the old one, so only width, height and the left/top
        // margins carry over.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wh[0], wh[1]);
        lp.setMargins(left, top, 0, 0);
        ml.setLayoutParams(lp);
    }

    /**
     * Rebuilds every watermark attribute from the current inputs, then resizes the box around the
     * same centre.
     */
    private void refreshWatermark() {
        if (statusText == null) return;
        String txt = mEtTextInput.getText().toString().trim();
        statusText.setText(txt.isEmpty() ? "水印文字" : txt);

        int textSize = mSbTextSize.getProgress() + 8;
        statusText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        statusText.setTextColor(colorPalette[selectedColorIndex]);
        int style = Typeface.NORMAL;
        if (boldEnabled)  style |= Typeface.BOLD;
        if (isTextMode)   style |= Typeface.ITALIC;
        statusText.setTypeface(Typeface.create(Typeface.DEFAULT, style));

        // 描边：亮色文字配深色阴影，暗色文字配浅色阴影；关闭时去掉阴影。
        if (autoPlayEnabled) {
            statusText.setShadowLayer(4f, 2f, 2f,
                    (colorPalette[selectedColorIndex] & 0xFFFFFF) > 0x808080 ? 0x99000000 : 0x99FFFFFF);
        } else {
            statusText.setShadowLayer(0f, 0f, 0f, 0);
        }

        // 背景（底板）：backgroundEnabled=true 时套用底板，否则无底板。
        if (backgroundEnabled) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(0x88000000);
            bg.setCornerRadius(6f);
            statusText.setBackground(bg);
        } else {
            statusText.setBackground(null);
        }

        // This must run after the style changes, because text, size, bold and italic all change
        // the measured box.
        centerWatermark();
    }

    /**
     * 重置水印位置：按默认锚点摆放透明子视图，尺寸不变。
     */
    private void resetWatermarkPosition() {
        if (statusText == null || mDragView == null || mDragView.getChildCount() == 0) return;
        int[] offsets = computeAnchorOffsets(defaultTextPosition);
        View child = mDragView.getChildAt(0);
        if (!(child instanceof MoveLayout)) return;
        View ml = child;

        // Keeps the current size and only moves the box to the default anchor.
        int baseW = ml.getWidth();
        int baseH = ml.getHeight();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(baseW, baseH);
        lp.setMargins(offsets[0], offsets[1], 0, 0);
        ml.setLayoutParams(lp);
    }

    /**
     * 纯函数：按预设锚点（0..8，九宫格）返回水印透明子视图应放置的左上 [left, top]（像素）。
     */
    private int[] computeAnchorOffsets(int anchor) {
        // 720×1280 is used when the composition size is not yet set.
        final int vw = compositionWidth > 0 ? compositionWidth : 720;
        final int vh = compositionHeight > 0 ? compositionHeight : 1280;
        int bw = 0, bh = 0;
        if (mDragView != null && mDragView.getChildCount() > 0) {
            View ml = mDragView.getChildAt(0);
            bw = ml.getWidth(); bh = ml.getHeight(); // not yet laid out → 0
        }
        // 视图未布局时用估算尺寸（画面一定比例）避免零宽
        if (bw <= 0) bw = (int) (vw * 0.30);
        if (bh <= 0) bh = (int) (vh * 0.15);

        // Example: vw 720 and bw 216 give C = 252 and R = 504.
        final int L = 0, C = vw / 2 - bw / 2, R = vw - bw;
        final int T = 0, M = vh / 2 - bh / 2, B = vh - bh;

        final int[][] LTs = {
                {L, T}, {C, T}, {R, T},
                {L, M}, {C, M}, {R, M},
                {L, B}, {C, B}, {R, B},
        };
        // Anchor 9 wraps back to 0. A negative anchor would index out of bounds.
        return LTs[anchor % 9];
    }

    // ---------- 滤镜选择器 ----------

    private void initFilterPicker() {
        // 滤镜选择入口按钮
        mBtnPickFilter.setOnClickListener(this::onItemWidthClick);

        // 初始化数据：从 FilterLibrary 获取滤镜列表。
        // index 0 = "原图" (无滤镜)；index 1+ = FilterList.names 的每个滤镜。
        FilterList filterList = FilterLibrary.getFilterList();
        // Adapter position 0 is the no-filter entry, so position n maps to filterList.names[n-1].
        // A missing list leaves only "原图".
        List<String> names = new ArrayList<>();
        names.add("原图");
        if (filterList != null && filterList.names != null) {
            names.addAll(filterList.names);
        }
        filterAdapter = new FilterAdapter(names);
        // 内联面板 RecyclerView —— 横向列表
        mRvFilterPickerInline.setLayoutManager(
            new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRvFilterPickerInline.setNestedScrollingEnabled(false);
        mRvFilterPickerInline.setAdapter(filterAdapter);

        // 强度调节 SeekBar —— 0..100，默认 100。
        mSbFilterIntensity.setMax(100);
        mSbFilterIntensity.setProgress(100);
        // The label is set by hand here because the listener is attached only after setProgress.
        mTvFilterIntensityValue.setText("100%");
        mSbFilterIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This updates the label only. The intensity is not applied in this callback.
                mTvFilterIntensityValue.setText(progress + "%");
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 快捷时长按钮
        mBtnFilterQuick3s.setOnClickListener(this::onQuick3sClick);
        mBtnFilterQuick5s.setOnClickListener(this::applyPreset5);
        mBtnFilterQuick10s.setOnClickListener(this::applyPreset10);
        mBtnFilterQuickAll.setOnClickListener(this::onPreviewClick);

        // 同步区间选择条，拖动中和拖动结束时都再同步一次。
        syncFrameSelector();
        if (mFrameSelector != null) {
            mFrameSelector.setOnFrameSelectListener(new FrameSelectorView.OnFrameSelectListener() {
                @Override
                public void onRangeChanged(int startPx, int endPx) {
                    // Both callbacks ignore the pixel arguments, and syncFrameSelector reads the
                    // selector state itself.
                    syncFrameSelector();
                }

                @Override
                public void onRangeFinished(int startPx, int endPx) {
                    syncFrameSelector();
                }
            });
        }
    }

    private void onItemWidthClick(View v) {
        // 启动全屏滤镜选择页。
        Intent intent = new Intent(VideoEditActivityNew.this, FilterPickerActivity.class);
        // Request code 1001 identifies this picker's result when it returns.
        startActivityForResult(intent, 1001);
    }

    private void onQuick3sClick(View v) {
        applyQuickFilter(3, v);
    }


}
