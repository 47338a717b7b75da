/*
 * Hosts one Android screen that edits either a single video or a list of videos joined end to end.
 * The panel it shows depends on the edit type in the incoming VideoEditParameterBean. For a single
 * video, the file is picked, transcoded if needed and loaded into the lansosdk concat preview on
 * one worker thread. The file then gets a one-thumbnail-per-second timeline whose pixel positions
 * become milliseconds through pixelsPerSecond. For a merge, MergeItem rows are kept and the
 * preview is rebuilt after every add, remove or reorder; the exportCount generation number drops
 * stale loads. The GIF, text, filter and sticker panels share the frame selector and the DragView
 * overlay, and startExport gathers their settings into an ExportParameterBean for the caller or
 * ExportActivity.
 */
package com.daltero.dratelor.activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.LruCache;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import com.bumptech.glide.request.RequestOptions;
import com.dmcbig.mediapicker.entity.Media;
import com.lansosdk.box.LSOAsset;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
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
import app.dratelor.ItemAdapterFactory;
import app.dratelor.ThumbnailListProvider;
import app.dratelor.VideoFunctions;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lansosdk.videoeditor.MediaInfo;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.daltero.dratelor.R;
import app.dratelor.DialogUtil;
import app.dratelor.DurationFormatter;
import app.dratelor.MergeItemAdapter;
import android.support.annotation.Nullable;
import android.util.Log;
import butterknife.OnClick;
import com.blankj.utilcode.util.LogUtils;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.daltero.file.util.bean.Music;
import app.dratelor.VideoTranscoder;
import android.view.ViewGroup;
import com.lansosdk.box.LSOConcatVideoLayer;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import java.util.Collections;
import app.dratelor.ImageLoader;
import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import com.blankj.utilcode.util.StringUtils;
import com.dmcbig.mediapicker.PickerActivity;
import app.dratelor.ClickThrottler;
import app.dratelor.MediaRetrieverUtil;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import java.util.Locale;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import com.lansosdk.videoeditor.FilterLibrary;
import com.lansosdk.videoeditor.FilterList;
import com.daltero.dratelor.fragment.ThemeManager;
import com.daltero.view.MoveLayout;
import android.view.ViewParent;
import app.dratelor.GifImageDrawable;
import app.dratelor.ResourceTarget;
import app.dratelor.ResourceTransition;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONObject;
import android.support.annotation.NonNull;

/**
 * 视频编辑
 * <p>
 * 视频编辑Activity
 * <p>
 * Edits a list of videos merged into one, with a concatenated preview loaded off the main thread.
 * <p>
 * 视频编辑 Activity - 拼接列表与单段裁剪
 * <p>
 * Editing screen with a GIF panel (range, quality, width, fps, speed, size estimate) and a text
 * watermark panel sharing one frame selector.
 * <p>
 * Video editing screen. It holds the watermark overlay inside a DragView, an inline filter picker,
 * and a frame-range selector whose pixel positions are converted to milliseconds through
 * pixelsPerSecond.
 * <p>
 * Edits a sticker laid over the composition and passes GIF width, frame rate, time range and speed
 * on to ExportActivity.
 */
public class VideoEditActivityNew extends BaseActivity {
    /**
     * Made visible only after thumbnails or a merge preview have loaded, in onThumbnailsLoaded and
     * applyPreviewLayer.
     */
    @BindView(com.daltero.dratelor.R.id.view_center)
    View mViewCenter;
    /**
     * Hidden in merge mode together with the scroll view; merge mode shows its own play button,
     * progress bar and time labels instead.
     */
    @BindView(com.daltero.dratelor.R.id.re_bottom)
    RelativeLayout mReBottom;
    /**
     * Seconds ruler filled by frameLoader with one item per whole second; setupThumbnailViews
     * gives it a left margin of half the screen width.
     */
    @BindView(com.daltero.dratelor.R.id.recyclerViewTime)
    RecyclerView mRecyclerViewTime;
    /**
     * Horizontal timeline whose scroll x is the playhead in pixels. onPlayProgress scrolls it
     * during playback and ScrollListener seeks the preview when the user drags it.
     */
    @BindView(com.daltero.dratelor.R.id.scroll_view)
    ObservableHorizontalScrollView mScrollView;
    /**
     * Bottom function area holding the per-type panels; whether it is visible changes the preview
     * height computed in setupCompositionSize.
     */
    @BindView(com.daltero.dratelor.R.id.fl_function)
    FrameLayout mFlFunction;
    @BindView(com.daltero.dratelor.R.id.ll_v_cut)
    LinearLayout mLlVCut;
    @BindView(com.daltero.dratelor.R.id.ll_v_add_aduio)
    LinearLayout mLlVAddAduio;
    @BindView(com.daltero.dratelor.R.id.ll_v_add_logo)
    LinearLayout mLlVAddLogo;
    @BindView(com.daltero.dratelor.R.id.ll_v_fbl)
    LinearLayout mLlVFbl;
    @BindView(com.daltero.dratelor.R.id.ll_v_rotate)
    LinearLayout mLlVRotate;
    @BindView(com.daltero.dratelor.R.id.ll_v_change_speed)
    LinearLayout mLlVChangeSpeed;
    @BindView(com.daltero.dratelor.R.id.ll_v_compress)
    LinearLayout mLlVCompress;
    /**
     * Composition view that plays, pauses and seeks the preview. Its size is set asynchronously,
     * concat layers are added from the worker thread, and it reports play progress in microseconds
     * to onPlayProgress.
     */
    @BindView(com.daltero.dratelor.R.id.preview)
    LSOConcatCompositionView mPreview;
    @BindView(com.daltero.dratelor.R.id.tv_time_cur)
    TextView mTvTimeCur;
    @BindView(com.daltero.dratelor.R.id.tv_time_end)
    TextView mTvTimeEnd;
    @BindView(com.daltero.dratelor.R.id.tv_tip)
    TextView mTvTip;
    @BindView(com.daltero.dratelor.R.id.tv_scale)
    TextView mTvScale;
    @BindView(com.daltero.dratelor.R.id.titleLayout)
    TitleLayout mTitleLayout;
    /**
     * Frame thumbnail strip inside mFlRc; in trim mode it is pushed right by the cutter handle
     * width so its frames line up with the ruler.
     */
    @BindView(com.daltero.dratelor.R.id.recyclerView)
    RecyclerView mRecyclerViewPic;
    @BindView(com.daltero.dratelor.R.id.btn_play)
    StateButton btnPlay;
    /**
     * Container of the thumbnail strip; setupThumbnailViews sets its side margins to half the
     * screen width, minus the handle width on the left in trim mode.
     */
    @BindView(com.daltero.dratelor.R.id.fl_rc)
    FrameLayout mFlRc;
    /**
     * Rotation, speed and compression groups are all read by startExport whatever panel is
     * visible; an unchecked group falls back to that method's default.
     */
    @BindView(com.daltero.dratelor.R.id.rg_rotate)
    RadioGroup mRgRotate;
    /**
     * Width and height fields are prefilled by initBlurEffect and parsed by startExport when
     * scaling is enabled.
     */
    @BindView(com.daltero.dratelor.R.id.et_scale_width)
    EditText mEtScaleWidth;
    @BindView(com.daltero.dratelor.R.id.et_scale_height)
    EditText mEtScaleHeight;
    @BindView(com.daltero.dratelor.R.id.tv_pick_img)
    TextView mTvPickImg;
    @BindView(com.daltero.dratelor.R.id.tv_pick_audio)
    TextView mTvPickAudio;
    @BindView(com.daltero.dratelor.R.id.rg_speed)
    RadioGroup mRgSpeed;
    @BindView(com.daltero.dratelor.R.id.rg_compress)
    RadioGroup mRgCompress;
    /**
     * Range selector over the timeline. getBodyLeft and getBodyRight are pixel offsets that every
     * export and hint method divides by pixelsPerSecond to get milliseconds.
     */
    @BindView(com.daltero.dratelor.R.id.frame_selector)
    FrameSelectorView mFrameSelector;

