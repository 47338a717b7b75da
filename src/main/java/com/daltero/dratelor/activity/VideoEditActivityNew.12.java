package com.daltero.dratelor.activity;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.daltero.base.BaseActivity;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.view.DragView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import app.dratelor.VideoFunctions;
import app.dratelor.VideoTranscoder;

// This file shows part of the VideoEditActivityNew class. This part assembles the export
// parameters for text, filter and sticker settings, and handles back-press and destroy.
// Members used here and declared in other parts:
//   private final LruCache<String, List<Bitmap>> bitmapCache
//   private static Thread newMergeThread(Runnable runnable)
//   public void prepareExport()
//   private float[] getDragChildRect()
//   private float[] getVideoRect()
//   class FilterAdapter extends RecyclerView.Adapter
public class VideoEditActivityNew extends BaseActivity {

    @BindView(com.daltero.dratelor.R.id.dragView)
    DragView mDragView;
    @BindView(com.daltero.dratelor.R.id.et_text_input)
    EditText mEtTextInput;
    @BindView(com.daltero.dratelor.R.id.preview)
    LSOConcatCompositionView mPreview;
    @BindView(com.daltero.dratelor.R.id.sb_filter_intensity)
    SeekBar mSbFilterIntensity;
    @BindView(com.daltero.dratelor.R.id.sb_sticker_scale)
    SeekBar mSbStickerScale;
    @BindView(com.daltero.dratelor.R.id.sb_text_size)
    SeekBar mSbTextSize;
    private ExportParameterBean exportParams;
    private TextView statusText;
    private VideoFunctions.Task videoTask;
    private FilterAdapter filterAdapter;
    private ImageView gifPreviewView;
    private boolean flagPending = false;
    private final ExecutorService workExecutor = Executors.newSingleThreadExecutor(runnable -> newMergeThread(runnable));
    private final List<String> tempFilePaths = new ArrayList<>();
    private volatile boolean destroyed = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean filterChanged = false;
    private final int[][] optionPairs = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};
    private int selectedOptionIndex = 2;
    private final int[] colorPalette = {-1, -16777216, -48060, -11751600, -14575885, -5317, -1499549,
            -16728876, -6381922, -26624, -8630785, -2080517};
    private int selectedColorIndex = 0;
    private int defaultTextPosition = 4;
    private boolean boldEnabled = false;
    private boolean isTextMode = false;
    private boolean autoPlayEnabled = true;
    private boolean backgroundEnabled = false;
    private float stickerRotation = 0.0F;
    private float stickerOpacity = 1.0F;
    private boolean flipX = false;
    private boolean flipY = false;
    private boolean isAudioEnabled = true;
    private float rangeStart = 0.0F;
    private float rangeLength = -1.0F;
    private boolean fullRange = true;
    private int mainStickerIndex = -1;

    // 附加贴纸
    static class ExtraSticker {
        String path;
        boolean isGif;       // 是否为GIF贴纸
        float scale;
        float rotation;      // 角度
        float opacity;
        boolean flipH;
        boolean flipV;
        float startS;        // 生效开始时间(秒)
        float durationS;     // 生效时长(秒, -1=整段)
        boolean visible;
        int posX = -1;       // X坐标
        int posY = -1;       // Y坐标
        /**
         * New stickers start at 0.3 scale and are visible for the whole video (durationS -1).
         * posX/posY stay -1 until a position is set.
         */
        ExtraSticker(String p, boolean gif) {
            path = p; isGif = gif; scale = 0.3f; rotation = 0f; opacity = 1f;
            flipH = false; flipV = false; startS = 0f; durationS = -1f; visible = true;
        }
    }
    private final List<ExtraSticker> extraStickers = new ArrayList<>();

    // 返回时确认退出
    @Override
    public void onBackPressed() {
        // Asks for confirmation only while flagPending or filterChanged is set. Otherwise back
        // behaves normally.
        if (flagPending || filterChanged) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("当前编辑尚未导出，确定退出吗？")
                    .setPositiveButton("确定退出", this::onExitConfirmed)
                    .setNegativeButton("继续编辑", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    private void onExitConfirmed(DialogInterface d, int w) {
        finish();
    }

    @Override
    public void onDestroy() {
        // Volatile, so threads other than the main thread see the flag.
        destroyed = true;
        super.onDestroy();
        prepareExport();
        // Drops every pending main-thread runnable so nothing posted earlier runs against a
        // destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        if (mPreview != null) {
            try { mPreview.release(); } catch (Exception e) {
                LogUtils.e("释放预览资源异常: " + e.getMessage());
            }
        }
        // Interrupts running work and discards queued tasks. It does not wait for them to finish.
        workExecutor.shutdownNow();
        bitmapCache.evictAll();
        VideoFunctions.releaseMediaInfoCache();
        // 清理临时文件
        for (String p : tempFilePaths) {
            VideoTranscoder.deleteTempFile(p);
        }
        // Cleared so a second pass cannot delete the same paths again.
        tempFilePaths.clear();
    }

    private void fillTextParams(ExportParameterBean params) {
        String textContent = mEtTextInput.getText().toString().trim();
        // Empty or whitespace-only text shows a toast and returns without exporting or closing.
        if (textContent.isEmpty()) {
            ToastUtils.showShort("请输入文字内容");
            return;
        }
        // Size 8 at progress 0, so progress 40 gives 48.
        int textSize = 8 + mSbTextSize.getProgress();
        int textColor = colorPalette[selectedColorIndex];
        params.setTextContent(textContent);
        params.setTextColor(textColor);
        params.setTextSize(textSize);
        params.setTextStroke(autoPlayEnabled);
        // Alpha is masked off and the packed RGB is compared as one number, so the red byte
        // dominates. 0xFFFFFF gets a black stroke, while 0x7FFFFF is below 0x808080 and gets a
        // white one.
        boolean isLightText = (textColor & 0x00FFFFFF) > 0x808080;
        params.setTextStrokeColor(isLightText ? 0xFF000000 : 0xFFFFFFFF);
        params.setTextBold(boldEnabled);
        params.setTextItalic(isTextMode);
        params.setTextBackground(backgroundEnabled);
        params.setTextBgColor(0x88000000);
        // Begin and end are milliseconds truncated to int, then converted to seconds. When end is
        // not after begin, the bean's duration is left as it was.
        int timeBegin = (int) params.getTimeBegin();
        int timeEnd = (int) params.getTimeEnd();
        params.setTextStartS(timeBegin / 1000f);
        if (timeEnd > timeBegin) params.setTextDurationS((timeEnd - timeBegin) / 1000f);
        // 计算文字在视频中的像素坐标（按拖拽后的实际位置，原点左上角）
        if (statusText != null && mDragView != null && mDragView.getVisibility() == View.VISIBLE) {
            MediaInfo info = params.getMediaInfo();
            if (info != null) {
                float[] moveRect = getDragChildRect();
                float[] vr = getVideoRect();
                if (moveRect != null && vr != null) {
                    float mx = moveRect[0], my = moveRect[1], mw = moveRect[2], mh = moveRect[3];
                    float vx = vr[0], vy = vr[1], vw = vr[2], vh2 = vr[3];
                    // calRate is preview pixels per video pixel, taken from width only, so one
                    // factor serves both axes. Example: a 1080-wide video shown 540 wide gives
                    // 0.5, and a 270 px preview offset maps to 540 video px.
                    double calRate = vw * 1.0 / info.getWidth();
                    // 文字中心在预览画面中的坐标
                    float centerX = mx + mw / 2f;
                    float centerY = my + mh / 2f;
                    // 转换到视频像素坐标（左上角原点）
                    float videoX = centerX - vx;
                    float videoY = centerY - vy;
                    // The drag child's centre, not its top-left corner, is stored. It is clamped
                    // to [0, width] and [0, height], so a box dragged past the video edge lands on
                    // the border.
                    int vPosX = Math.max(0, Math.min((int) (videoX / calRate), info.getWidth()));
                    int vPosY = Math.max(0, Math.min((int) (videoY / calRate), info.getHeight()));
                    params.setTextX(vPosX);
                    params.setTextY(vPosY);
                    // 同时设置九宫格位置
                    int col3 = vPosX < info.getWidth() / 3f ? 0 : vPosX < 2f * info.getWidth() / 3f ? 1 : 2;
                    int row3 = vPosY < info.getHeight() / 3f ? 0 : vPosY < 2f * info.getHeight() / 3f ? 1 : 2;
                    params.setTextPosition(row3 * 3 + col3);
                    Log.d("VideoEditActivityNew",
                            "textPos: dragView=" + mDragView.getWidth() + "x" + mDragView.getHeight() +
                            " videoRect=[" + vx + "," + vy + "," + vw + "," + vh2 + "]" +
                            " moveRect=[" + mx + "," + my + "," + mw + "," + mh + "]" +
                            " calRate=" + calRate + " center=[" + centerX + "," + centerY + "]" +
                            " inVideo=[" + videoX + "," + videoY + "]" +
                            " videoPos=[" + vPosX + "," + vPosY + "]" +
                            " videoSize=" + info.getWidth() + "x" + info.getHeight());
                } else {
                    params.setTextX(-1);
                    params.setTextY(-1);
                    params.setTextPosition(defaultTextPosition);
                }
            } else {
                params.setTextX(-1);
                params.setTextY(-1);
                params.setTextPosition(defaultTextPosition);
            }
        } else {
            params.setTextX(-1);
            params.setTextY(-1);
            params.setTextPosition(defaultTextPosition);
        }
        // Parameters are handed to ExportActivity and this editor closes, so back does not return
        // here.
        ExportActivity.start4(this, params);
        finish();
    }

    private void exportWithConcat(ExportParameterBean params) {
        // 优先取 filterAdapter 中已选滤镜，其次取 exportParams 中传入的滤镜
        int filterIndex = 0;
        String filterName = "原图";
        // The adapter's choice wins over the filter passed in. Position 0 (and "原图") counts as no
        // filter, so it falls through to exportParams.
        if (filterAdapter != null && filterAdapter.selectedPosition > 0) {
            filterIndex = filterAdapter.selectedPosition;
            filterName = (String) filterAdapter.filterNames.get(filterIndex);
        } else if (exportParams != null && exportParams.getFilterIndex() > 0) {
            filterIndex = exportParams.getFilterIndex();
            filterName = exportParams.getFilterName();
        }
        params.setFilterIndex(filterIndex);
        params.setFilterName(filterName);
        params.setFilterIntensity(mSbFilterIntensity.getProgress() / 100f);
        // 滤镜时长：使用编辑选择的时间范围
        int timeBegin = (int) params.getTimeBegin();
        // Same ms-to-seconds rule as the text path. The filter duration is set only for a
        // non-empty range.
        int timeEnd = (int) params.getTimeEnd();
        params.setFilterStartS(timeBegin / 1000f);
        // 时间范围有效时设置为编辑的范围
        if (timeEnd > timeBegin) {
            params.setFilterDurationS((timeEnd - timeBegin) / 1000f);
        }
        ExportActivity.start4(this, params);
        finish();
    }

    private void exportWithMerge(ExportParameterBean params) {
        // Nothing is exported without a GIF sticker path in exportParams.
        if (exportParams == null || StringUtils.isEmpty(exportParams.getGifStickerPath())) {
            ToastUtils.showShort("请先选择GIF贴纸");
            return;
        }
        // 贴纸参数—从画面控件直接取（与文字相同）
        params.setGifStickerPath(exportParams.getGifStickerPath());
        // Progress 0 gives scale 0.10, and each step adds 0.01, so progress 90 gives 1.00.
        params.setStickerScale((mSbStickerScale.getProgress() + 10) / 100f);
        params.setStickerRotation(stickerRotation);
        params.setStickerOpacity(stickerOpacity);
        params.setStickerFlipH(flipX);
        params.setStickerFlipV(flipY);
        params.setStickerType(isAudioEnabled ? "gif" : "image");
        // Falls back to -1/-1 in the same cases as the text path, with no grid position.
        if (gifPreviewView != null && mDragView != null && mDragView.getVisibility() == View.VISIBLE) {
            // 从画面控件换算视频坐标
            MediaInfo info = params.getMediaInfo();
            if (info != null) {
                float[] moveRect = getDragChildRect();
                float[] vr = getVideoRect();
                if (moveRect != null && vr != null) {
                    float mx = moveRect[0], my = moveRect[1], mw = moveRect[2], mh = moveRect[3];
                    float vx = vr[0], vy = vr[1], vw = vr[2], vh2 = vr[3];
                    double calRate = vw * 1.0 / info.getWidth();
                    float centerX = mx + mw / 2f;
                    float centerY = my + mh / 2f;
                    float vContentX = centerX - vx;
                    float vContentY = centerY - vy;
                    int vPosX = Math.max(0, Math.min((int) (vContentX / calRate), info.getWidth()));
                    int vPosY = Math.max(0, Math.min((int) (vContentY / calRate), info.getHeight()));
                    params.setStickerX(vPosX);
                    params.setStickerY(vPosY);

                    Log.d("VideoEditActivityNew", "stickerPos: dragView=" + mDragView.getWidth() + "x" + mDragView.getHeight() +
                            " videoRect=[" + vx + "," + vy + "," + vw + "," + vh2 + "]" +
                            " moveRect=[" + mx + "," + my + "," + mw + "," + mh + "]" +
                            " calRate=" + calRate + " center=[" + centerX + "," + centerY + "]" +
                            " inVideo=[" + vContentX + "," + vContentY + "]" +
                            " videoPos=[" + vPosX + "," + vPosY + "]" +
                            " videoSize=" + info.getWidth() + "x" + info.getHeight());
                } else {
                    params.setStickerX(-1);
                    params.setStickerY(-1);
                }
            } else {
                params.setStickerX(-1);
                params.setStickerY(-1);
            }
        } else {
            params.setStickerX(-1);
            params.setStickerY(-1);
        }
        // 时长 = 编辑选择的时间范围，或整段视频
        if (fullRange) {
            MediaInfo info = params.getMediaInfo();
            if (info != null && info.vDuration > 0) {
                // 整段：设置为整个视频时长
                params.setStickerStartS(0);
                params.setStickerDurationS(info.vDuration);
            } else {
                // MediaInfo不可用时回退到-1（全段）
                params.setStickerStartS(0);
                params.setStickerDurationS(-1);
            }
        } else {
            // Partial range passes rangeStart and rangeLength through unchanged, so the default
            // rangeLength of -1 still means "to the end".
            params.setStickerStartS(rangeStart);
            params.setStickerDurationS(rangeLength);
        }

        // Must run after the range block so the GIF timing copies the final sticker start and
        // duration.
        params.setGifStartS(params.getStickerStartS());
        params.setGifDurationS(params.getStickerDurationS());
        // 序列化额外贴纸(跳过主贴纸)
        if (extraStickers.size() > 1) {
            try {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < extraStickers.size(); i++) {
                    if (i == mainStickerIndex) continue;
                    ExtraSticker s = extraStickers.get(i);
                    JSONObject o = new JSONObject();
                    o.put("path", s.path);
                    o.put("isGif", s.isGif);
                    o.put("scale", s.scale);
                    o.put("rotation", s.rotation);
                    o.put("opacity", s.opacity);
                    o.put("flipH", s.flipH);
                    o.put("flipV", s.flipV);
                    o.put("startS", s.startS);
                    o.put("durationS", s.durationS);
                    o.put("posX", s.posX);
                    o.put("posY", s.posY);
                    arr.put(o);
                }
                // With nothing left after skipping the main sticker, the JSON field stays unset
                // rather than holding "[]".
                if (arr.length() > 0) {
                    params.setExtraStickersJson(arr.toString());
                }
            } catch (Exception e) {
                Log.w("VideoEditActivityNew", "serialize extra stickers failed: " + e.getMessage());
            }
        }
        ExportActivity.start4(this, params);
        finish();
    }

}
