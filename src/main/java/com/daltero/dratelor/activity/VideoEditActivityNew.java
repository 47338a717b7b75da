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
import com.daltero.dratelor.activity.FilterAdapter;
import app.dratelor.ItemAdapterFactory;
import app.dratelor.ThumbnailListProvider;
import app.dratelor.VideoFunctions;

public class VideoEditActivityNew extends BaseActivity {
    @BindView(com.daltero.dratelor.R.id.view_center)
    View mViewCenter;
    @BindView(com.daltero.dratelor.R.id.re_bottom)
    RelativeLayout mReBottom;
    @BindView(com.daltero.dratelor.R.id.recyclerViewTime)
    RecyclerView mRecyclerViewTime;
    @BindView(com.daltero.dratelor.R.id.scroll_view)
    ObservableHorizontalScrollView mScrollView;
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
    @BindView(com.daltero.dratelor.R.id.recyclerView)
    RecyclerView mRecyclerViewPic;
    @BindView(com.daltero.dratelor.R.id.btn_play)
    StateButton btnPlay;
    @BindView(com.daltero.dratelor.R.id.fl_rc)
    FrameLayout mFlRc;
    @BindView(com.daltero.dratelor.R.id.rg_rotate)
    RadioGroup mRgRotate;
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
    @BindView(com.daltero.dratelor.R.id.frame_selector)
    FrameSelectorView mFrameSelector;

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
    @BindView(com.daltero.dratelor.R.id.tv_transition_toggle)
    TextView mTvTransitionToggle;
    @BindView(com.daltero.dratelor.R.id.merge_btn_play)
    StateButton mMergeBtnPlay;
    @BindView(com.daltero.dratelor.R.id.merge_tv_time_cur)
    TextView mMergeTvTimeCur;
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
    @BindView(com.daltero.dratelor.R.id.et_text_input)
    EditText mEtTextInput;

    private ArrayList<Media> mediaList;
    private int currentTabIndex;
    private FilterAdapter filterAdapter;
    private ItemTouchHelper touchHelper;
    private ScaleGestureDetector scaleDetector;
    private boolean anchorFlag;
    private ExportParameterBean exportParams;
    private VideoEditParameterBean editParams;
    private ExportParameterBean pendingExportParams;
    private TextView mTvWatermark;
    private int durationMs;
    private ThumbnailListProvider thumbnailProvider;
    private VideoFunctions.FunctionAdapter functionAdapter;
    private int currentPosition;
    private ItemAdapterFactory frameLoader;
    private int targetPosition;
    private MergeItemAdapter mergeAdapter;
    private int screenWidth;
    private int itemWidth;
    private ArrayList<MergeItem> mergeItems;
    private ImageView logoImageView;
    private boolean flagPending = false;
    private List<LSOAsset> assetList = new ArrayList<>();

    private boolean hasPendingRefresh = false;

    /**
     * Declared volatile because it is read across threads without a lock.
     */
    private volatile boolean pickerOpen = false;

    /**
     * Declared volatile for the same cross-thread visibility as pickerOpen.
     */
    private volatile boolean isRendering = false;
    private volatile int exportCount = 0;

    /**
     * A single worker thread runs submitted tasks one at a time, in the order they were submitted.
     * Work queued here never overlaps other work queued here, and every task runs off the main
     * thread.
     */
    private final ExecutorService workExecutor = Executors
            .newSingleThreadExecutor(VideoEditActivityNew::newMergeThread);

