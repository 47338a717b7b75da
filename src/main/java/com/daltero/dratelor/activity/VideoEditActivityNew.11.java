package com.daltero.dratelor.activity;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import com.dmcbig.mediapicker.entity.Media;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.view.DragView;
import com.daltero.view.MoveLayout;

import java.util.ArrayList;
import app.dratelor.GifImageDrawable;
import app.dratelor.ImageLoader;
import app.dratelor.ResourceTarget;
import app.dratelor.ResourceTransition;

/**
 * Edits a sticker laid over the composition and passes GIF width, frame rate, time range and speed
 * on to ExportActivity.
 */
public class VideoEditActivityNew extends BaseActivity {

    private ExportParameterBean exportParameter;
    private ImageView gifPreviewView;
    private int compositionWidth ;
    private int compositionHeight ;
    /**
     * The index fields pick from these arrays: by default 480 px, 15 fps and 1.0x speed.
     */
    private final int[] gifWidths = {240, 360, 480, 640};
    private int gifWidthIndex = 2;
    private final int[] fpsOptions = {5, 8, 10, 12, 15, 20};
    private int gifFpsIndex = 4;
    private final float[] speedOptions = { 0.5f, 1.0f, 1.5f, 2.0f, 3.0f};
    private int speedIndex = 1;
    // 每项为 {宽度下标, 帧率下标}
    private final int[][] presetIndexPairs = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};
    private int presetIndex = 0;
    private final String[] gridPositionNames = {"左上", "中上", "右上", "左中", "居中", "右中", "左下", "中下", "右下"};
    /**
     * Default index 4 is "居中", the middle cell of the 3x3 grid.
     */
    private int gridPositionIndex = 4;
    private boolean stickerEditing = false;
    private boolean stickerMoved = false;

    private boolean filterChanged = false;

    private int currentFilterIndex = 0;
    private int scrollOffset = 0;
    private float stickerRotation = 0f;
    private float stickerOpacity = 1f;
    private boolean flipX = false;
    private boolean flipY = false;
    private boolean isAudioEnabled = true;

    // GIF 裁剪时间（秒）
    private float rangeStart = 0f;
    private float rangeLength = -1f;  // -1 表示全程
    private boolean fullRange = true;
    @BindView(R.id.sb_sticker_scale)
    SeekBar mSbStickerScale;
    @BindView(R.id.tv_sticker_range_hint)
    TextView mTvStickerRangeHint;
    @BindView(R.id.dragView)
    DragView mDragView;

    private void setTenSecondRange(View v) {
        fullRange = false;
        rangeStart = 0f;
        rangeLength = 10f;
        updateRangeHint();
        // Marks a pending change.
        filterChanged = true;
    }

    private void setFullRange(View v) {
        fullRange = true;
        rangeStart = 0f;
        rangeLength = -1f;
        updateRangeHint();
        filterChanged = true;
    }

    private void updateRangeHint() {
        // The hint view may be unbound, so nothing is shown then.
        if (mTvStickerRangeHint == null) return;
        if (fullRange) {
            mTvStickerRangeHint.setText("全段时间");
        } else if (rangeLength > 0) {
            int startInt = (int) rangeStart * 1000;
            int endInt = (int) (rangeStart + rangeLength) * 1000;
            int duration = (int) (rangeLength * 1000);
            mTvStickerRangeHint.setText(
                    formatTimecode(startInt) + " - " + formatTimecode(endInt) + " (" + formatDuration(duration) + ")");
        } else {
            mTvStickerRangeHint.setText("全段时间");
        }
    }

    private void applyFlip() {
        if (gifPreviewView == null) return;
        gifPreviewView.setScaleX(flipX ? -1 : 1);
        gifPreviewView.setScaleY(flipY ? -1 : 1);
    }


    private String outputPath = null;

    private void loadSticker(String path) {
        if (mDragView == null) return;
        mDragView.setVisibility(View.VISIBLE);
        // Detaches the previous preview so only the new image is added to mDragView.
        if (gifPreviewView != null && gifPreviewView.getParent() != null) {
            ((ViewGroup) gifPreviewView.getParent()).removeView(gifPreviewView);
        }
        gifPreviewView = new ImageView(this);
        gifPreviewView.setAdjustViewBounds(true);
        outputPath = path;

        // Shows a dimmed placeholder until the loader callback replaces it.
        gifPreviewView.setBackgroundColor(0x22FFFFFF);
        gifPreviewView.setImageResource(android.R.drawable.ic_menu_gallery);
        gifPreviewView.setAlpha(0.5f);
        // A ".gif" suffix in any case takes the animated path.
        isAudioEnabled = path.toLowerCase().endsWith(".gif");
        if (isAudioEnabled) {
            ImageLoader.with(this).asGif().load(path).into(new ResourceTarget<GifImageDrawable>() {
                @Override
                public void onResourceReady(GifImageDrawable resource,
                                            ResourceTransition<? super GifImageDrawable> transition) {
                    gifPreviewView.setBackgroundColor(0x00000000);
                    gifPreviewView.setAlpha(1f);
                    // The intrinsic size is stored before resizeSticker, which reads these two
                    // fields as the base size.
                    currentFilterIndex = resource.getIntrinsicWidth();
                    scrollOffset = resource.getIntrinsicHeight();
                    resource.start();
                    gifPreviewView.setImageDrawable(resource);
                    resizeSticker();
                    gifPreviewView.setRotation(stickerRotation);
                    // Opacity is reapplied after the alpha of 1 above, so the user's setting wins.
                    gifPreviewView.setAlpha(stickerOpacity);
                    applyFlip();
                }
            });
        } else {
            ImageLoader.with(this).asBitmap().load(path).into(new ResourceTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource,
                                            ResourceTransition<? super Bitmap> transition) {
                    gifPreviewView.setBackgroundColor(0x00000000);
                    gifPreviewView.setAlpha(1f);
                    currentFilterIndex = resource.getWidth();
                    scrollOffset = resource.getHeight();
                    gifPreviewView.setImageBitmap(resource);
                    resizeSticker();
                    gifPreviewView.setRotation(stickerRotation);
                    gifPreviewView.setAlpha(stickerOpacity);
                    applyFlip();
                }
            });
        }
        // The middle half of the composition is passed: for a width of 1080 the values are 270 and
        // 810.
        mDragView.addDragView(gifPreviewView,
                compositionWidth / 4, compositionHeight / 4,
                (int)(compositionWidth * 0.75), (int)(compositionHeight * 0.75),
                false, false, false);
        setupGestures();
        // Re-clamps after every layout pass of the new image view.
        gifPreviewView.addOnLayoutChangeListener(this::onStickerLayoutChange);
    }

    private void onStickerLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
        clampToBounds();
    }

    /**
     * 实时更新水印IV尺寸（根据缩放比例）
     */
    private void resizeSticker() {
        if (gifPreviewView == null) return;
        // Progress maps to a scale factor: 0 gives 0.1, 90 gives 1.0, and the 290 cap used in
        // onScale gives 3.0.
        float scale = (mSbStickerScale.getProgress() + 10) / 100f;
        // Until the loader reports a size, the base is 30% of the composition width, for example
        // 324 px at 1080.
        int baseW = currentFilterIndex > 0 ? currentFilterIndex : (int) (compositionWidth * 0.3f);
        int baseH = scrollOffset > 0 ? scrollOffset : (int) (compositionWidth * 0.3f);
        int newW = (int) (baseW * scale);
        int newH = (int) (baseH * scale);

        // 找到包裹贴纸的 MoveLayout，若存在则调整它的尺寸
        MoveLayout moveLayout = null;
        View parent = gifPreviewView;
        // Walks up from the image until a MoveLayout is found, stopping at mDragView.
        while (parent != null && parent != mDragView) {
            ViewParent vp = parent.getParent();
            if (vp instanceof MoveLayout) {
                moveLayout = (MoveLayout) vp;
                break;
            }
            parent = (vp instanceof View) ? (View) vp : null;
        }
        if (moveLayout != null) {
            // 以 MoveLayout 中心为缩放中心
            float centerX = moveLayout.getLeft() + moveLayout.getWidth() / 2f;
            float centerY = moveLayout.getTop() + moveLayout.getHeight() / 2f;

            RelativeLayout.LayoutParams rp =
                    (RelativeLayout.LayoutParams) moveLayout.getLayoutParams();
            rp.width = newW;
            rp.height = newH;
            rp.leftMargin = (int) (centerX - newW / 2f);
            rp.topMargin = (int) (centerY - newH / 2f);
            moveLayout.setLayoutParams(rp);
        }

        ViewGroup.LayoutParams lp = gifPreviewView.getLayoutParams();
        if (lp != null) {
            // The image fills its MoveLayout, so its size follows the wrapper set above.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            gifPreviewView.setLayoutParams(lp);
        }
        // A centred pivot makes rotation and the negative scales in applyFlip act about the
        // middle.
        gifPreviewView.setPivotX(gifPreviewView.getWidth() / 2f);
        gifPreviewView.setPivotY(gifPreviewView.getHeight() / 2f);
    }

    private boolean anchorFlag;

    /**
     * Converts millisecond times to seconds: begin 1500 and end 4000 give a start of 1.5 and a
     * duration of 2.5. The duration is set only when end is after begin. Finishing means Back does
     * not return here.
     */
    private void startExport(ExportParameterBean map) {
        map.setGifWidth(gifWidths[gifWidthIndex]);
        map.setGifFps(fpsOptions[gifFpsIndex]);
        int startMs = (int) map.getTimeBegin();
        int endMs = (int) map.getTimeEnd();
        map.setGifStartS(startMs / 1000f);
        if (endMs > startMs) {
            map.setGifDurationS((endMs - startMs) / 1000f);
        }
        map.setSpeed(speedOptions[speedIndex]);
        ExportActivity.start(this, map);
        finish();
    }

    private void setTextColorRecursive(View v, int color) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // 只替换原本就是橙色的文字
            if (tv.getCurrentTextColor() == getResources().getColor(R.color.editOringeColor)) {
                tv.setTextColor(color);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setTextColorRecursive(vg.getChildAt(i), color);
            }
        }
    }

    private boolean flagPending = false;

    private ArrayList<Media> mediaList;

    private ScaleGestureDetector scaleDetector;


    private void setupGestures() {
        if (gifPreviewView == null) return;
        // Each call replaces the detector created by the previous one.
        scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (gifPreviewView == null || mSbStickerScale == null) return false;
                        float factor = detector.getScaleFactor();
                        int current = mSbStickerScale.getProgress();
                        // A scale factor of 1.1 raises progress by 10, from 90 to 100.
                        int newProgress = (int)(current + (factor - 1f) * 100);
                        newProgress = Math.max(0, Math.min(290, newProgress)); // 限制 0~290
                        mSbStickerScale.setProgress(newProgress);
                        return true;
                    }
                });

        gifPreviewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                    // 只有双指时消费事件，避免单指拖动被吞掉
                    if (event.getPointerCount() >= 2) return true;
                }
                return false;
            }
        });
    }


    // region 贴纸边框限制

    /**
     * 边界夹紧：当贴纸移出DragView后，强制拉回边缘
     */
    private void clampToBounds() {
        if (gifPreviewView == null || mDragView == null) return;

        float containerW = mDragView.getWidth();
        float containerH = mDragView.getHeight();
        // Returns early before the container has been laid out, because the bounds would be zero.
        if (containerW <= 0 || containerH <= 0) return;

        float[] rect = getDragChildRect();
        if (rect == null) return;

        float x = rect[0], y = rect[1], rw = rect[2], rh = rect[3];
        // Up to half the sticker may leave the container: width 1000 and sticker 200 allow x from
        // -100 to 900.
        float minX = -rw / 2f;
        float maxX = containerW - rw / 2f;
        float minY = -rh / 2f;
        float maxY = containerH - rh / 2f;

        float clampedX = x;
        float clampedY = y;
        boolean needClamp = false;

        if (x < minX) { clampedX = minX; needClamp = true; }
        else if (x > maxX) { clampedX = maxX; needClamp = true; }

        if (y < minY) { clampedY = minY; needClamp = true; }
        else if (y > maxY) { clampedY = maxY; needClamp = true; }

        // Only the first child of mDragView is moved, and only when it is a MoveLayout.
        if (!needClamp || mDragView.getChildCount() <= 0) return;

        View dragChild = mDragView.getChildAt(0);
        if (dragChild instanceof MoveLayout) {
            MoveLayout ml = (MoveLayout) dragChild;
            int dx = (int)(clampedX - x);
            int dy = (int)(clampedY - y);
            ml.layout(
                    ml.getLeft() + dx,
                    ml.getTop() + dy,
                    ml.getRight() + dx,
                    ml.getBottom() + dy
            );
        }
    }

    // endregion
}