    /**
     * Overlay container for the crop box, logo, text watermark or sticker; several methods treat
     * its first child as the item being positioned.
     */
    @BindView(com.daltero.dratelor.R.id.dragView)
    DragView mDragView;
    @BindView(com.daltero.dratelor.R.id.ll_v_gif_sticker)
    View mLlVGifSticker;
    @BindView(com.daltero.dratelor.R.id.ll_v_add_text)
    View mLlVAddText;
    @BindView(com.daltero.dratelor.R.id.ll_v_video_filter)
    View mLlVVideoFilter;
    @BindView(com.daltero.dratelor.R.id.ll_v_merge)
    View mLlVMerge;
    /**
     * Opens and closes the transition panel; its arrow text mirrors hasPendingRefresh.
     */
    @BindView(com.daltero.dratelor.R.id.tv_transition_toggle)
    TextView mTvTransitionToggle;
    @BindView(com.daltero.dratelor.R.id.merge_btn_play)
    StateButton mMergeBtnPlay;
    @BindView(com.daltero.dratelor.R.id.merge_tv_time_cur)
    TextView mMergeTvTimeCur;
    /**
     * Merge playback progress from 0 to 100, fed by onPlayProgress and reset to 0 whenever a merge
     * preview is rebuilt.
     */
    @BindView(com.daltero.dratelor.R.id.merge_progress_bar)
    ProgressBar mMergeProgressBar;
    @BindView(com.daltero.dratelor.R.id.merge_tv_time_end)
    TextView mMergeTvTimeEnd;
    @BindView(com.daltero.dratelor.R.id.tv_merge_count)
    TextView mTvMergeCount;
    @BindView(com.daltero.dratelor.R.id.tv_merge_total_duration)
    TextView mTvMergeTotalDur;
    @BindView(com.daltero.dratelor.R.id.tv_merge_add)
    TextView mTvMergeAdd;
    @BindView(com.daltero.dratelor.R.id.ll_transition_panel)
    LinearLayout mLlTransitionPanel;
    /**
     * Warns when merged clips differ in size, codec or frame rate; filled by updateCompatBanner.
     */
    @BindView(com.daltero.dratelor.R.id.tv_compatibility_banner)
    TextView mTvCompatBanner;
    @BindView(com.daltero.dratelor.R.id.rv_transition_list)
    RecyclerView mTransitionRecyclerView;
    @BindView(com.daltero.dratelor.R.id.rv_merge_list)
    RecyclerView mMergeRecyclerView;
    @BindView(com.daltero.dratelor.R.id.rv_filter_picker_inline)
    RecyclerView mRvFilterPickerInline;
    @BindView(com.daltero.dratelor.R.id.btn_pick_filter)
    StateButton mBtnPickFilter;
    @BindView(com.daltero.dratelor.R.id.tv_filter_name)
    TextView mTvFilterName;
    @BindView(com.daltero.dratelor.R.id.tv_filter_intensity_value)
    TextView mTvFilterIntensityValue;
    /**
     * Filter strength from 0 to 100; only its label changes live, and exportWithConcat reads it as
     * progress / 100.
     */
    @BindView(com.daltero.dratelor.R.id.sb_filter_intensity)
    SeekBar mSbFilterIntensity;
    @BindView(com.daltero.dratelor.R.id.btn_filter_quick_3s)
    StateButton mBtnFilterQuick3s;
    @BindView(com.daltero.dratelor.R.id.btn_filter_quick_5s)
    StateButton mBtnFilterQuick5s;
    @BindView(com.daltero.dratelor.R.id.btn_filter_quick_10s)
    StateButton mBtnFilterQuick10s;
    @BindView(com.daltero.dratelor.R.id.btn_filter_quick_all)
    StateButton mBtnFilterQuickAll;
    @BindView(com.daltero.dratelor.R.id.tv_filter_range_hint)
    TextView mTvFilterRangeHint;
    @BindView(com.daltero.dratelor.R.id.ll_v_gif_export)
    View mLlVGifExport;
    @BindView(com.daltero.dratelor.R.id.sb_sticker_rotation)
    SeekBar mSbStickerRotation;
    @BindView(com.daltero.dratelor.R.id.tv_sticker_rotation_value)
    TextView mTvStickerRotationValue;
    @BindView(com.daltero.dratelor.R.id.sb_sticker_opacity)
    SeekBar mSbStickerOpacity;
    @BindView(com.daltero.dratelor.R.id.tv_sticker_opacity_value)
    TextView mTvStickerOpacityValue;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_flip_h)
    StateButton mBtnStickerFlipH;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_flip_v)
    StateButton mBtnStickerFlipV;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_reset)
    StateButton mBtnStickerReset;
    @BindView(com.daltero.dratelor.R.id.btn_pick_gif)
    StateButton mBtnPickGif;
    @BindView(com.daltero.dratelor.R.id.tv_gif_range_hint)
    TextView mTvGifRangeHint;
    /**
     * Sticker size bar; the shown percentage is progress + 10, and every change resizes the
     * sticker box around its centre.
     */
    @BindView(com.daltero.dratelor.R.id.sb_sticker_scale)
    SeekBar mSbStickerScale;
    @BindView(com.daltero.dratelor.R.id.tv_sticker_scale_value)
    TextView mTvStickerScaleValue;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_angle_0)
    StateButton mBtnStickerAngle0;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_angle_45)
    StateButton mBtnStickerAngle45;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_angle_90)
    StateButton mBtnStickerAngle90;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_angle_180)
    StateButton mBtnStickerAngle180;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_quick_3s)
    StateButton mBtnStickerQuick3s;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_quick_5s)
    StateButton mBtnStickerQuick5s;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_quick_10s)
    StateButton mBtnStickerQuick10s;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_quick_all)
    StateButton mBtnStickerQuickAll;
    @BindView(com.daltero.dratelor.R.id.tv_sticker_range_hint)
    TextView mTvStickerRangeHint;
    @BindView(com.daltero.dratelor.R.id.btn_sticker_remove)
    StateButton mBtnStickerRemove;
    @BindView(com.daltero.dratelor.R.id.btn_text_bold)
    StateButton mBtnTextBold;
    @BindView(com.daltero.dratelor.R.id.btn_text_italic)
    StateButton mBtnTextItalic;
    @BindView(com.daltero.dratelor.R.id.btn_text_bg)
    StateButton mBtnTextBg;
    @BindView(com.daltero.dratelor.R.id.btn_text_stroke)
    StateButton mBtnTextStroke;
    @BindView(com.daltero.dratelor.R.id.btn_text_position)
    StateButton mBtnTextPosition;
    @BindView(com.daltero.dratelor.R.id.btn_text_quick_3s)
    StateButton mBtnTextQuick3s;
    @BindView(com.daltero.dratelor.R.id.btn_text_quick_5s)
    StateButton mBtnTextQuick5s;
    @BindView(com.daltero.dratelor.R.id.btn_text_quick_10s)
    StateButton mBtnTextQuick10s;
    @BindView(com.daltero.dratelor.R.id.btn_text_quick_all)
    StateButton mBtnTextQuickAll;
    @BindView(com.daltero.dratelor.R.id.tv_text_range_hint)
    TextView mTvTextRangeHint;
    @BindView(com.daltero.dratelor.R.id.ll_color_dots)
    LinearLayout mLlColorDots;
    /**
     * Text size bar; the size in pixels is progress + 8 in every place that reads it.
     */
    @BindView(com.daltero.dratelor.R.id.sb_text_size)
    SeekBar mSbTextSize;
    @BindView(com.daltero.dratelor.R.id.tv_text_size_value)
    TextView mTvTextSizeValue;
    @BindView(com.daltero.dratelor.R.id.btn_gif_width)
    StateButton mBtnGifWidth;
    @BindView(com.daltero.dratelor.R.id.btn_gif_fps)
    StateButton mBtnGifFps;
    @BindView(com.daltero.dratelor.R.id.btn_gif_speed)
    StateButton mBtnGifSpeed;
    @BindView(com.daltero.dratelor.R.id.btn_gif_quality)
    StateButton mBtnGifQuality;
    @BindView(com.daltero.dratelor.R.id.btn_gif_quick_3s)
    StateButton mBtnGifQuick3s;
    @BindView(com.daltero.dratelor.R.id.btn_gif_quick_5s)
    StateButton mBtnGifQuick5s;
    @BindView(com.daltero.dratelor.R.id.btn_gif_quick_10s)
    StateButton mBtnGifQuick10s;
    @BindView(com.daltero.dratelor.R.id.btn_gif_quick_all)
    StateButton mBtnGifQuickAll;
    @BindView(com.daltero.dratelor.R.id.tv_gif_estimated_size)
    TextView mTvGifEstimatedSize;
    @BindView(com.daltero.dratelor.R.id.tv_gif_name)
    TextView mTvGifName;
    /**
     * Watermark text; an empty or blank entry is previewed as the placeholder 水印文字, but export
     * refuses it.
     */
    @BindView(com.daltero.dratelor.R.id.et_text_input)
    EditText mEtTextInput;

    /**
     * First batch chosen in merge mode; setupMergeList builds the initial rows from it, and later
     * picks go through addMedia instead.
     */
    private ArrayList<Media> mediaList;
    /**
     * Height in pixels given to the frame selector, 1.25 times pixelsPerSecond; on a
     * 1080-pixel-wide screen that is round(135 × 1.25) = 169. Also passed to
     * ThumbnailListProvider.
     */
    private int currentTabIndex;
    private FilterAdapter filterAdapter;
    /**
     * Drag-to-reorder helper attached to the merge list by setupMergeList.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Pinch detector created by setupGestures for the current sticker view; replaced each time a
     * sticker is loaded.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * True when the screen was opened to trim for another screen; startExport then returns its
     * bean through setResult instead of exporting.
     */
    private boolean anchorFlag;
    /**
     * Lazily created holder for the filter and sticker choices made here; separate from
     * exportParameter, which carries the merge list.
     */
    private ExportParameterBean exportParams;
    private VideoEditParameterBean editParams;
    private ExportParameterBean pendingExportParams;
    private TextView mTvWatermark;
    /**
     * Holds the full timeline width in pixels, pixelsPerSecond times the length in seconds, not a
     * time. At 135 px/s a 12.4 s clip gives (int) 1674.0 = 1674; methods needing milliseconds
     * divide by pixelsPerSecond again.
     */
    private int durationMs;
    private ThumbnailListProvider thumbnailProvider;
    private int currentPosition;
    /**
     * Ruler adapter helper holding one item per whole second; applyPreviewLayer clears and refills
     * it after every merge change.
     */
    private ItemAdapterFactory frameLoader;
    private int targetPosition;
    /**
     * Adapter over mergeItems; its click, trim, delete and add callbacks are wired in
     * setupMergeList.
     */
    private MergeItemAdapter mergeAdapter;
    private int screenWidth;
    private int itemWidth;
    /**
     * Merge rows in play order; null outside merge mode, which many methods use as their guard.
     * The worker's copy made in startMergePreview shares these objects.
     */
    private ArrayList<MergeItem> mergeItems;
    private ImageView logoImageView;
    /**
     * Set after the first merge batch is set up; later picks then append, and onBackPressed asks
     * for confirmation before leaving.
     */
    private boolean flagPending = false;
    /**
     * Assets handed to the preview by addVideoLayers; loadVideo clears it first so only the
     * current file is added.
     */
    private List<LSOAsset> assetList = new ArrayList<>();

    /**
     * Open state of the transition panel, flipped by toggleTransitionPanel.
     */
    private boolean hasPendingRefresh = false;

    /**
     * True once a merge preview has finished loading. addMedia uses it, together with isRendering,
     * to decide whether a rebuild is needed.
     */
    private volatile boolean pickerOpen = false;

    /**
     * True from startMergePreview until the matching load completes or fails.
     */
    private volatile boolean isRendering = false;
    /**
     * Generation number of merge preview loads. startMergePreview increments it and passes the
     * value to the worker; any callback carrying an older value is ignored, so only the newest
     * load updates the UI.
     */
    private volatile int exportCount = 0;

    /**
     * A single worker thread, so transcoding, single-video layer loading and merge asset
     * preparation run one after another in the order they were submitted. onDestroy shuts it down
     * with shutdownNow.
     */
    private final ExecutorService workExecutor = Executors
            .newSingleThreadExecutor(VideoEditActivityNew::newMergeThread);

    // Sized by an eighth of the heap; entries weigh their key plus live bitmap bytes
    private final LruCache<String, List<Bitmap>> bitmapCache =
            new LruCache<String, List<Bitmap>>((int) (Runtime.getRuntime().maxMemory() / 8L)) {
        // Weighs an entry in bytes, which makes the limit above a byte budget; the work is done in
        // bitmapListSize.
        @Override
        protected int sizeOf(String key, List<Bitmap> value) {
            return bitmapListSize(key, value);
        }

        // Counts two bytes per key character plus getAllocationByteCount of each bitmap that is
        // non-null and not recycled; a null list counts only the key. Example: a 10-character key
        // with two 200,000-byte bitmaps weighs 20 + 400,000 = 400,020.
        protected int bitmapListSize(String s, List<Bitmap> list) {
            int i = s.length() * 2;
            if (list != null) {
                for (Bitmap bitmap : list) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        i += bitmap.getAllocationByteCount();
                    }
                }
            }
            return i;
        }
    };
    private final List<String> loadingKeys = new ArrayList<>();

    /**
     * Set first thing in onDestroy. Background callbacks and posted runnables check it, so nothing
     * touches the UI or keeps temp files after teardown.
     */
    private volatile boolean destroyed = false;
    /**
     * Main-looper handler for the delayed play and pause calls; onDestroy removes all its pending
     * callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean isLoadingFrames = false;
    /**
     * Widths sent by exportWithParameters, indexed by gifWidthIndex just like GIF_WIDTHS.
     */
    private final int[] gifWidths = {240, 360, 480, 640};
    private final String[] gifWidthLabels = {"240p", "360p", "480p", "640p"};
    /**
     * Shared index into the GIF width arrays; starts at 2, which is 480, matching the default
     * quality preset.
     */
    private int gifWidthIndex = 2;
    private final int[] gifFpsValues = {5, 8, 10, 12, 15, 20};
    /**
     * Index into the frame-rate arrays; starts at 4, which is 15 fps, the second half of the
     * default preset pair {2, 4}.
     */
    private int gifFpsIndex = 4;
    private final float[] gifSpeeds = {0.5F, 1.0F, 1.5F, 2.0F, 3.0F};
    private final String[] gifSpeedLabels = {"0.5x", "1.0x", "1.5x", "2.0x", "3.0x"};
    private int gifSpeedIndex = 1;
    private final String[] gifQualityLabels = {"\u6d41\u7545", "\u6807\u6e05", "\u9ad8\u6e05", "\u8d85\u6e05"};
    private final int[][] gifQualityParams = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};
    private int gifQualityIndex = 2;
    private final int[] textColors = {-1, -16777216, -48060, -11751600, -14575885, -5317, -1499549,
            -16728876, -6381922, -26624, -8630785, -2080517};

    /**
     * Index into colorPalette for both the watermark preview and the exported text colour; starts
     * at the first entry.
     */
    private int selectedColorIndex = 0;
    private final String[] textPositionLabels = {"\u5de6\u4e0a", "\u4e2d\u4e0a", "\u53f3\u4e0a", "\u5de6\u4e2d",
            "\u5c45\u4e2d", "\u53f3\u4e2d", "\u5de6\u4e0b", "\u4e2d\u4e0b", "\u53f3\u4e0b"};
    private int textPositionIndex = 4;

    private boolean boldEnabled = false;
    private boolean italicEnabled = false;
    private boolean textBgEnabled = false;
    private boolean strokeEnabled = true;
    private boolean flipHorizontal = false;
    private int rotationSteps = 0;
    private int flipMode = 0;
    private float stickerRotation = 0.0F;
    private float stickerScale = 1.0F;
    private boolean hasSticker = false;
    private boolean hasTextLayer = false;
    private String selectedFilterName = null;
    private boolean autoPlay = true;
    private float lastSeekPercent = 0.0F;
    private float pendingSeekTime = -1.0F;
    private boolean firstResume = true;
    /**
     * Thread factory for workExecutor. It names the thread for logs and sets priority 4, one step
     * below Thread.NORM_PRIORITY.
     */
    private static Thread newMergeThread(Runnable r) {
        Thread t = new Thread(r, "merge-preview");
        t.setPriority(4);
        return t;
    }
    /**
     * Starts this screen with the bean under the "data" extra that initViews reads. Without
     * storage permission it first shows the permission dialog, and the screen is started only from
     * onGranted.
     */
    public static void startEditActivity(Activity activity, VideoEditParameterBean parameterBean) {
        boolean hasPermission = AppUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasPermission) {
            AskPermissionUtil.popPermissionTipDlg(activity, "权限申请", "视频编辑功能需要存储权限用于读取和保存视频文件，是否允许授权存储权限？", "允许", "取消", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new AskPermissionUtil.DefFullCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted) {
                    Intent intent = new Intent(activity, VideoEditActivityNew.class);
                    intent.putExtra("data", parameterBean);
                    BaseUtils.startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(activity, VideoEditActivityNew.class);
            intent.putExtra("data", parameterBean);
            BaseUtils.startActivity(intent);
        }

    }
    /**
     * Passes the layout to BaseActivity and sets the base's titleBarTinted flag before any view is
     * bound.
     */
    public VideoEditActivityNew() {
        super(R.layout.activity_video_edit_new);
        titleBarTinted = true;
    }

    private boolean taskPending = false;

    private final String[] speedLabels = {"0.5x", "1.0x", "1.5x", "2.0x", "3.0x"};

    private int selectedSpeedIndex = 1;

    private final int[] colorOptions = {-1, -16777216, -48060, -11751600, -14575885, -5317, -1499549,
            -16728876, -6381922, -26624, -8630785, -2080517};

    private int selectedIndex = -1;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Timeline scale: screen width / 8 in integer division, so eight seconds fill one screen
     * width; on a 1080-pixel screen that is 135. Every pixel-to-time conversion divides by it.
     */
    private int pixelsPerSecond;
    /**
     * Current playhead position in timeline pixels, updated by play progress and user scrolling.
     * The set-start and set-end buttons and the quick ranges read it.
     */
    private int displayedBodyWidth;
    /**
     * True while the preview is playing. onVipRequired sets it, prepareExport and the end of
     * playback clear it, and both play buttons toggle on it.
     */
    private boolean alternateMode = false;

    /**
     * Preview render width in pixels. It is also the DragView width for text, the base for default
     * overlay placement, and the reference for converting overlay positions into video pixels.
     */
    private int compositionWidth;

    /**
     * Thumbnail frame provider built in setupThumbnailViews. It receives the layer's frames, plus
     * a repeated last frame when the final second is partial.
     */
    private ThumbnailListProvider filterListener;


    /**
     * Builds the thumbnail and ruler helpers with the current scale, so pixelsPerSecond and
     * currentTabIndex must be set first. The ruler's left margin of half the screen puts second
     * zero at the screen centre when unscrolled. In trim mode the strip container starts one
     * cutter-handle width earlier and its list is pushed right by the same amount, so the frames
     * still start at the centre.
     */
    private void setupThumbnailViews() {
        filterListener = new ThumbnailListProvider(this, pixelsPerSecond, currentTabIndex);
        frameLoader = new ItemAdapterFactory(this, mRecyclerViewTime, pixelsPerSecond);
        RelativeLayout.LayoutParams FrameLayoutParams = (RelativeLayout.LayoutParams) mRecyclerViewTime.getLayoutParams();
        FrameLayoutParams.setMargins(ScreenUtils.getScreenWidth() / 2, 0, 0, 0);
        mRecyclerViewTime.setLayoutParams(FrameLayoutParams);
        RelativeLayout.LayoutParams layoutParamsRight = (RelativeLayout.LayoutParams) mFlRc.getLayoutParams();
        if (editParams.isOpenCutDuration()) {
            int dp6 = getResources().getDimensionPixelSize(R.dimen.cutter_left_width);
            layoutParamsRight.setMargins(ScreenUtils.getScreenWidth() / 2 - dp6, 0, ScreenUtils.getScreenWidth() / 2, 0);
            FrameLayout.LayoutParams layoutParamsLeft = (FrameLayout.LayoutParams) mRecyclerViewPic.getLayoutParams();
            layoutParamsLeft.setMargins(dp6, 0, 0, 0);
            mRecyclerViewPic.setLayoutParams(layoutParamsLeft);
        } else {
            layoutParamsRight.setMargins(ScreenUtils.getScreenWidth() / 2, 0, ScreenUtils.getScreenWidth() / 2, 0);
        }
        mFlRc.setLayoutParams(layoutParamsRight);
    }

    /**
     * Both preview setups call this, so play progress always drives the timeline and labels.
     */
    private void setupPreviewListener() {
        mPreview.setOnLanSongSDKPlayProgressListener((pts, progress) -> onPlayProgress(pts, progress));
    }

    // Syncs the timeline scroll, time labels and progress bar with the preview playback position.
    private void onPlayProgress(long pts, int progress) {
        // Progress can arrive after the views are unbound; without the scroll view there is
        // nothing to sync.
        if (mScrollView == null) {
            return;
        }
        // pts is in microseconds: at 135 px/s, pts 2,400,000 gives 2.4 s × 135 = 324 px, and the
        // timeline scrolls there.
        displayedBodyWidth = (int) (pts / 1000.0 / 1000.0 * pixelsPerSecond);
        mScrollView.smoothScrollTo(displayedBodyWidth, 0);
        // Progress above 99 means playback reached the end. The buttons go back to play and
        // alternateMode is cleared without calling pause.
        if (progress > 99) {
            btnPlay.setText(R.string.btn_play);
            if (mMergeBtnPlay != null) mMergeBtnPlay.setText("▶ 播放");
            if (mMergeProgressBar != null) mMergeProgressBar.setProgress(100);
            alternateMode = false;//表示暂停
        }
        if (mTvTimeCur != null) mTvTimeCur.setText(DurationFormatter.formatDuration(pts));
        if (mMergeTvTimeCur != null) mMergeTvTimeCur.setText(DurationFormatter.formatDuration(pts));
        // durationMs is above 0 only after thumbnails or a merge preview have loaded, so the bar
        // stays still before that.
        if (mMergeProgressBar != null && durationMs > 0) mMergeProgressBar.setProgress(progress);
    }

    /**
     * Computes the preview size and only then loads the video, since loadVideo runs from
     * setCompositionSizeAsync's completion. Height is the space below the title bar and status bar
     * times 8/12.5 with the function panel shown, or 8/11.5 without it. That box is then shrunk to
     * the video's aspect. Example: 2118 px available with the panel shown gives round(16944 /
     * 12.5) = 1356; a 1920×1080 video gives min(1080/1920, 1356/1080) = 0.5625, so 1080×608.
     */
    private void setupCompositionSize() {
        compositionWidth = ScreenUtils.getScreenWidth();
        int h = ScreenUtils.getScreenHeight() - SizeUtils.dp2px(50) - BarUtils.getStatusBarHeight();
        if (mFlFunction.getVisibility() == View.VISIBLE) {
            compositionHeight = (int) Math.round((h * 8) / 12.5);
        } else {
            compositionHeight = (int) Math.round((h * 8) / 11.5);
        }
        MediaInfo info = VideoFunctions.getMediaInfo(editParams.getVideoPath());
        if (info != null) {
            int w = info.getWidth();
            int h1 = info.getHeight();
            double radio = Math.min((compositionWidth * 1.0) / w, (compositionHeight * 1.0) / h1);
            compositionWidth = (int) Math.round(w * radio);
            compositionHeight = (int) Math.round(h1 * radio);
        }
        mPreview.setCompositionSizeAsync(compositionWidth, compositionHeight, () -> loadVideo());
        mPreview.setOnLanSongSDKErrorListener(i -> onPreviewError(i));
        setupPreviewListener();
    }

    private void onPreviewError(int i) {
        DialogUtil.showMessage(this, "视频合成预览失败,请查看打印信息.");
    }

    /**
     * Sets a panel-visible height without fitting any video aspect and passes no completion
     * callback, so nothing is loaded here. Merge layers are added later by startMergePreview.
     */
    private void setupPreviewWithoutMerge() {
        compositionWidth = ScreenUtils.getScreenWidth();
        compositionHeight = (int) Math.round(((ScreenUtils.getScreenHeight() - SizeUtils.dp2px(50) - BarUtils.getStatusBarHeight()) * 8) / 12.5);
        mPreview.setCompositionSizeAsync(compositionWidth, compositionHeight, null);
        mPreview.setOnLanSongSDKErrorListener(i -> onPreviewErrorNoMerge(i));
        setupPreviewListener();
    }

    private void onPreviewErrorNoMerge(int i) {
        DialogUtil.showMessage(this, "视频合成预览失败,请查看打印信息.");
    }


    @Override
    public void initViews() {
        // Reads the bean saved under "data"; without it the screen has nothing to edit and closes.
        editParams = (VideoEditParameterBean) getIntent().getSerializableExtra("data");
        if (editParams == null) {
            ToastUtils.showShort("参数错误");
            finish();
            return;
        }
        anchorFlag = editParams.isConcatTrimSubPage();
        // With no video path and not acting as a trim sub-page, only pickVideos runs and the rest
        // of the setup is skipped.
        if (TextUtils.isEmpty(editParams.getVideoPath()) && !anchorFlag) {
            pickVideos(editParams);
        } else {
            // The scale is fixed before setupThumbnailViews and the composition setup, both of
            // which read it.
            pixelsPerSecond = ScreenUtils.getScreenWidth() / 8;
            currentTabIndex = Math.round(pixelsPerSecond * 1.25f);
            mTitleLayout.setTitle(getString(editParams.getTitle()));
            mTitleLayout.setRightClick(this::onTitleRightClick);
            mTvTip.setText(editParams.getTip() == 0 ? R.string.vip_hint : editParams.getTip());

            mScrollView.setOnScrollListener(new ScrollListener());
            loadRewardVideo();
            // Panel visibility is set here, before setupCompositionSize, whose height formula
            // depends on whether mFlFunction is visible.
            onLoadingTimeout();
            setupThumbnailViews();
            // When isOpenMergeVideo is false, the single video is fitted and loaded; when it is
            // true, the path that loads nothing is taken.
            if (!editParams.isOpenMergeVideo()) {
                setupCompositionSize();
            } else {
                setupPreviewWithoutMerge();
            }
        }

    }

    private void onTitleRightClick(View v) {
        exportWithVipCheck(editParams);
    }

    // Shows the function panel that belongs to the edit type.
    private void onLoadingTimeout() {
        int type = editParams.getType();
        // Each case either shows mFlFunction with one panel or hides it. Panels with their own
        // controls are initialised here, and this runs only from initViews, so at most one panel
        // init installs the frame selector listener. Unknown types change nothing.
        switch (type) {
            case 21:
            case 22:
                mFlFunction.setVisibility(View.GONE);
                mDragView.setVisibility(View.VISIBLE);
                break;
            case 23:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVCut.setVisibility(View.VISIBLE);
                break;
            case 24:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVAddAduio.setVisibility(View.VISIBLE);
                break;
            case 25:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVCompress.setVisibility(View.VISIBLE);
                mRgCompress.check(R.id.rb_compress_normal);
                break;
            case 26:
            case 31:
            case 32:
            case 34:
                mFlFunction.setVisibility(View.GONE);
                break;
            case 27:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVMerge.setVisibility(View.VISIBLE);
                break;
            case 28:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVFbl.setVisibility(View.VISIBLE);
                initBlurEffect(editParams.getVideoPath());
                break;
            case 29:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVAddLogo.setVisibility(View.VISIBLE);
                break;
            case 30:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVChangeSpeed.setVisibility(View.VISIBLE);
                mRgSpeed.check(R.id.rb_speed_1);
                break;
            case 33:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVRotate.setVisibility(View.VISIBLE);
                mRgRotate.check(R.id.rb_rotate_90);
                break;
            case 35:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVGifExport.setVisibility(View.VISIBLE);
                initGifControls();
                break;
            case 36:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVAddText.setVisibility(View.VISIBLE);
                initTextEditor();
                break;
            case 37:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVVideoFilter.setVisibility(View.VISIBLE);
                initFilterPicker();
                break;
            case 38:
                mFlFunction.setVisibility(View.VISIBLE);
                mLlVGifSticker.setVisibility(View.VISIBLE);
                initStickerControls();
                break;
            default:
                break;
        }
    }
    private int compositionHeight;
    private VideoFunctions.ConcatPlan playbackController;
    /**
     * Merge export state: paths, per-segment trims and the transition. Created in onMediaSelected
     * and kept in step with mergeItems by updateExportParams.
     */
    private ExportParameterBean exportParameter;

    /** 标记滤镜/贴纸参数是否已变更 */
    private boolean filterChanged = false;
    /**
     * Switch for the text backing plate, toggled by the background button and read by
     * refreshWatermark and fillTextParams.
     */
    private boolean backgroundEnabled = false;

    /**
     * Sticker entries. mainStickerIndex points at the one shown in gifPreviewView, or is -1 when
     * none is shown, and exportWithMerge skips that index when serialising the rest.
     */
    private final List<ExtraSticker> extraStickers = new ArrayList<>();
    private int mainStickerIndex = -1;

    @OnClick({R.id.btn_play, R.id.tv_set_start, R.id.tv_set_end, R.id.btn_pick_img, R.id.btn_pick_audio, R.id.iv_close_hint, R.id.btn_cut_5s, R.id.btn_cut_10s, R.id.btn_cut_15s, R.id.btn_cut_3s, R.id.btn_cut_30s, R.id.btn_cut_all})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_play:
                // The play button toggles: while playing it pauses, otherwise it starts playback.
                if (alternateMode) {
                    prepareExport();
                } else {
                    onVipRequired();
                }
                break;
            case R.id.btn_cut_3s:
                applyQuickFilter(3, view);
                break;
            case R.id.btn_cut_5s:
                applyQuickFilter(5, view);
                break;
            case R.id.btn_cut_10s:
                applyQuickFilter(10, view);
                break;
            case R.id.btn_cut_15s:
                applyQuickFilter(15, view);
                break;
            case R.id.btn_cut_30s:
                applyQuickFilter(30, view);
                break;
            // 全选
            case R.id.btn_cut_all:
                if (mFrameSelector != null && durationMs > 0) {
                    // Selects 0..durationMs pixels, the whole timeline, pauses, and refreshes the
                    // GIF range text.
                    mFrameSelector.setSelection(0, durationMs, durationMs);
                    prepareExport();
                    updateRangeHint2();
                }
                break;
            case R.id.tv_set_start:
                if (mFrameSelector != null) {
                    // Uses the playhead pixel as the new edge. filterChanged makes the back button
                    // ask before leaving.
                    mFrameSelector.setStartPosition(displayedBodyWidth);
                    filterChanged = true;
                    updateRangeHint2();
                }
                break;
            case R.id.tv_set_end:
                if (mFrameSelector != null) {
                    mFrameSelector.setEndPosition(displayedBodyWidth);
                    filterChanged = true;
                    updateRangeHint2();
                }
                break;
            case R.id.btn_pick_img:
                // 选择图片
                pickImage();
                break;
            case R.id.btn_pick_audio:
                // 选择音频
                pickBackgroundMusic();
                break;
            case R.id.iv_close_hint:
                findViewById(R.id.ll_hint).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        //选择单个视频
        if (requestCode == 200 && resultCode == 19901026) {
            // Picker result for the initial video. An empty pick on first entry closes the screen,
            // since there is nothing to edit.
            if (data == null) return;
            try {
                ArrayList<Media> medias = data.getParcelableArrayListExtra("select_result");
                if (medias == null || medias.size() == 0) {
                    if (!flagPending) finish();
                    return;
                }
                String video = medias.get(0).path;
                if (TextUtils.isEmpty(video)) {
                    ToastUtils.showShort("选择出错");
                    return;
                }
                // In merge mode the whole selection goes to onMediaSelected. Otherwise the first
                // path is stored, the scale fields are prefilled if needed, and this activity is
                // started again with the updated bean so initViews builds the editor around that
                // file.
                if (editParams.isOpenMergeVideo()) {
                    onMediaSelected(medias);
                } else {
                    if (editParams.isOpenScale()) {
                        initBlurEffect(video);
                    }
                    editParams.setVideoPath(video);
                    Intent intent = new Intent(this, VideoEditActivityNew.class);
                    intent.putExtra("data", editParams);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            } catch (Exception e) {
                Log.e("VideoEditActivityNew", "Exception", e);
                finish();
            }

        } else if (requestCode == 2100 && resultCode == 19901026) {
            // Extra videos for the merge list, requested by openMediaPicker.
            if (data == null) return;
            try {
                ArrayList<Media> medias = data.getParcelableArrayListExtra("select_result");
                if (medias == null || medias.isEmpty()) {
                    return;
                }
                addMedia(medias);
            } catch (Exception e) {
                Log.e("VideoEditActivityNew", "Exception", e);
            }
        } else if (requestCode == 300 && resultCode == 19901026) {
            // Logo image: the first item's name is shown and its path stored, which startExport
            // requires in add-picture mode.
            if (data == null) return;
            try {
                ArrayList<Media> medias = data.getParcelableArrayListExtra("select_result");
                if (medias == null || medias.isEmpty()) {
                    return;
                }
                Media media = medias.get(0);
                if (media == null) {
                    return;
                }
                mTvPickImg.setText(media.name);
                editParams.setLogoPicPath(media.path);

                mDragView.setVisibility(View.VISIBLE);
                // A drag box over the central half of the preview, from a quarter to three
                // quarters of each side, is added only when none exists yet. The image then
                // becomes its background.
                if (mDragView.getmMoveLayoutList() == null || mDragView.getmMoveLayoutList().size() == 0) {
                    mDragView.addDragLayout(R.layout.drag_pic, compositionWidth / 4, compositionHeight / 4, (int) (compositionWidth * 0.75), (int) (compositionHeight * 0.75), false, false);
                }
                mDragView.setBG(media.path);

            } catch (Exception e) {
                Log.e("VideoEditActivityNew", "Exception", e);
            }
        }else if(requestCode == 909 && resultCode == -1){
            // The audio picker returns RESULT_OK (-1) with a Music object; only its name and path
            // are kept for export.
            if (data == null) return;
            Music music = (Music) data.getSerializableExtra("audio");
            if(music==null)return;
            mTvPickAudio.setText(music.getName());
            editParams.setAudioPath(music.getPath());

        } else if (requestCode >= 5000 && requestCode < 5100) {
            // 片段裁剪页返回
            if (resultCode == RESULT_OK && data != null) {
                // Trim sub-page results use request codes 5000 + row index, so 5003 updates row 3;
                // indexes outside the list are ignored. The row and its export segment get the
                // same trim and the total is recomputed, but the preview is not rebuilt.
                int index = requestCode - 5000;
                if (mergeItems == null || index >= mergeItems.size()) {
                    return;
                }
                ExportParameterBean param = (ExportParameterBean) data.getSerializableExtra("exportParameterBean");
                if (param != null) {
                    MergeItem item = mergeItems.get(index);
                    item.trimStartMs = param.getTimeBegin();
                    item.trimEndMs = param.getTimeEnd();
                    // 同步更新导出参数
                    if (exportParameter != null && exportParameter.getSegments() != null && index < exportParameter.getSegments().length) {
                        exportParameter.getSegments()[index].trimStartMs = param.getTimeBegin();
                        exportParameter.getSegments()[index].trimEndMs = param.getTimeEnd();
                    }
                    mergeAdapter.notifyItemChanged(index);
                    refreshTrimPreview();
                    // The toast shows whole seconds from integer division: a 2500–9800 ms range
                    // shows 7s.
                    ToastUtils.showShort("已裁剪 " + (param.getTimeEnd() - param.getTimeBegin()) / 1000L + "s");
                }
            }
        } else if (requestCode == 1001 && resultCode == -1) {
            // 滤镜选择页返回
            if (data == null) return;
            // Filter picker result. The name falls back to 原图 when absent, and the choice is
            // stored in exportParams, which exportWithConcat reads when the inline list has
            // nothing above 0.
            int filterIdx = data.getIntExtra("extra_filter_index", 0);
            String filterName = data.getStringExtra("extra_filter_name");
            if (exportParams == null) exportParams = new ExportParameterBean();
            exportParams.setFilterIndex(filterIdx);
            exportParams.setFilterName(filterName != null ? filterName : "原图");
            mTvFilterName.setText(filterName != null ? filterName : "原图");
            // 标记滤镜参数已变更
            filterChanged = true;
            // 同步 inline 滤镜选择器的高亮和滚动位置
            if (filterAdapter != null && filterIdx >= 0 && filterIdx < filterAdapter.getItemCount()) {
                // The inline highlight moves only if the returned index exists in the inline list;
                // the old and new rows are redrawn and the new one is scrolled into view.
                int prev = filterAdapter.selectedPosition;
                filterAdapter.selectedPosition = filterIdx;
                if (prev >= 0) filterAdapter.notifyItemChanged(prev);
                filterAdapter.notifyItemChanged(filterIdx);
                mRvFilterPickerInline.scrollToPosition(filterIdx);
            }

        } else if (requestCode == 1002 && resultCode == -1) {
            // GIF 贴纸选择页返回
            if (data == null) return;
            // Sticker picker result. An empty path leaves everything unchanged apart from a toast.
            String gifPath = data.getStringExtra("gif_path");
            if (gifPath == null || gifPath.isEmpty()) {
                ToastUtils.showShort("未选择贴纸");
                return;
            }
            // 记录贴纸路径
            if (exportParams == null) exportParams = new ExportParameterBean();
            exportParams.setGifStickerPath(gifPath);
            // 显示贴纸文件名
            String fileName = gifPath.substring(gifPath.lastIndexOf('/') + 1);
            mTvGifName.setText(fileName);

            // 将贴纸添加到列表
            boolean isGif = gifPath.toLowerCase().endsWith(".gif");
            // The file name shown is the text after the last '/'. The current main entry is
            // removed, not kept, before the new one is added last and becomes main, so picks
            // replace rather than pile up.
            ExtraSticker newSticker = new ExtraSticker(gifPath, isGif);
            discardMainSticker();
            extraStickers.add(newSticker);
            mainStickerIndex = extraStickers.size() - 1;

            loadSticker(gifPath);
            // 标记贴纸参数已变更
            filterChanged = true;

        } else if (requestCode == 1040) {
            // Request 1040 rechecks the export quota whatever result came back.
            checkExportQuota();
        } else if (resultCode == 19901026) {
            // Any other request that finishes with result code 19901026 closes this screen.
            finish();
        }
    }

    private void loadVideo() {
        // 预览正在运行时不重复添加视频
        try {
            // A destroyed screen, a preview that is already running, or an empty path all mean
            // there is nothing to add.
            if (destroyed || mPreview == null || mPreview.isRunning()) return;
            if (TextUtils.isEmpty(editParams.getVideoPath())) return;

            MediaInfo mediaInfo = VideoFunctions.getMediaInfo(editParams.getVideoPath());
            // Files the transcoder flags are converted first. onTranscodeResult then calls
            // loadVideo again with the new path, which repeats this check.
            if (mediaInfo != null
                    && VideoTranscoder.needsTranscode(mediaInfo)) {
                String format = VideoTranscoder.describeFormat(mediaInfo);
                LogUtils.i("视频需要转码: " + format);
                transcodeInBackground(editParams.getVideoPath(), format);
                return;
            }

            // Only the current file is added. The add runs on workExecutor and reports back
            // through the listener in addVideoLayers.
            assetList.clear();
            assetList.add(new LSOVideoAsset(editParams.getVideoPath()));
            if (assetList.size() != 0) {
                showLoading("加载中...");
                workExecutor.execute(this::addVideoLayers);
            }

        } catch (Exception e) {
            hideLoading();
            String msg = e.getMessage() != null ? e.getMessage() : "";
            // The message text tells an unsupported codec apart from other failures; in both cases
            // the screen closes unless it is already destroyed.
            if (msg.contains("not support") || msg.contains("codec does not support")) {
                ToastUtils.showLong("该视频格式暂不支持编辑\n建议用其他工具转换为H.264后编辑");
            } else {
                ToastUtils.showShort("添加视频出错");
            }
            Log.e("VideoEditActivityNew", "Exception", e);
            if (!destroyed) finish();
        }
    }

    /**
     * Runs on the worker thread. Progress and completion hop to the UI thread with runOnUiThread.
     * Completion checks destroyed both before posting and again on the UI thread, since the screen
     * can be destroyed between the two.
     */
    private void addVideoLayers() {
        mPreview.addConcatLayerListAsync(assetList, new OnLanSongSDKAddVideoProgressListener() {

            private void reportProgress(int index, int totalIndex, int percentage) {
                setLoadingMessage("正在加载视频, 进度:" + index + "%(" + totalIndex + "/" + percentage + ")");
            }

            @Override
            public void onAddVideoProgress(int current, int total, int percent) {
                runOnUiThread(() -> reportProgress(current, total, percent));
            }

            @Override
            public void onAddVideoCompleted(List list, boolean success) {
                // Nothing is posted to the UI thread after destroy. An empty result list only
                // hides the loading dialog.
                if (destroyed) return;
                if (list == null || list.size() == 0) {
                    runOnUiThread(() -> hideLoading());
                    return;
                }

                // 加载完成后在UI线程更新UI
                runOnUiThread(() -> notifyLoaded(list));
            }

            /**通知加载成功*/
            private void notifyLoaded(List list) {
                if (destroyed) return;
                onThumbnailsLoaded(list);
                hideLoading();
            }
        });
    }
    private VideoFunctions.ConcatPlan concatPlan;
    private List<LSOAsset> concatAssets = new ArrayList<>();
    private volatile boolean workRunning = false;
    private final List<String> tempFilePaths = new ArrayList<>();
    private int durationIndex = 2;
    private final int[] durationOptions = {5, 8, 10, 12, 15, 20};
    private final float[] speedOptions = {0.5F, 1.0F, 1.5F, 2.0F, 3.0F};
    private boolean firstLoad = true;

    // ==================== Video Loading ====================

    private void transcodeInBackground(String videoPath, String title) {
        // Shows the loading dialog on the UI thread, then runs the blocking conversion on
        // workExecutor so it queues behind any earlier work.
        showLoading("正在转换" + title + "视频...");
        workExecutor.execute(() -> doTranscode(videoPath, title));
    }

    /**
     * transcode blocks until done and returns the output path, or null on failure; the one-element
     * array carries that result into the lambda. Only the progress callback is used, and
     * completion is taken from the return value.
     */
    private void doTranscode(String videoPath, String title) {
        String[] result = {VideoTranscoder.transcode(videoPath, new VideoTranscoder.TranscodeListener() {
            @Override
            public void onProgress(int progress) {
                runOnUiThread(() -> setLoadingMessage("转换进度: " + progress + "%"));
            }
            @Override
            public void onComplete(String outputPath) {}
            @Override
            public void onError(String errorMsg) {}
        })};
        runOnUiThread(() -> onTranscodeResult(result, title));
    }

    /**
     * Runs on the UI thread. A successful path is recorded in tempFilePaths so onDestroy deletes
     * it, becomes the video path, and is loaded. If the screen was destroyed meanwhile, the file
     * is deleted at once. A null result closes the screen.
     */
    private void onTranscodeResult(String[] result, String title) {
        if (destroyed) { VideoTranscoder.deleteTempFile(result[0]); return; }
        if (result[0] != null) {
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

    /**
     * Fills the single-video timeline once its layer is loaded. Thumbnails come from the cache by
     * path; otherwise they are read from the layer and a copy of the list is cached. Then the
     * ruler, the selector, the end time and playback are set up.
     */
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
        // The cache key is the current video path, so reopening the same file reuses its
        // thumbnails; a failed or empty read is not cached.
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
        // The display duration is in microseconds. At 135 px/s a 12.4 s clip gives durationMs 1674
        // and ruler items 0 through 12, which is 13 items.
        long videoDurationUs = videoLayer.getDisplayDurationUs();
        double videoDurationSec = videoDurationUs / 1000.0 / 1000.0;
        durationMs = (int) (pixelsPerSecond * videoDurationSec);
        int videoTotalSecond = (int) videoDurationSec;
        for (int i = 0; i <= videoTotalSecond; i++) {
            frameLoader.addItem(i);
        }
        filterListener.setFrames(layers_bitmaps);
        // A trailing partial second gets the last frame repeated
        if (videoDurationSec > videoTotalSecond && layers_bitmaps.size() <= videoTotalSecond) {
            filterListener.addFrame(layers_bitmaps.get(layers_bitmaps.size() - 1));
        }

        mViewCenter.setVisibility(View.VISIBLE);
        // In crop or add-picture mode, the DragView is sized to the preview and the type's layout
        // box is placed over its central half.
        if (editParams.isOpenDragView() || editParams.isOpenAddPic()) {
            mDragView.getLayoutParams().width = compositionWidth;
            mDragView.getLayoutParams().height = compositionHeight;
            mDragView.setDragLayout(editParams.getDragViewLayout(), compositionWidth / 4,
                    compositionHeight / 4,
                    (int) (compositionWidth * 0.75), (int) (compositionHeight * 0.75),
                    false, false);
        }

        // 截取预览效果
        if (editParams.isOpenCutDuration()) {
            // In trim mode the selector spans the full timeline width with its start at 0, and the
            // playhead value is set to the end.
            ViewGroup.LayoutParams layoutParams = mFrameSelector.getLayoutParams();
            layoutParams.height = currentTabIndex;
            mFrameSelector.setLayoutParams(layoutParams);
            mFrameSelector.setBodyWidth(durationMs);
            mFrameSelector.setStartPosition(0);
            displayedBodyWidth = durationMs;
            mFrameSelector.setVisibility(View.VISIBLE);
        }

        if (mTvTimeEnd != null) {
            mTvTimeEnd.setText(DurationFormatter.formatDuration(videoDurationUs));
        }

        // Starts playback and pauses it straight away. It starts again 300 ms later through
        // mainHandler unless the screen is gone; onDestroy removes that pending call.
        onVipRequired();
        prepareExport();

        mainHandler.postDelayed(this::onPreviewReadyDelayed, 300L);
    }

    private void onPreviewReadyDelayed() {
        if (!destroyed && !isFinishing()) {
            onVipRequired();
        }
    }

    /**
     * The first call builds merge mode: it keeps the list, creates exportParameter with one
     * untrimmed segment per file, sets the scale, swaps the single-video timeline for the merge
     * panel, wires the list and transitions, shows the total and starts the preview. Later calls,
     * once flagPending is set, append through addMedia. In both cases the banner reflects a plan
     * built only from the files just picked.
     */
    private void onMediaSelected(ArrayList<Media> mediaList) {
        if (mediaList.size() == 0) {
            // An empty pick before any list exists leaves nothing to edit, so the screen closes;
            // with a list it is ignored.
            if (this.mediaList == null) { finish(); }
            return;
        }
        boolean isAppend = flagPending;
        if (!isAppend) {
            this.mediaList = mediaList;
            flagPending = true;
        }
        // The first picked path also becomes editParams' video path, which startExport reads for
        // media info.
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
            pixelsPerSecond = ScreenUtils.getScreenWidth() / 8;
            currentTabIndex = Math.round(pixelsPerSecond * 1.25f);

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
            // The single-video timeline is hidden; merge mode uses its own list, progress bar and
            // time labels.
            mScrollView.setVisibility(View.GONE);
            if (mReBottom != null) mReBottom.setVisibility(View.GONE);
            if (mMergeBtnPlay != null) mMergeBtnPlay.setOnClickListener(this::onMergePlayClick);

            setupMergeList(plan);
            setupTransitionList();
            bindAddAndTransitionClicks();

            // vDuration is in seconds, so × 1000 gives milliseconds, and the label's extra × 1000
            // gives the microseconds formatDuration takes everywhere. Clips of 3.5 s and 10 s give
            // 13,500 ms.
            long totalDurationMs = 0;
            for (int i = 0; i < mergeItems.size(); i++) {
                MediaInfo mi = VideoFunctions.getMediaInfo(mergeItems.get(i).path);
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

    /**
     * Flips the panel's open state and mirrors it in both the visibility and the arrow text.
     */
    private void toggleTransitionPanel() {
        hasPendingRefresh = !hasPendingRefresh;
        if (mLlTransitionPanel != null) mLlTransitionPanel.setVisibility(hasPendingRefresh ? View.VISIBLE : View.GONE);
        if (mTvTransitionToggle != null) mTvTransitionToggle.setText(hasPendingRefresh ? "转场 ▲" : "转场 ▼");
    }

    private boolean isTextMode = false;

    /** 启动拼接预览 */
    private void startMergePreview() {
        // Restarts the merge preview from the current list. A load already running is not
        // interrupted; raising exportCount below makes its callbacks stale, so they are dropped.
        // Both play buttons stay disabled until the new load completes or fails.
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
            // Playback is paused and the size re-set before the worker adds a fresh set of layers.
            if (mPreview.isRunning()) {
                mPreview.pause();
            }
            mPreview.setCompositionSizeAsync(compositionWidth, compositionHeight, null);
            if (mMergeProgressBar != null) mMergeProgressBar.setProgress(0);
        } catch (Exception e) {
            LogUtils.e("重置预览异常: " + e.getMessage());
        }

        // 在工作线程准备 assets，必要时先转码
        final List<MergeItem> items = new ArrayList<>(mergeItems);
        // Pre-increment: the first load gets generation 1, and any later startMergePreview makes
        // this one stale.
        final int expectedCount = ++exportCount;
        // items is a shallow copy. The worker iterates a stable list even if rows are added or
        // moved meanwhile, but it shares the MergeItem objects, so a transcoded path written there
        // also shows up in mergeItems and in later exports.
        workExecutor.execute(() -> prepareMergeAssets(items, expectedCount));
    }

    /**
     * Runs on the worker thread. Items the transcoder flags are converted one by one. The first
     * failure reports once and stops, marking the preview failed if this generation is still
     * current. When every item is ready, assets are built in list order and added.
     */
    private void prepareMergeAssets(List<MergeItem> items, int expectedCount) {
        final List assets = new ArrayList<>();
        boolean anyTranscoded = false;
        try {
            for (MergeItem item : items) {
                MediaInfo info = VideoFunctions.getMediaInfo(item.path);
                if (info != null && VideoTranscoder.needsTranscode(info)) {
                    String formatDesc = VideoTranscoder.describeFormat(info);
                    LogUtils.i("拼接预览: 视频\"" + item.displayName + "\"需要转码 (" + formatDesc + ")");
                    String outPath = VideoTranscoder.transcode(item.path, null);
                    if (outPath != null) {
                        // The UI thread owns tempFilePaths, so each new file is handed over
                        // through runOnUiThread, or deleted there if the screen is already
                        // destroyed.
                        runOnUiThread(() -> {
                            if (destroyed) VideoTranscoder.deleteTempFile(outPath);
                            else tempFilePaths.add(outPath);
                        });
                        item.path = outPath;
                        anyTranscoded = true;
                    } else {
                        runOnUiThread(() -> {
                            ToastUtils.showLong("视频\"" + item.displayName + "\"(" + formatDesc
                                    + ")转换失败\n建议用其他工具转换为H.264 8-bit后编辑");
                            // After a failed conversion the remaining items are neither converted
                            // nor added as layers.
                            handlePreviewFailure(expectedCount);
                        });
                        return;
                    }
                }
            }
            if (anyTranscoded) {
                runOnUiThread(() -> ToastUtils.showShort("部分视频已转换为H.264格式"));
            }

            // 为每个视频创建 LSOVideoAsset
            for (MergeItem item : items) {
                assets.add(new LSOVideoAsset(item.path));
            }
        } catch (Exception e) {
            Log.e("VideoEditActivityNew", "Exception", e);
            // An exception while preparing assets is handled like a failed conversion, with an
            // extra toast when the message names an unsupported codec.
            String msg = e.getMessage() != null ? e.getMessage() : "";
            if (msg.contains("not support") || msg.contains("codec does not support")) {
                runOnUiThread(() -> ToastUtils.showLong("某视频格式暂不支持预览\n建议用其他工具转换为H.264后编辑"));
            }
            runOnUiThread(() -> handlePreviewFailure(expectedCount));
            return;
        }

        // addConcatLayerListAsync 在工作线程执行
        addConcatLayers(assets, expectedCount);
    }

    /** 添加拼接图层（addConcatLayerListAsync 异步调用，回调回主线程） */
    private void addConcatLayers(List assets, int expectedCount) {
        try {
            // Still on the worker thread. Both callbacks post to the UI thread and compare
            // expectedCount with exportCount there.
            mPreview.addConcatLayerListAsync(assets, new OnLanSongSDKAddVideoProgressListener() {
                @Override
                public void onAddVideoProgress(int percent, int index, int total) {
                    runOnUiThread(() -> {
                        // Progress from an overtaken load is dropped, so the tip shows only the
                        // current load.
                        if (expectedCount != exportCount) return;
                        if (mTvTip != null) mTvTip.setText("预览加载中…" + percent + "%(" + index + "/" + total + ")");
                    });
                }

                @Override
                public void onAddVideoCompleted(List layers, boolean success) {
                    runOnUiThread(() -> {
                        // A load overtaken by a newer startMergePreview leaves the UI and both
                        // flags unchanged.
                        if (expectedCount != exportCount) {
                            LogUtils.i("预览加载完成但版本不匹配，忽略旧回调");
                            return;
                        }
                        // An empty layer list counts as failure. Otherwise thumbnails and timing
                        // are applied, the loaded flag is set, and play is re-enabled.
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
            runOnUiThread(() -> handlePreviewFailure(expectedCount));
        }
    }

    /**
     * Reports failure only for the current generation and only while merge mode is active.
     */
    private void handlePreviewFailure(int expectedCount) {
        if (mergeItems == null || expectedCount != exportCount) return;
        showPreviewFailed();
    }

    /**
     * Ends the loading state and re-enables play; pickerOpen keeps its previous value.
     */
    private void showPreviewFailed() {
        isRendering = false;
        if (mTvTip != null) mTvTip.setText("预览加载失败，可正常编辑后导出");
        if (btnPlay != null) btnPlay.setEnabled(true);
        if (mMergeBtnPlay != null) mMergeBtnPlay.setEnabled(true);
    }

    /** 将合并结果应用到预览组件 */
    private void applyPreviewLayer(List layers) {
        // Only a first element that is a concat video layer can supply thumbnails and duration;
        // anything else leaves the timeline unchanged.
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
                bitmapCache.put(cacheKey, new ArrayList<>(bitmaps));
            }
        }
        if (bitmaps == null || bitmaps.isEmpty()) return;

        // 使用实际显示时长
        long displayDurationUs = layer.getDisplayDurationUs();
        double totalDuration = displayDurationUs / 1000.0 / 1000.0; // seconds
        durationMs = (int) (totalDuration * pixelsPerSecond);

        int totalSeconds = (int) totalDuration;
        // Unlike the single-video path, the ruler and frames are cleared first, because this runs
        // again after every change to the list.
        frameLoader.clear();
        for (int i = 0; i <= totalSeconds; i++) frameLoader.addItem(i);
        filterListener.clear();
        filterListener.setFrames(bitmaps);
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

        // Starts playback, and 1.5 s later onDelayedSeek pauses it; onDestroy removes that pending
        // pause.
        onVipRequired();
        // 延迟 1.5 秒调用 prepareExport
        mainHandler.postDelayed(() -> onDelayedSeek(), 1500);
    }

    private void onDelayedSeek() {
        prepareExport();
    }

    /** 添加视频到合并列表 */
    private void addMedia(ArrayList<Media> files) {
        // Without merge state there is nowhere to add. Each file becomes a row with its duration
        // in milliseconds (vDuration seconds × 1000) when media info is readable; rows without it
        // fall back later in refreshTrimPreview.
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
        // The export arrays are rebuilt before the adapter and totals, so they match the new rows.
        // The preview is rebuilt only if one has loaded or is still loading.
        mergeAdapter.notifyDataSetChanged();
        updateMergeCount();
        refreshTrimPreview();
        // 已加载预览或加载中 → 刷新预览界面
        if (pickerOpen || isRendering) startMergePreview();
        ToastUtils.showShort("已添加" + files.size() + "个视频，共" + mergeItems.size() + "个");
    }

    /** 移除视频 */
    private void removeItem(int index) {
        // Out-of-range indexes are ignored and the last row can't be removed, so the list never
        // becomes empty. After a removal the export arrays, totals and preview are all rebuilt.
        if (mergeItems == null || index < 0 || index >= mergeItems.size()) return;
        if (mergeItems.size() <= 1) {
            ToastUtils.showShort("至少保留一个视频");
            return;
        }
        mergeItems.remove(index);
        updateExportParams();
        mergeAdapter.notifyDataSetChanged();
        updateMergeCount();
        refreshTrimPreview();
        startMergePreview();
        ToastUtils.showShort("已删除，当前" + mergeItems.size() + "个");
    }

    /** 同步 ExportParameterBean */
    private void updateExportParams() {
        // Rebuilds paths and segments from mergeItems in current order, carrying each row's trim,
        // so the export follows any drag or removal.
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

    private void updateMergeCount() {
        if (mTvMergeCount != null && mergeItems != null) {
            mTvMergeCount.setText(mergeItems.size() + "个视频");
        }
    }

    /**
     * Sums each row's length in milliseconds. A valid trim (start ≥ 0 and end > start) counts as
     * end − start, otherwise the known duration, otherwise the file's metadata duration, which is
     * 60000 when unreadable. Example: a 2000–7000 trim plus an untrimmed 12000 ms row gives 17000
     * ms.
     */
    private void refreshTrimPreview() {
        if (mergeItems == null || mergeItems.isEmpty()) {
            if (mTvMergeTotalDur != null) mTvMergeTotalDur.setText("总时长 00:00");
            return;
        }
        long totalMs = 0;
        for (MergeItem item : mergeItems) {
            if (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs) {
                totalMs += (item.trimEndMs - item.trimStartMs);
            } else if (item.durationMs > 0) {
                totalMs += item.durationMs;
            } else {
                totalMs += readDurationMs(item.path);
            }
        }
        if (mTvMergeTotalDur != null) {
            mTvMergeTotalDur.setText("总时长 " + DurationFormatter.formatDuration(totalMs * 1000));
        }
        if (mMergeTvTimeEnd != null) {
            mMergeTvTimeEnd.setText(DurationFormatter.formatDuration(totalMs * 1000));
        }
    }

    /**
     * Hidden when all clips match in size, codec and frame rate. Otherwise each mismatch is
     * listed, with the plan's maximum size and maximum frame rate (cast to int) as the unified
     * values.
     */
    private void updateCompatBanner(VideoFunctions.ConcatPlan controller) {
        if (mTvCompatBanner == null) return;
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

    /**
     * Creates the rows from mediaList with their durations, binds the vertical list and attaches
     * long-press drag to reorder. Row click and the trim button both open the trim sheet; delete
     * and add go to removeItem and openMediaPicker.
     */
    private void setupMergeList(VideoFunctions.ConcatPlan controller) {
        this.playbackController = controller;
        mergeItems = new ArrayList<>();
        for (int i = 0; i < mediaList.size(); i++) {
            Media m = mediaList.get(i);
            MergeItem item = new MergeItem(m.path);
            MediaInfo info = VideoFunctions.getMediaInfo(m.path);
            if (info != null) item.durationMs = (long)(info.vDuration * 1000);
            mergeItems.add(item);
        }
        mergeAdapter = new MergeItemAdapter(mergeItems);
        mMergeRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mMergeRecyclerView.setAdapter(mergeAdapter);

        ItemTouchHelper.SimpleCallback cb = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // Swaps the two rows live during the drag; positions outside the list refuse the move.
            // Export arrays are not touched here but in clearView once the drag ends.
            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder tv) {
                int f = vh.getAdapterPosition(), t = tv.getAdapterPosition();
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
                if (mergeAdapter != null) mergeAdapter.setItemHighlighted(vh, state != ItemTouchHelper.ACTION_STATE_IDLE);
            }
            // Runs when a drag ends, whether or not anything moved. It clears the highlight, then
            // syncs the export arrays, totals and preview once rather than after every step.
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
        // Opens a bottom sheet to trim one row. The range lives in one-element arrays so the
        // listeners can change it, and it is written back to the row only on confirm, so
        // dismissing discards edits.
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
        // An unknown duration is treated as 60000 ms, which then sets the scale of both bars.
        long videoDurMs = item.durationMs > 0 ? item.durationMs : 60000;
        tvDuration.setText("时长 " + DurationFormatter.formatDuration(videoDurMs * 1000));

        // Glide's frame takes microseconds, so the thumbnail is taken one second into the clip.
        RequestOptions opts = new RequestOptions().centerCrop()
                .placeholder(R.drawable.ic_launcher).frame(1000000L);
        ImageLoader.with(this).load(item.path).options(opts).into(ivThumbnail);

        // A saved valid trim is restored; otherwise the sheet starts at the whole clip.
        long[] trimStart = new long[]{0};
        long[] trimEnd = new long[]{videoDurMs};
        if (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs) {
            trimStart[0] = item.trimStartMs;
            trimEnd[0] = item.trimEndMs;
        }

        Runnable refresh = () -> updateTrimLabels(tvStart, trimStart, tvEnd, trimEnd,
                tvSelected, seekStart, videoDurMs, seekEnd);
        refresh.run();

        seekStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean user) {
                if (!user) return;
                // The bars work in units of 1/10000 of the clip: with 12000 ms, progress 2500
                // gives 3000 ms. A start at or past the end is pulled back to 500 ms before it,
                // but not below 0, and the bar is moved to match.
                trimStart[0] = p * videoDurMs / 10000;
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
                // Mirror rule: an end at or before the start is pushed to 500 ms after it, capped
                // at the clip length.
                trimEnd[0] = p * videoDurMs / 10000;
                if (trimEnd[0] <= trimStart[0]) {
                    trimEnd[0] = Math.min(videoDurMs, trimStart[0] + 500);
                    sb.setProgress((int)(trimEnd[0] * 10000 / videoDurMs));
                }
                refresh.run();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });

        btnFront5.setOnClickListener(v -> applyTrimFirst5s(trimStart, trimEnd, videoDurMs, refresh, v));
        btnFront10.setOnClickListener(v -> applyTrimFirst10s(trimStart, trimEnd, videoDurMs, refresh, v));
        btnFront15.setOnClickListener(v -> applyTrimFirst15s(trimStart, trimEnd, videoDurMs, refresh, v));
        btnLast5.setOnClickListener(v -> applyTrimLast5s(trimEnd, videoDurMs, trimStart, refresh, v));
        btnLast10.setOnClickListener(v -> applyTrimLast10s(trimEnd, videoDurMs, trimStart, refresh, v));
        tvReset.setOnClickListener(v -> applyTrimWhole(trimStart, trimEnd, videoDurMs, refresh, v));

        tvConfirm.setOnClickListener(v -> onTrimConfirmed(item, trimStart, trimEnd, position, dialog, v));
        dialog.show();
    }

    /**
     * Refreshes both times, the selected length to one decimal, and both bars. It runs after every
     * change, the quick buttons included, so bars and labels stay in step.
     */
    private void updateTrimLabels(TextView tvStart, long[] trimStart, TextView tvEnd,
                                   long[] trimEnd, TextView tvSelected, SeekBar seekStart,
                                   long videoDurMs, SeekBar seekEnd) {
        tvStart.setText(formatTime(trimStart[0]));
        tvEnd.setText(formatTime(trimEnd[0]));
        tvSelected.setText("→ " + String.format("%.1f", (trimEnd[0] - trimStart[0]) / 1000.0) + "s");
        seekStart.setProgress((int)(trimStart[0] * 10000 / videoDurMs));
        seekEnd.setProgress((int)(trimEnd[0] * 10000 / videoDurMs));
    }

    // =========================================================================
    //  Trim bottom sheet
    // =========================================================================

    private static void applyTrimFirst5s(long[] startOut, long[] endOut, long video_maxTime, Runnable refreshPreview, View v) {
        // Clamped to the clip: a 3000 ms clip gets 0–3000.
        startOut[0] = 0;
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
        if (exportParameter != null && exportParameter.getSegments() != null
                && positionNew < exportParameter.getSegments().length) {
            exportParameter.getSegments()[positionNew].trimStartMs = startOut[0];
            exportParameter.getSegments()[positionNew].trimEndMs = endOut[0];
        }
        mergeAdapter.notifyItemChanged(positionNew);
        refreshTrimPreview();
        dialog.dismiss();
    }

    /**
     * 读取视频原始时长（毫秒）
     */
    private long readDurationMs(String path) {
        // METADATA_KEY_DURATION is in milliseconds. Empty metadata or any failure gives 60000, and
        // the retriever is released in finally on every path.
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

    private String formatTime(long milliseconds) {
        // Formats minutes:seconds.tenths: 83450 ms is 83 s, giving 01:23.4.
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
        // Opens the picker for extra merge videos, at most 8 per pick; the result arrives under
        // request 2100 and goes to addMedia.
        Intent intent = new Intent(VideoEditActivityNew.this, PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("select_mode", 102);
        intent.putExtra("max_select_count", 8);
        intent.putExtra("max_select_size", 188743680000L);
        startActivityForResult(intent, 2100);
    }

    private void setupTransitionList() {
        // Offers one transition, 直接拼接 with key concat, in a grid of one column per option. Every
        // cell is drawn as selected, and a click stores the key in exportParameter.
        if (mTransitionRecyclerView == null) return;

        String[] keys = {"concat"};
        String[] names = {"直接拼接"};
        int[] icons = {R.drawable.ic_transition_concat};

        final String[] effectiveKeys = keys;
        final String[] effectiveNames = names;
        final int[] effectiveIcons = icons;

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
        // Pauses, then builds a fresh bean from mergeItems in current order with each row's trim.
        // The transition type and length come from exportParameter, otherwise concat and 500 ms.
        if (mergeItems == null || mergeItems.isEmpty()) {
            ToastUtils.showShort("请先添加视频");
            return;
        }
        prepareExport();

        String[] paths = new String[mergeItems.size()];
        ExportParameterBean.ConcatSegment[] segments =
                new ExportParameterBean.ConcatSegment[mergeItems.size()];
        for (int i = 0; i < mergeItems.size(); i++) {
            MergeItem item = mergeItems.get(i);
            paths[i] = item.path;
            segments[i] = new ExportParameterBean.ConcatSegment(item.path, item.trimStartMs, item.trimEndMs);
        }
        ExportParameterBean bean = new ExportParameterBean();
        bean.setTitle(R.string.merge);
        bean.setVideos(paths);
        bean.setSegments(segments);
        bean.setTransitionType(exportParameter != null
                ? exportParameter.getTransitionType() : "concat");
        bean.setTransitionDurationMs(exportParameter != null
                ? exportParameter.getTransitionDurationMs() : 500);
        ExportActivity.start4(this, bean);
    }


    /**
     * Prefills the width and height fields with the source resolution; an empty path or unreadable
     * info leaves them unchanged. startExport parses these fields when scaling is on.
     */
    @SuppressLint("DefaultLocale")
    private void initBlurEffect(String video_src){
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



    /**
     * Starts or resumes preview playback, switches both buttons to pause, and turns off drag
     * scrolling of the timeline while playing. Errors are logged, not raised.
     */
    @Override
    public void onVipRequired() {
        try {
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

    /**
     * Pauses the preview, switches both buttons to play and clears alternateMode, the reverse of
     * onVipRequired.
     */
    @Override
    public void prepareExport() {
        try {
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
        // A repeated tap within the throttle window for this key is ignored.
        if (ClickThrottler.isThrottled("export_execute")) return;
        prepareExport();

        // 压缩率
        float compressRate = 0.7f;
        // Compression rate: normal gives 0.5, blur gives 0.3, and any other checked id keeps 0.7.
        switch (mRgCompress.getCheckedRadioButtonId()) {
            case R.id.rb_compress_normal:
                compressRate = 0.5f;
                break;
            case R.id.rb_compress_blur:
                compressRate = 0.3f;
                break;
        }

        // Rotation code is 1 unless the 270 option is checked, which gives 2.
        int rotate = 1;

        switch (mRgRotate.getCheckedRadioButtonId()) {
            case R.id.rb_rotate_270:
                rotate = 2;
                break;
        }

        float speed = 1f;

        // Speed comes from the checked option; no match keeps 1.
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

        // When the type needs audio, export stops until a file has been picked.
        if (editParams.isOpenPickAudio() && StringUtils.isEmpty(editParams.getAudioPath())) {
            ToastUtils.showShort("请先选择音频文件！");
            return;
        }

        MediaInfo mediaInfo = VideoFunctions.getMediaInfo(editParams.getVideoPath());

        ExportParameterBean exportParameterBean = new ExportParameterBean();

        exportParameterBean.setVIPFunction(editParams.isVIPFunction());
        exportParameterBean.setTitle(editParams.getTitle());
        exportParameterBean.setMediaInfo(mediaInfo);
        // Selector pixels become milliseconds: at 135 px/s, bodyLeft 270 gives 2000 ms and
        // bodyRight 945 gives 7000 ms.
        exportParameterBean.setTimeBegin((int)((mFrameSelector.getBodyLeft() * 1.0d / pixelsPerSecond) * 1000));
        exportParameterBean.setTimeEnd((int)((mFrameSelector.getBodyRight() * 1.0d / pixelsPerSecond) * 1000));
        exportParameterBean.setCompressRate(compressRate);
        exportParameterBean.setRotate(rotate);
        exportParameterBean.setSpeed(speed);
        exportParameterBean.setAudioSrc(editParams.getAudioPath());

        // Both scale fields must hold whole numbers; otherwise a toast is shown and nothing is
        // exported.
        if (editParams.isOpenScale()) {
            String inputScaleWidth = mEtScaleWidth.getText().toString();
            String inputScaleHeight = mEtScaleHeight.getText().toString();

            if (StringUtils.isEmpty(inputScaleWidth)
                    || StringUtils.isEmpty(inputScaleHeight)) {
                ToastUtils.showShort("请先输入要导出视频的宽度和高度！");
                return;
            }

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

                if (StringUtils.isEmpty(inputLogoPicPath)) {
                    ToastUtils.showShort("请先选择水印图片！");
                    return;
                }

                exportParameterBean.setLogoImgPath(inputLogoPicPath);
            }

            // The first DragView child is the crop or logo box whose view rectangle becomes the
            // crop.
            View cutView = mDragView.getChildAt(0);

            if (cutView == null) {
                ToastUtils.showShort("裁剪信息获取出错！");
                return;
            }

            if (mediaInfo == null) {
                ToastUtils.showShort("裁剪信息获取出错！");
                return;
            }

            // The preview shows the video scaled by the smaller of the two ratios, so dividing the
            // box's view coordinates by it gives video pixels. Example: a 1080×608 preview over
            // 1920×1080 gives 0.5625 and 0.563, so the scale is 0.5625 and a 540-px box becomes
            // 960 px.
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
            // The key matches what the 5000–5099 branch of onActivityResult reads.
            Intent intent = new Intent();
            intent.putExtra("exportParameterBean", exportParameterBean);
            setResult(RESULT_OK, intent);
            finish();
            return;
        } else {
            // The GIF, text, filter and sticker types finish their own beans before
            // ExportActivity; every other type exports directly and closes.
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
                    ExportActivity.start4(this, exportParameterBean);
                    finish();
                    break;
            }
        }
    }
    private int timelineWidth;
    private boolean initialized = false;
    private final List<String> pathList = new ArrayList<>();

    // GIF 状态
    private final int[] GIF_WIDTHS = {240, 360, 480, 640};
    private final String[] RESOLUTION_LABELS = {"240p", "360p", "480p", "640p"};

    private final int[] FPS_OPTIONS = {5, 8, 10, 12, 15, 20};

    private final float[] SPEED_OPTIONS = {0.5f, 1.0f, 1.5f, 2.0f, 3.0f};
    private final String[] SPEED_LABELS = {"0.5x", "1.0x", "1.5x", "2.0x", "3.0x"};
    private int speedIndex = 1; // 1.0x

    private final String[] QUALITY_LABELS = {"流畅", "标清", "高清", "超清"};
    private final int[][] QUALITY_COMBOS = {
            {0, 1}, // 240p + 8fps = 流畅
            {1, 2}, // 360p + 10fps = 标清
            {2, 4}, // 480p + 15fps = 高清
            {3, 5}, // 640p + 20fps = 超清
    };
    /**
     * Selected quality preset. syncQualityIndex sets -1 when width and fps match no preset, and
     * the next tap on quality then starts again at 0.
     */
    private int defaultAnchor = 2; // 默认高清 (480p, 15fps)

    // ========================= GIF 快捷按钮实现 ==========================

    private void applyQuickFilter(int seconds, View view) {
        // Builds a fixed-length selection. seconds × pixelsPerSecond gives the length (5 s at 135
        // px/s is 675 px), and the playhead is capped at the timeline end; both go to setSelection
        // with the total width. It then pauses and dims the button to 0.5 for 150 ms.
        if (mFrameSelector == null || durationMs <= 0) return;
        int targetPx = seconds * pixelsPerSecond;
        int endPx = Math.min(displayedBodyWidth, durationMs);
        mFrameSelector.setSelection(endPx, targetPx, durationMs);
        prepareExport();
        if (view != null) {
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
        // The labels start from the default indexes: 高清, 480p, 15fps and 1.0x.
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
            // Dragging and releasing both refresh the range text and the size estimate.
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

    /**
     * Steps through the presets and sets width and fps from the pair. From 高清 (2), the next tap
     * gives 超清 with 640 and 20 fps; after a custom -1 it starts over at 流畅.
     */
    private void cycleGifQuality(View v) {
        defaultAnchor = (defaultAnchor + 1) % QUALITY_LABELS.length;
        gifWidthIndex = QUALITY_COMBOS[defaultAnchor][0];
        gifFpsIndex = QUALITY_COMBOS[defaultAnchor][1];
        mBtnGifQuality.setText(QUALITY_LABELS[defaultAnchor]);
        mBtnGifWidth.setText(RESOLUTION_LABELS[gifWidthIndex]);
        mBtnGifFps.setText(FPS_OPTIONS[gifFpsIndex] + "fps");
        updateSizeEstimate();
    }

    /**
     * Changing width or fps alone re-matches the pair against the presets, so the quality label
     * may become 自定义.
     */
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

    /**
     * Speed cycles from 0.5x to 3.0x and wraps; here it changes only the label and the estimate.
     */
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

    /**
     * Converts the selector edges to milliseconds. It shows 全段时间 when they equal 0 and the full
     * length, otherwise start - end with the length; 2000 to 7000 ms gives 00:02 - 00:07 (5.0秒).
     */
    private void updateRangeHint2() {
        if (mTvGifRangeHint == null || mFrameSelector == null) return;
        int startMs = (int) ((double)mFrameSelector.getBodyLeft() /  pixelsPerSecond * 1000);
        int endMs = (int) ((double)mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        if (startMs == 0 && endMs == (int) ((double) durationMs / pixelsPerSecond * 1000)) {
            mTvGifRangeHint.setText("全段时间");
        } else {
            mTvGifRangeHint.setText(formatTimecode(startMs) + " - " +
                    formatTimecode(endMs) + " (" + formatDuration(endMs - startMs) + ")");
        }
    }

    /**
     * Rough size: a 16:9 height from the width, then pixels × fps × seconds ÷ speed ÷ 1.572864E7,
     * at least 0.1 MB, shown in KB below 1 MB; an empty selection counts as 5 s. Example: 480×270
     * at 15 fps over 5 s at speed 1 gives 9,720,000 ÷ 15,728,640 ≈ 0.618 MB, shown as 约 633 KB.
     */
    private void updateSizeEstimate() {
        if (mTvGifEstimatedSize == null) return;
        int w = GIF_WIDTHS[gifWidthIndex];
        int h = (int)(w * 0.5625f);
        int fps = FPS_OPTIONS[gifFpsIndex];
        float speed = SPEED_OPTIONS[speedIndex];
        float selectedSec = getSelectedSeconds();
        if (selectedSec <= 0) selectedSec = 5.0f;
        // 粗略估算 GIF 体积（MB）
        float sizeMB = w * h * fps * selectedSec / speed / 1.572864E07F;
        sizeMB = Math.max(0.1f, sizeMB);
        String text = sizeMB < 1.0f
                ? String.format(Locale.US, "约 %.0f KB", sizeMB * 1024)
                : String.format(Locale.US, "约 %.1f MB", sizeMB);
        mTvGifEstimatedSize.setText(text);
    }

    /**
     * Finds the preset whose pair equals the current indexes; none gives -1 and the 自定义 label.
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
        defaultAnchor = -1;
        mBtnGifQuality.setText("自定义");
    }

    /**
     * Returns 0 when there is no selector or no scale, which makes the estimate fall back to 5 s.
     */
    private float getSelectedSeconds() {
        if (mFrameSelector == null || pixelsPerSecond <= 0) return 0;
        int startMs = (int) ((double)mFrameSelector.getBodyLeft() /  pixelsPerSecond * 1000);
        int endMs = (int) ((double)mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        return (endMs - startMs) / 1000.0f;
    }

    /**
     * Whole minutes and seconds with milliseconds dropped: 75500 gives 01:15.
     */
    private String formatTimecode(int ms) {
        int sec = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * Under a minute it shows one decimal with 秒, so 5000 gives 5.0秒; otherwise whole minutes and
     * seconds, so 75500 gives 1分15秒.
     */
    private String formatDuration(int ms) {
        float sec = ms / 1000.0f;
        if (sec < 60) return String.format(Locale.US, "%.1f秒", sec);
        return String.format(Locale.US, "%d分%02d秒",
                (int)sec / 60, (int)sec % 60);
    }

    // ========================= 文字编辑 ==========================

    private void initTextEditor() {
        // 字号滑块
        mSbTextSize.setMax(72);
        // The displayed size is progress + 8, so the bar covers 8–80 px, and a starting progress
        // of 24 matches the 32 label.
        mSbTextSize.setProgress(24);
        mTvTextSizeValue.setText("32");
        mSbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar,
                                                     int progress, boolean fromUser) {
                // This also fires for programmatic changes; refreshWatermark returns early until
                // the text view exists.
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
        // The italic button toggles isTextMode, the italic flag read by refreshWatermark,
        // measureWatermark and fillTextParams; the stroke button toggles autoPlayEnabled.
        mBtnTextItalic.setOnClickListener(v -> onTrimClick(v));
        mBtnTextStroke.setOnClickListener(v -> toggleTextStroke(v));
        mBtnTextBg.setOnClickListener(v -> toggleTextBg(v));

        // 文字输入实时预览
        mEtTextInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Every edit re-renders the text and resizes its box around the current centre.
            @Override public void afterTextChanged(Editable s) {
                refreshWatermark();
            }
        });

        // 颜色调色板
        mLlColorDots.removeAllViews();
        // Dots are 28 dp with 4 dp side margins, rounded to pixels; the selected one gets a 3-px
        // orange ring and full alpha.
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
                gd.setStroke(3, 0xFFFF9800);
            }
            dot.setBackground(gd);
            dot.setAlpha(i == selectedColorIndex ? 1.0f : 0.6f);
            int index = i;
            // index is a per-iteration copy, so each dot's click captures its own position.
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

        // Posted: initViews computes the composition size that centres the text only after this.
        mDragView.post(this::showWatermark);
    }

    // ---- 文字样式按钮点击 ----

    private void cycleTextPosition(View v) {
        // Moves to the next of nine anchors, wrapping after 右下, and snaps the watermark there.
        // gesturesEnabled is cleared because the position now comes from the anchor.
        defaultTextPosition = (defaultTextPosition + 1)
                % gridPositionNames.length;
        mBtnTextPosition.setText(gridPositionNames[defaultTextPosition]);
        gesturesEnabled = false;
        resetWatermarkPosition();
    }

    private void toggleTextBold(View v) {
        // Each style toggle recolours the buttons and re-renders, which also resizes the box
        // around its centre.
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
    /**
     * Watermark text view created once by showWatermark. While it is null, refresh, centre and
     * reset do nothing.
     */
    private TextView statusText;
    // ---- GIF 分辨率按钮文本 ----
    private final int[] GIF_WIDTH_OPTIONS  = {240, 360, 480, 640};
    private final String[] GIF_WIDTH_LABELS = {"240p", "360p", "480p", "640p"};
    // ---- GIF 帧率按钮文本 ----
    private final int[] GIF_FPS_OPTIONS = {5, 8, 10, 12, 15, 20};
    // ---- 调速 ----
    private final float[] SPEED_VALUES = {0.5f, 1.0f, 1.5f, 2.0f, 3.0f};
    // 水印初始位置（0=左上,1=上中,2=右上,3=左中,4=居中,5=右中,6=左下,7=下中,8=右下）
    private int defaultTextPosition = 4;
    // 水印文字被触摸抬起后置为 true，视为手势编辑过。
    private boolean gesturesEnabled = false;
    // 描边（阴影）开关，默认 ON。
    private boolean autoPlayEnabled = true;

    /**
     * Highlights the chosen dot with alpha 1 and a 3-px ring, dims the rest to 0.5 with no ring,
     * then re-renders in that colour.
     */
    private void selectColorDot(int index, View selectedDot) {
        selectedColorIndex = index;
        for (int i = 0; i < mLlColorDots.getChildCount(); i++) {
            View dot = mLlColorDots.getChildAt(i);
            dot.setAlpha(i == index ? 1.0f : 0.5f);
            Drawable bg = dot.getBackground();
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg)
                    .setStroke(i == index ? 3 : 0, 0xFFFF9800);
            }
        }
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
        if (mFrameSelector != null && durationMs > 0) {
            mFrameSelector.setSelection(0, durationMs, durationMs);
            prepareExport();
            filterChanged = true;
        }
    }

    /** 刷新水印文本按钮颜色——选中=主色2，否则灰色。 */
    private void updateTextButtonColors() {
        int colorPrimary2 = ThemeManager.getPrimaryColor2((Context) this);
        mBtnTextBold.setTextColor(boldEnabled ? colorPrimary2 : Color.GRAY);
        mBtnTextItalic.setTextColor(isTextMode ? colorPrimary2 : Color.GRAY);
        mBtnTextStroke.setTextColor(autoPlayEnabled ? colorPrimary2 : Color.GRAY);
        mBtnTextBg.setTextColor(backgroundEnabled ? colorPrimary2 : Color.GRAY);
    }

    /** 更新区间提示文本（格式：起 - 止 (时长)，全段用 "全段时间"）。 */
    private void updateRangeHint3() {
        // Same full-range rule as the GIF hint, written to the text panel's label; totalMs is the
        // timeline width converted back to milliseconds.
        if (mTvTextRangeHint == null || mFrameSelector == null) return;
        // selector body-relative px → 毫秒。
        int startMs = (int) ((double) mFrameSelector.getBodyLeft() / pixelsPerSecond * 1000);
        int endMs = (int) ((double) mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        int totalMs = (int) ((double) durationMs / pixelsPerSecond * 1000);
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
        // Sizes the DragView to the preview so overlay coordinates match preview coordinates. The
        // text view is created once, and later calls only re-show it. Its first box is centred: a
        // 306×138 box in 1080×608 starts at (387, 235).
        if (mDragView == null) return;
        mDragView.setVisibility(View.VISIBLE);
        mDragView.getLayoutParams().width  = compositionWidth;
        mDragView.getLayoutParams().height     = compositionHeight;
        if (statusText == null) {
            statusText = new TextView(this);
            statusText.setTextColor(colorPalette[selectedColorIndex]);
            statusText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mSbTextSize.getProgress() + 8);
            statusText.setGravity(android.view.Gravity.CENTER);
            statusText.setText("水印文字");
            statusText.setShadowLayer(4f, 2f, 2f, 0x99000000);
            statusText.setPadding(8, 4, 8, 4);

            int[] wh = measureWatermark();
            int left = (compositionWidth - wh[0]) / 2;
            int top  = (compositionHeight - wh[1]) / 2;
            mDragView.addDragView(statusText, left, top, left + wh[0], top + wh[1], false, false, false);
            statusText.setOnTouchListener((touchedView, event) -> onWatermarkTouch(touchedView, event));
        }
    }

    /** 水印文字TV的触摸回调（不拦截）。touch-up 即视为手势编辑。 */
    private boolean onWatermarkTouch(View touchedView, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            gesturesEnabled = true;
        }
        return false;
    }

    /**
     * Text colour choices in ARGB, one dot each; selectedColorIndex picks the entry.
     */
    private final int[] colorPalette = {
            0xFFFFFFFF, 0xFF000000, 0xFFFF4444, 0xFF4CAF50,
            0xFF2196F3, 0xFFFFEB3B, 0xFFE91E63, 0xFF00BCD4,
            0xFF9E9E9E, 0xFFFF9800, 0xFF7C4DFF, 0xFFE040FB
    };

    /**
     * 测量当前水印所需的像素矩形 {w, h}（= 文字内容 + 边距）。
     * 用于初始放置与 centerWatermark 的尺寸计算。不污染 statusText。
     */
    private int[] measureWatermark() {
        // Measures what refreshWatermark will render: the trimmed text or the placeholder, size
        // progress + 8, and the same bold and italic.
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
        // Padding is 16 by 8 px plus 30 dp on each axis. At density 3 with 200×40 text bounds and
        // size 32, that gives 200 + 16 + 90 = 306 by 40 + 8 + 90 = 138; the minimums of 64 and 48
        // do not apply.
        int extra = (int) (10f * density * 2f + density * 5f * 2f);
        int w = r.width() + 16 + extra;
        int h = r.height() + 8 + extra;
        // 按字号保证最小尺寸。
        return new int[]{Math.max(w, textSize * 2), Math.max(h, (int) (textSize * 1.5))};
    }

    /**
     * 保持水印中心点不变，把透明子视图调整为当前测量出的尺寸。
     */
    private void centerWatermark() {
        // Keeps the centre fixed: a 306-wide box at left 387 has its centre at 540, so growing it
        // to 400 moves its left edge to 340. Works on the MoveLayout wrapper, not the text view.
        if (statusText == null || mDragView == null || mDragView.getChildCount() == 0) return;
        View child = mDragView.getChildAt(0);
        if (!(child instanceof MoveLayout)) return;
        MoveLayout ml = (MoveLayout) child;
        int[] wh = measureWatermark();
        float cx = ml.getLeft() + ml.getWidth() / 2f;
        float cy = ml.getTop()  + ml.getHeight() / 2f;
        int left = (int) (cx - wh[0] / 2f);
        int top  = (int) (cy - wh[1] / 2f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wh[0], wh[1]);
        lp.setMargins(left, top, 0, 0);
        ml.setLayoutParams(lp);
    }

    private void refreshWatermark() {
        // Re-renders the text view from every control, then resizes its box; does nothing until
        // showWatermark has created it.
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
            // The mask compares the whole 24-bit RGB number with 0x808080: 0xFFFFFF gets the dark
            // shadow and 0x2196F3 gets the light one.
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

        centerWatermark();
    }

    /**
     * 重置水印位置：按默认锚点摆放透明子视图，尺寸不变。
     */
    private void resetWatermarkPosition() {
        // Keeps the current size and only moves the box to the anchor's top-left corner.
        if (statusText == null || mDragView == null || mDragView.getChildCount() == 0) return;
        int[] offsets = computeAnchorOffsets(defaultTextPosition);
        View child = mDragView.getChildAt(0);
        if (!(child instanceof MoveLayout)) return;
        View ml = child;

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
        // Falls back to 720×1280 before the composition size is known, and to 30% × 15% of it
        // before the box is laid out. Example: 1080×608 with a 306×138 box gives (540−153, 304−69)
        // = (387, 235) for anchor 4 and (774, 470) for anchor 8; anchor % 9 keeps any non-negative
        // value in range.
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

        final int L = 0, C = vw / 2 - bw / 2, R = vw - bw;
        final int T = 0, M = vh / 2 - bh / 2, B = vh - bh;

        final int[][] LTs = {
                {L, T}, {C, T}, {R, T},
                {L, M}, {C, M}, {R, M},
                {L, B}, {C, B}, {R, B},
        };
        return LTs[anchor % 9];
    }

    // ---------- 滤镜选择器 ----------

    private void initFilterPicker() {
        // 滤镜选择入口按钮
        mBtnPickFilter.setOnClickListener(this::onItemWidthClick);

        // 初始化数据：从 FilterLibrary 获取滤镜列表。
        // index 0 = "原图" (无滤镜)；index 1+ = FilterList.names 的每个滤镜。
        FilterList filterList = FilterLibrary.getFilterList();
        // A null library or names list leaves only 原图, so position 0 always means no filter and
        // exportWithConcat treats anything above 0 as a choice.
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
        mTvFilterIntensityValue.setText("100%");
        mSbFilterIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes; the value is read from the bar at export as progress /
                // 100.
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
                public void onFrameChanged(int startPx, int endPx) {
                    syncFrameSelector();
                }

                @Override
                public void onFrameReleased(int startPx, int endPx) {
                    syncFrameSelector();
                }
            });
        }
    }

    /**
     * Opens the full-screen filter picker with the current index, if any; the choice comes back
     * under request 1001.
     */
    private void onItemWidthClick(View v) {
        // 启动全屏滤镜选择页。
        Intent intent = new Intent(VideoEditActivityNew.this, FilterPickerActivity.class);
        if (exportParams != null) intent.putExtra("extra_filter_index", exportParams.getFilterIndex());
        startActivityForResult(intent, 1001);
    }

    private void onQuick3sClick(View v) {
        applyQuickFilter(3, v);
    }

    // 编辑参数
    private ExportParameterBean exportParameterBean;
    private boolean configureFlag;

    // GIF 贴纸控件
    private ImageView gifPreviewView;

    // ==================== GIF 贴纸状态 ====================
    private float stickerOpacity = 1f;

    // ==================== 预设常量 ====================
    private final String[] qualityLabels = {"流畅", "标清", "高清", "超清"};

    private final int[][] cornerIndexes = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};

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
            mFrameSelector.setSelection(0, durationMs, durationMs);
            prepareExport();
            filterChanged = true;
        }
    }

    /**
     * Same full-range rule as updateRangeHint2, written to the filter panel's label.
     */
    private void syncFrameSelector() {
        if (mTvFilterRangeHint == null || mFrameSelector == null) return;
        // 选区像素坐标 → 毫秒
        int startMs = (int) ((double) mFrameSelector.getBodyLeft() / pixelsPerSecond * 1000);
        int endMs = (int) ((double) mFrameSelector.getBodyRight() / pixelsPerSecond * 1000);
        if (startMs == 0 && endMs == (int) ((double) durationMs / pixelsPerSecond * 1000)) {
            mTvFilterRangeHint.setText("全段时间");
        } else {
            mTvFilterRangeHint.setText(formatTimecode(startMs) + " - " + formatTimecode(endMs)
                    + " (" + formatDuration(endMs - startMs) + ")");
        }
    }

    /** 获取 DragView 中第一个子视图的位置和尺寸 */
    private float[] getDragChildRect() {
        // Returns {x, y, width, height} of the first DragView child in DragView coordinates, or
        // null when there is none or it is not laid out yet; callers treat null as position
        // unknown and export -1.
        if (mDragView == null) return null;
        if (mDragView.getChildCount() == 0) return null;
        View child = mDragView.getChildAt(0);
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) return null;
        return new float[]{child.getX(), child.getY(), child.getWidth(), child.getHeight()};
    }

    /** 获取视频在 DragView 中的显示区域 */
    private float[] getVideoRect() {
        // Assumes the video sits centred in the DragView at compositionWidth × compositionHeight.
        // The DragView is sized to exactly that when the overlay is shown, so the offset is then
        // 0.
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
        mSbStickerScale.setProgress(20); // 初始 30%
        mTvStickerScaleValue.setText("30%");
        // Every change resizes the sticker box around its centre through resizeSticker.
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
                stickerRotation = progress / 2f; // 0.5°步进
                mTvStickerRotationValue.setText(String.format("%.1f°", stickerRotation));
                if (gifPreviewView != null) gifPreviewView.setRotation(stickerRotation);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        // 角度滑块双击复位
        mSbStickerRotation.setOnTouchListener(new View.OnTouchListener() {
            // Two releases within 300 ms count as a double tap and reset rotation to 0. Returning
            // false lets the SeekBar still handle the touch.
            private long lastClickTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastClickTime < 300) {
                        // 双击恢复默认
                        mSbStickerRotation.setProgress(0);
                        stickerRotation = 0;
                        mTvStickerRotationValue.setText("0°");
                        if (gifPreviewView != null) gifPreviewView.setRotation(0);
                    }
                    lastClickTime = currentTime;
                }
                return false;
            }
        });
        // 角度按钮
        View.OnClickListener angleListener = this::onAngleClicked;
        // One listener serves all four buttons, told apart by view id. The bar is set to angle ×
        // 2, so 45° is progress 90.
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
                stickerOpacity = progress / 100f;
                mTvStickerOpacityValue.setText(progress + "%");
                if (gifPreviewView != null) gifPreviewView.setAlpha(stickerOpacity);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        // 翻转按钮
        mBtnStickerFlipH.setOnClickListener(this::onFlipHClicked);
        // Flip buttons show their state by alpha: 0.5 for off, 1 for on.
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

    /**
     * The chosen path comes back under request 1002.
     */
    private void openGifPicker(View v) {
        Intent intent = new Intent(this, com.daltero.dratelor.activity.GifStickerPickerActivity.class);
        startActivityForResult(intent, 1002);
    }

    private void onAngleClicked(View v) {
        int angle = 0;
        int id = v.getId();
        if (id == R.id.btn_sticker_angle_0) angle = 0;
        else if (id == R.id.btn_sticker_angle_45) angle = 45;
        else if (id == R.id.btn_sticker_angle_90) angle = 90;
        else if (id == R.id.btn_sticker_angle_180) angle = 180;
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
        // Returns every control to its default. The bars and flags are reset in any case, but the
        // view itself is updated only when a sticker is shown.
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
            gifPreviewView.setAlpha(1f);
            applyFlip();
            resizeSticker();
        }
    }

    private void discardMainSticker() {
        // Removes the entry shown as main so that a new pick replaces it; later entries' indexes
        // shift down by one.
        if (mainStickerIndex >= 0 && mainStickerIndex < extraStickers.size()) {
            extraStickers.remove(mainStickerIndex);
        }
        mainStickerIndex = -1;
    }

    private void onRemoveStickerClicked(View v) {
        // Clears the sticker from the export params, the list and the overlay, hides the DragView,
        // and resets transform and range to the whole-video defaults.
        if (exportParams != null) {
            exportParams.setGifStickerPath(null);
        }
        discardMainSticker();
        outputPath = null;
        mTvGifName.setText("未选择");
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
        rangeLength = -1; // -1 表示全段
        if (mSbStickerScale != null) mSbStickerScale.setProgress(20); // 30%
        if (mSbStickerRotation != null) mSbStickerRotation.setProgress(0);
        if (mSbStickerOpacity != null) mSbStickerOpacity.setProgress(100);
        if (mBtnStickerFlipH != null) mBtnStickerFlipH.setAlpha(0.5f);
        if (mBtnStickerFlipV != null) mBtnStickerFlipV.setAlpha(0.5f);
        updateRangeHint();
        filterChanged = true;
    }

    private void applyQuickRange3s(View v) {
        // Sticker ranges are kept in seconds from 0, separate from the frame selector;
        // exportWithMerge uses them when fullRange is false.
        fullRange = false;
        rangeStart = 0;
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
    private final int[] fpsOptions = {5, 8, 10, 12, 15, 20};
    // 每项为 {宽度下标, 帧率下标}
    private final int[][] presetIndexPairs = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};
    private int presetIndex = 0;
    private final String[] gridPositionNames = {"左上", "中上", "右上", "左中", "居中", "右中", "左下", "中下", "右下"};
    private int gridPositionIndex = 4;
    private boolean stickerEditing = false;
    private boolean stickerMoved = false;

    /**
     * Intrinsic width of the loaded sticker in pixels, 0 until it loads; resizeSticker scales it.
     */
    private int currentFilterIndex = 0;
    /**
     * Intrinsic height of the loaded sticker, paired with currentFilterIndex in resizeSticker.
     */
    private int scrollOffset = 0;
    /**
     * Sticker mirror flags, applied as a scale of −1 and sent with the export.
     */
    private boolean flipX = false;
    private boolean flipY = false;
    /**
     * True when the sticker path ends in .gif; it selects the loader branch and the exported
     * sticker type.
     */
    private boolean isAudioEnabled = true;

    // GIF 裁剪时间（秒）
    private float rangeStart = 0f;
    private float rangeLength = -1f;  // -1 表示全程
    /**
     * True means the sticker lasts for the whole video; the 3, 5 and 10 s buttons clear it.
     */
    private boolean fullRange = true;

    private void applyQuickRange10s(View v) {
        fullRange = false;
        rangeStart = 0f;
        rangeLength = 10f;
        updateRangeHint();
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
        if (mTvStickerRangeHint == null) return;
        if (fullRange) {
            mTvStickerRangeHint.setText("全段时间");
        } else if (rangeLength > 0) {
            // The cast binds to rangeStart before the × 1000: start 0 with length 5 gives 00:00 -
            // 00:05 (5.0秒).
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


    /**
     * Path of the sticker currently shown; null after removal.
     */
    private String outputPath = null;

    /**
     * Replaces any shown sticker view with a new one. A dimmed gallery placeholder appears at once
     * in a box over the central half of the preview. When loading finishes, the animated GIF or
     * bitmap is swapped in, its intrinsic size recorded, and size, rotation, opacity and flip
     * reapplied.
     */
    private void loadSticker(String path) {
        if (mDragView == null) return;
        mDragView.setVisibility(View.VISIBLE);
        if (gifPreviewView != null && gifPreviewView.getParent() != null) {
            ((ViewGroup) gifPreviewView.getParent()).removeView(gifPreviewView);
        }
        gifPreviewView = new ImageView(this);
        gifPreviewView.setAdjustViewBounds(true);
        outputPath = path;

        gifPreviewView.setBackgroundColor(0x22FFFFFF);
        gifPreviewView.setImageResource(android.R.drawable.ic_menu_gallery);
        gifPreviewView.setAlpha(0.5f);
        isAudioEnabled = path.toLowerCase().endsWith(".gif");
        if (isAudioEnabled) {
            ImageLoader.with(this).asGif().load(path).into(new ResourceTarget<GifImageDrawable>() {
                @Override
                public void onResourceReady(GifImageDrawable resource,
                                            ResourceTransition<? super GifImageDrawable> transition) {
                    gifPreviewView.setBackgroundColor(0x00000000);
                    gifPreviewView.setAlpha(1f);
                    currentFilterIndex = resource.getIntrinsicWidth();
                    scrollOffset = resource.getIntrinsicHeight();
                    resource.start();
                    gifPreviewView.setImageDrawable(resource);
                    resizeSticker();
                    gifPreviewView.setRotation(stickerRotation);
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
        mDragView.addDragView(gifPreviewView,
                compositionWidth / 4, compositionHeight / 4,
                (int)(compositionWidth * 0.75), (int)(compositionHeight * 0.75),
                false, false, false);
        setupGestures();
        // Every layout change of the view re-clamps it, so it can't be dragged more than halfway
        // outside the container.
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
        // Scale is (progress + 10) / 100, so progress 20 gives 0.3 and a 400×300 sticker becomes
        // 120×90. Before loading, 30% of the preview width is the base for both sides. The method
        // climbs the parents to the MoveLayout wrapper, resizes that about its centre, keeps the
        // image filling it, and sets the rotation pivot to the view's centre.
        if (gifPreviewView == null) return;
        float scale = (mSbStickerScale.getProgress() + 10) / 100f;
        int baseW = currentFilterIndex > 0 ? currentFilterIndex : (int) (compositionWidth * 0.3f);
        int baseH = scrollOffset > 0 ? scrollOffset : (int) (compositionWidth * 0.3f);
        int newW = (int) (baseW * scale);
        int newH = (int) (baseH * scale);

        // 找到包裹贴纸的 MoveLayout，若存在则调整它的尺寸
        MoveLayout moveLayout = null;
        View parent = gifPreviewView;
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
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            gifPreviewView.setLayoutParams(lp);
        }
        gifPreviewView.setPivotX(gifPreviewView.getWidth() / 2f);
        gifPreviewView.setPivotY(gifPreviewView.getHeight() / 2f);
    }

    /**
     * Adds GIF width, fps and speed from the panel indexes, plus the selected range in seconds:
     * 2000–7000 ms gives start 2.0 and duration 5.0. An empty or inverted range leaves the
     * duration unset.
     */
    private void exportWithParameters(ExportParameterBean map) {
        map.setGifWidth(gifWidths[gifWidthIndex]);
        map.setGifFps(fpsOptions[gifFpsIndex]);
        int startMs = (int) map.getTimeBegin();
        int endMs = (int) map.getTimeEnd();
        map.setGifStartS(startMs / 1000f);
        if (endMs > startMs) {
            map.setGifDurationS((endMs - startMs) / 1000f);
        }
        map.setSpeed(speedOptions[speedIndex]);
        ExportActivity.start4(this, map);
        finish();
    }

    /**
     * Walks the panel tree and recolours only TextViews whose current colour equals
     * editOringeColor.
     */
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


    /**
     * Pinch maps onto the scale bar: factor 1.05 at progress 20 gives 25, clamped to 0–290, and
     * the bar's listener then resizes. Single-finger touches return false so DragView can still
     * drag.
     */
    private void setupGestures() {
        if (gifPreviewView == null) return;
        scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (gifPreviewView == null || mSbStickerScale == null) return false;
                        float factor = detector.getScaleFactor();
                        int current = mSbStickerScale.getProgress();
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
        // Lets the sticker go at most half its size outside the container: with width 1080 and a
        // 300-px box, x stays within −150..930. A box out of range is shifted with layout(), which
        // moves it without changing its layout params.
        if (gifPreviewView == null || mDragView == null) return;

        float containerW = mDragView.getWidth();
        float containerH = mDragView.getHeight();
        if (containerW <= 0 || containerH <= 0) return;

        float[] rect = getDragChildRect();
        if (rect == null) return;

        float x = rect[0], y = rect[1], rw = rect[2], rh = rect[3];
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
    private final int[][] optionPairs = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};
    private int selectedOptionIndex = 2;

    // 附加贴纸
    static class ExtraSticker {
        /**
         * Per-sticker state serialised by exportWithMerge; the field names match the JSON keys.
         */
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
         * Defaults: 30% scale, no rotation or flip, full opacity, from 0 s for the whole video,
         * visible, and position −1 for unset.
         */
        ExtraSticker(String p, boolean gif) {
            path = p; isGif = gif; scale = 0.3f; rotation = 0f; opacity = 1f;
            flipH = false; flipV = false; startS = 0f; durationS = -1f; visible = true;
        }
    }

    // 返回时确认退出
    @Override
    public void onBackPressed() {
        // Asks before leaving once a merge list exists or any range, filter or sticker change has
        // been flagged; otherwise it closes normally.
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
        // destroyed is set before anything is released, so callbacks already queued see it.
        // Pending mainHandler posts are dropped, the preview is released, the worker is
        // interrupted with shutdownNow, cached bitmaps are evicted and transcoded temp files are
        // deleted.
        destroyed = true;
        super.onDestroy();
        prepareExport();
        mainHandler.removeCallbacksAndMessages(null);
        if (mPreview != null) {
            try { mPreview.release(); } catch (Exception e) {
                LogUtils.e("释放预览资源异常: " + e.getMessage());
            }
        }
        workExecutor.shutdownNow();
        bitmapCache.evictAll();
        VideoFunctions.releaseMediaInfoCache();
        // 清理临时文件
        for (String p : tempFilePaths) {
            VideoTranscoder.deleteTempFile(p);
        }
        tempFilePaths.clear();
    }

    /**
     * Empty text stops with a toast and keeps the screen open. The size is progress + 8, the
     * stroke colour is the opposite of the text's brightness by the same RGB test as the preview,
     * and the range in seconds comes from the selector times.
     */
    private void fillTextParams(ExportParameterBean params) {
        String textContent = mEtTextInput.getText().toString().trim();
        if (textContent.isEmpty()) {
            ToastUtils.showShort("请输入文字内容");
            return;
        }
        int textSize = 8 + mSbTextSize.getProgress();
        int textColor = colorPalette[selectedColorIndex];
        params.setTextContent(textContent);
        params.setTextColor(textColor);
        params.setTextSize(textSize);
        params.setTextStroke(autoPlayEnabled);
        boolean isLightText = (textColor & 0x00FFFFFF) > 0x808080;
        params.setTextStrokeColor(isLightText ? 0xFF000000 : 0xFFFFFFFF);
        params.setTextBold(boldEnabled);
        params.setTextItalic(isTextMode);
        params.setTextBackground(backgroundEnabled);
        params.setTextBgColor(0x88000000);
        int timeBegin = (int) params.getTimeBegin();
        int timeEnd = (int) params.getTimeEnd();
        params.setTextStartS(timeBegin / 1000f);
        if (timeEnd > timeBegin) params.setTextDurationS((timeEnd - timeBegin) / 1000f);
        // 计算文字在视频中的像素坐标（按拖拽后的实际位置，原点左上角）
        if (statusText != null && mDragView != null && mDragView.getVisibility() == View.VISIBLE) {
            // Converts the box centre to video pixels with calRate = preview width / video width.
            // Example: 1080 over 1920 gives 0.5625, so centre (540, 300) with zero offset becomes
            // (960, 533), clamped to the frame. When any input is missing, -1 and the anchor index
            // are sent instead.
            MediaInfo info = params.getMediaInfo();
            if (info != null) {
                float[] moveRect = getDragChildRect();
                float[] vr = getVideoRect();
                if (moveRect != null && vr != null) {
                    float mx = moveRect[0], my = moveRect[1], mw = moveRect[2], mh = moveRect[3];
                    float vx = vr[0], vy = vr[1], vw = vr[2], vh2 = vr[3];
                    double calRate = vw * 1.0 / info.getWidth();
                    // 文字中心在预览画面中的坐标
                    float centerX = mx + mw / 2f;
                    float centerY = my + mh / 2f;
                    // 转换到视频像素坐标（左上角原点）
                    float videoX = centerX - vx;
                    float videoY = centerY - vy;
                    int vPosX = Math.max(0, Math.min((int) (videoX / calRate), info.getWidth()));
                    int vPosY = Math.max(0, Math.min((int) (videoY / calRate), info.getHeight()));
                    params.setTextX(vPosX);
                    params.setTextY(vPosY);
                    // 同时设置九宫格位置
                    int col3 = vPosX < info.getWidth() / 3f ? 0 : vPosX < 2f * info.getWidth() / 3f ? 1 : 2;
                    int row3 = vPosY < info.getHeight() / 3f ? 0 : vPosY < 2f * info.getHeight() / 3f ? 1 : 2;
                    // The grid cell comes from the clamped point: 960 of 1920 is column 1, 533 of
                    // 1080 is row 1, so the cell is 4.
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
        ExportActivity.start4(this, params);
        finish();
    }

    /**
     * Prefers the inline list's choice, then a picker choice in exportParams, otherwise 原图 at 0.
     * Strength is bar / 100, and the filter covers the selected range when it is non-empty.
     */
    private void exportWithConcat(ExportParameterBean params) {
        // 优先取 filterAdapter 中已选滤镜，其次取 exportParams 中传入的滤镜
        int filterIndex = 0;
        String filterName = "原图";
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
        int timeEnd = (int) params.getTimeEnd();
        params.setFilterStartS(timeBegin / 1000f);
        // 时间范围有效时设置为编辑的范围
        if (timeEnd > timeBegin) {
            params.setFilterDurationS((timeEnd - timeBegin) / 1000f);
        }
        ExportActivity.start4(this, params);
        finish();
    }

    /**
     * Requires a picked sticker. Scale, rotation, opacity, flip and type come from the controls,
     * and the position uses the same centre-to-video-pixel conversion as text. A whole-range
     * sticker gets the video duration, or −1 when it is unknown; otherwise it gets the quick range
     * in seconds. The GIF start and length are copied from the sticker's.
     */
    private void exportWithMerge(ExportParameterBean params) {
        if (exportParams == null || StringUtils.isEmpty(exportParams.getGifStickerPath())) {
            ToastUtils.showShort("请先选择GIF贴纸");
            return;
        }
        // 贴纸参数—从画面控件直接取（与文字相同）
        params.setGifStickerPath(exportParams.getGifStickerPath());
        params.setStickerScale((mSbStickerScale.getProgress() + 10) / 100f);
        params.setStickerRotation(stickerRotation);
        params.setStickerOpacity(stickerOpacity);
        params.setStickerFlipH(flipX);
        params.setStickerFlipV(flipY);
        params.setStickerType(isAudioEnabled ? "gif" : "image");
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
            params.setStickerStartS(rangeStart);
            params.setStickerDurationS(rangeLength);
        }

        params.setGifStartS(params.getStickerStartS());
        params.setGifDurationS(params.getStickerDurationS());
        // 序列化额外贴纸(跳过主贴纸)
        if (extraStickers.size() > 1) {
            // Entries other than the main one are written as a JSON array of ExtraSticker fields.
            // A failure only logs, and the export goes on without them.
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

    class ScrollListener implements ObservableHorizontalScrollView.OnScrollChangedListener {
        private ScrollListener() {}

        @Override
        public void onScrollChanged(ObservableHorizontalScrollView scrollView,
                                    int x, int y, int oldX, int oldY,
                                    boolean isUserScrolling) {
            // Only user-driven scrolls seek; the seek itself is posted to the UI thread.
            if (!isUserScrolling) {
                return;
            }
            runOnUiThread(() -> seekToScroll(x));
        }

        /**
         * Past the end, the view snaps back to durationMs and skips the seek. Otherwise a playing
         * preview is paused and the preview seeks: 270 px at 135 px/s gives 2,000,000 µs.
         */
        private void seekToScroll(int x) {
            if (x > durationMs) {
                mScrollView.scrollTo(durationMs, 0);
                return;
            }
            if ((mPreview != null) && mPreview.isPlaying()) {
                prepareExport();
            }
            displayedBodyWidth = Math.max(x, 0);
            long timeUs = (long) ((double) displayedBodyWidth / pixelsPerSecond * 1000 * 1000);
            if (mPreview != null) {
                mPreview.seekToTimeUs(timeUs);
            }
            if (mTvTimeCur != null) {
                mTvTimeCur.setText(DurationFormatter.formatDuration(timeUs));
            }
        }
    }

    class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        /**
         * List built by initFilterPicker; position 0 is 原图.
         */
        private final List<String> filterNames;
        /**
         * The highlighted row, read directly by onActivityResult and exportWithConcat.
         */
        private int selectedPosition = 0;

        FilterAdapter(List<String> names) {
            this.filterNames = names;
        }


        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inline_filter, parent, false);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            String name = filterNames.get(position);
            holder.nameText.setText(name);

            // The selected row gets an accent-filled rounded background with white text; the
            // others get grey text and no background. The click reads the holder's current
            // position rather than the bound one.
            boolean isSelected = (position == selectedPosition);
            int accent = ThemeManager.getPrimaryColor2((Context) VideoEditActivityNew.this);

            if (isSelected) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setColor(accent);
                bg.setCornerRadius(6f);
                holder.nameText.setBackground(bg);
                holder.nameText.setTextColor(Color.WHITE);
            } else {
                holder.nameText.setBackground(null);
                holder.nameText.setTextColor(0xFF999999);
            }

            holder.nameText.setOnClickListener(v -> onFilterClicked(holder, name, v));
        }

        /**
         * Ignores clicks on rows that have no adapter position, redraws the old and new rows, and
         * stores the choice in exportParams. Choosing 原图 shows no toast.
         */
        private void onFilterClicked(FilterViewHolder holder, String name, View v) {
            int prev = selectedPosition;
            int newPos = holder.getAdapterPosition();
            if (newPos == RecyclerView.NO_POSITION) return;
            selectedPosition = newPos;

            // 通知 RecyclerView 刷新选中状态
            if (prev >= 0) notifyItemChanged(prev);
            notifyItemChanged(selectedPosition);

            // 更新导出参数
            if (VideoEditActivityNew.this.exportParams == null) {
                VideoEditActivityNew.this.exportParams = new ExportParameterBean();
            }
            VideoEditActivityNew.this.exportParams.setFilterIndex(newPos);
            VideoEditActivityNew.this.exportParams.setFilterName(name);
            VideoEditActivityNew.this.mTvFilterName.setText(name);
            VideoEditActivityNew.this.filterChanged = true;

            if (newPos > 0) {
                ToastUtils.showShort("已选择「" + name + "」滤镜，导出后生效");
            }
        }



        @Override
        public int getItemCount() {
            return filterNames != null ? filterNames.size() : 0;
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;

            FilterViewHolder(@NonNull View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.tv_inline_filter_name);

            }
        }
    }
}