    // Sized by an eighth of the heap; entries weigh their key plus live bitmap bytes
    private final LruCache<String, List<Bitmap>> thumbnailCache =
            new LruCache<String, List<Bitmap>>((int) (Runtime.getRuntime().maxMemory() / 8L)) {
        @Override
        protected int sizeOf(String key, List<Bitmap> value) {
            // The result must be in bytes, the same unit as the maxMemory() / 8 limit. Otherwise
            // the cache would evict by a different measure than its budget.
            return bitmapListSize(key, value);
        }

        // A null list adds nothing beyond the key. Null and recycled bitmaps are skipped, because
        // a recycled bitmap no longer holds pixel memory.
        protected int bitmapListSize(String s, List<Bitmap> list) {
            // Each Java char takes two bytes, so an eight-character key counts as 16. Adding one
            // 100x100 ARGB_8888 bitmap (4 bytes per pixel) adds 40000, for 40016 in all.
            int i = s.length() * 2;
            if (list != null) {
                for (Bitmap bitmap : list) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // getAllocationByteCount counts the whole backing allocation, which can
                        // exceed width * height * bytes per pixel when the bitmap reuses a larger
                        // buffer.
                        i += bitmap.getAllocationByteCount();
                    }
                }
            }
            return i;
        }
    };
    private final List<String> loadingKeys = new ArrayList<>();

    /**
     * Declared volatile so that a write from one thread is seen by reads on other threads, such as
     * the worker thread, without locking.
     */
    private volatile boolean destroyed = false;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it. Posting here is the way work on the worker thread can reach views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean isLoadingFrames = false;
    /**
     * gifWidths and gifWidthLabels are parallel arrays, so they must keep the same length and
     * order.
     */
    private final int[] gifWidths = {240, 360, 480, 640};
    private final String[] gifWidthLabels = {"240p", "360p", "480p", "640p"};
    /**
     * The default index 2 selects 480 and its label "480p". Valid indices run from 0 to 3.
     */
    private int gifWidthIndex = 2;
    private final int[] gifFpsValues = {5, 8, 10, 12, 15, 20};
    /**
     * Index into gifFpsValues; the default 4 selects 15. Valid indices run from 0 to 5.
     */
    private int gifFpsIndex = 4;
    /**
     * gifSpeeds and gifSpeedLabels are parallel arrays and must stay the same length and order.
     */
    private final float[] gifSpeeds = {0.5F, 1.0F, 1.5F, 2.0F, 3.0F};
    private final String[] gifSpeedLabels = {"0.5x", "1.0x", "1.5x", "2.0x", "3.0x"};
    /**
     * The default index 1 selects 1.0F, labelled "1.0x". Valid indices run from 0 to 4.
     */
    private int gifSpeedIndex = 1;
    private final String[] gifQualityLabels = {"\u6d41\u7545", "\u6807\u6e05", "\u9ad8\u6e05", "\u8d85\u6e05"};
    /**
     * This array is parallel to gifQualityLabels, four entries each, and every entry is a pair of
     * ints.
     */
    private final int[][] gifQualityParams = {{0, 1}, {1, 2}, {2, 4}, {3, 5}};
    /**
     * The default index 2 selects the pair {2, 4} and the third quality label.
     */
    private int gifQualityIndex = 2;
    /**
     * These are packed ARGB colour ints. Any colour with a full alpha byte is negative as a Java
     * int, which is why the values are written as negatives.
     */
    private final int[] textColors = {-1, -16777216, -48060, -11751600, -14575885, -5317, -1499549,
            -16728876, -6381922, -26624, -8630785, -2080517};

    /**
     * Index into textColors. Valid indices run from 0 to 11, and the default 0 picks the first
     * entry.
     */
    private int selectedColorIndex = 0;
    /**
     * There are nine labels in this array.
     */
    private final String[] textPositionLabels = {"\u5de6\u4e0a", "\u4e2d\u4e0a", "\u53f3\u4e0a", "\u5de6\u4e2d",
            "\u5c45\u4e2d", "\u53f3\u4e2d", "\u5de6\u4e0b", "\u4e2d\u4e0b", "\u53f3\u4e0b"};
    /**
     * The default index 4 is the fifth of the nine labels. Valid indices run from 0 to 8.
     */
    private int textPositionIndex = 4;

    private boolean boldEnabled = false;
    private boolean italicEnabled = false;
    private boolean textBgEnabled = false;
    /**
     * This is the only style toggle here that starts out enabled.
     */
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
    /**
     * Starts at -1.0F, which is below any time of zero or more.
     */
    private float pendingSeekTime = -1.0F;
    /**
     * Starts true, so the first resume can be told apart from later ones.
     */
    private boolean firstResume = true;
}
