package com.daltero.dratelor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.daltero.view.DragView;
import com.daltero.view.ObservableHorizontalScrollView;
import com.daltero.view.StateButton;
import com.daltero.view.TitleLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.dratelor.DialogUtil;
import app.dratelor.DurationFormatter;
import app.dratelor.ItemAdapterFactory;
import app.dratelor.MergeItemAdapter;
import app.dratelor.ThumbnailListProvider;
import app.dratelor.VideoFunctions;

/**
 * 视频编辑
 */
public class VideoEditActivityNew extends BaseActivity {
    /**
     * Priority 4 is one below Thread.NORM_PRIORITY, so merge work yields to the UI thread.
     */
    private static Thread newMergeThread(Runnable r) {
        Thread t = new Thread(r, "merge-preview");
        t.setPriority(4);
        return t;
    }
    /**
     * The "data" key must match the one read in initViews. Without storage permission, the screen
     * opens only from onGranted.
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
    public VideoEditActivityNew() {
        super(R.layout.activity_video_edit_new);
        enableTitleBarTint = true;
    }
    private VideoEditParameterBean editParams;
    private int durationMs;
    @BindView(R.id.dragView)
    DragView mDragView;
    @BindView(R.id.btn_play)
    StateButton btnPlay;
    @BindView(R.id.preview)
    LSOConcatCompositionView mPreview;
    @BindView(R.id.scroll_view)
    ObservableHorizontalScrollView mScrollView;
    @BindView(R.id.tv_time_cur)
    TextView mTvTimeCur;
    /**
     * A single worker runs the tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService workExecutor = Executors.newSingleThreadExecutor(r -> newMergeThread(r));
    @BindView(R.id.ll_v_cut)
    LinearLayout mLlVCut;
    // ==================== 添加音频 ====================
    @BindView(R.id.ll_v_add_aduio)
    LinearLayout mLlVAddAduio;
    // ==================== 压缩视频 ====================
    @BindView(R.id.ll_v_compress)
    LinearLayout mLlVCompress;
    @BindView(R.id.rg_compress)
    RadioGroup mRgCompress;
    @BindView(R.id.ll_v_fbl)
    LinearLayout mLlVFbl;
    // ==================== 合成视频 ====================
    @BindView(R.id.ll_v_merge)
    View mLlVMerge;
    // ==================== 添加水印 ====================
    @BindView(R.id.ll_v_add_logo)
    LinearLayout mLlVAddLogo;
    // ==================== 视频变速（倍速） ====================
    @BindView(R.id.ll_v_change_speed)
    LinearLayout mLlVChangeSpeed;
    @BindView(R.id.rg_speed)
    RadioGroup mRgSpeed;
    // ==================== 视频旋转 ====================
    @BindView(R.id.ll_v_rotate)
    LinearLayout mLlVRotate;
    @BindView(R.id.rg_rotate)
    RadioGroup mRgRotate;
    @BindView(R.id.ll_v_gif_export)
    View mLlVGifExport;
    // ==================== 添加文字 ====================
    @BindView(R.id.ll_v_add_text)
    View mLlVAddText;
    // ==================== 添加滤镜 ====================
    @BindView(R.id.ll_v_video_filter)
    View mLlVVideoFilter;
    // ==================== 添加GIF/贴图 ====================
    @BindView(R.id.ll_v_gif_sticker)
    View mLlVGifSticker;
    // ==================== 合成预览 ====================
    @BindView(R.id.merge_btn_play)
    StateButton mMergeBtnPlay;
    @BindView(R.id.merge_tv_time_cur)
    TextView mMergeTvTimeCur;
    @BindView(R.id.merge_progress_bar)
    ProgressBar mMergeProgressBar;
    @BindView(R.id.fl_function)
    FrameLayout mFlFunction;
    @BindView(R.id.tv_tip)
    TextView mTvTip;
    @BindView(R.id.titleLayout)
    TitleLayout mTitleLayout;

    private boolean flagPending = false;

    private boolean taskPending = false;

    private final String[] speedLabels = {"0.5x", "1.0x", "1.5x", "2.0x", "3.0x"};

    /**
     * Index 1 selects "1.0x" in speedLabels.
     */
    private int selectedSpeedIndex = 1;

    private final int[] colorOptions = {-1, -16777216, -48060, -11751600, -14575885, -5317, -1499549,
            -16728876, -6381922, -26624, -8630785, -2080517};

    private final List<ListItem> itemEntries = new ArrayList<>();

    private int selectedIndex = -1;

    private ItemTouchHelper itemTouchHelper;

    private MergeItemAdapter mergeAdapter;

    private int pixelsPerSecond;


    private ItemAdapterFactory frameLoader;
    private int displayedBodyWidth;
    private boolean alternateMode = false;

    private int compositionWidth;

    private ThumbnailListProvider filterListener;
    private int currentTabIndex;


    private void setupThumbnailViews() {
        filterListener = new ThumbnailListProvider(this, pixelsPerSecond, currentTabIndex);
        frameLoader = new ItemAdapterFactory(this, mRecyclerViewTime, pixelsPerSecond);
        RelativeLayout.LayoutParams FrameLayoutParams = (RelativeLayout.LayoutParams) mRecyclerViewTime.getLayoutParams();
        // A left margin of half the screen puts time 0 under the screen centre.
        FrameLayoutParams.setMargins(ScreenUtils.getScreenWidth() / 2, 0, 0, 0);
        mRecyclerViewTime.setLayoutParams(FrameLayoutParams);
        RelativeLayout.LayoutParams layoutParamsRight = (RelativeLayout.LayoutParams) mFlRc.getLayoutParams();
        if (editParams.isOpenCutDuration()) {
            // In cut mode the right list starts one cutter width earlier, and the picture list is
            // pushed right by the same width so its frames still line up with the time list.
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

    private void setupPreviewListener() {
        mPreview.setOnLanSongSDKPlayProgressListener((pts, progress) -> onPlayProgress(pts, progress));
    }

    // Syncs the timeline scroll, time labels and progress bar with the preview playback position.
    private void onPlayProgress(long pts, int progress) {
        // The whole update is skipped while the scroll view is not bound.
        if (mScrollView == null) {
            return;
        }
        // pts is in microseconds, so it is divided twice by 1000 to get seconds. With a 1080 px
        // screen, pixelsPerSecond is 135, and pts 2,000,000 scrolls to 270 px.
        displayedBodyWidth = (int) (pts / 1000.0 / 1000.0 * pixelsPerSecond);
        mScrollView.smoothScrollTo(displayedBodyWidth, 0);
        // A progress above 99 is treated as the end of playback. The play buttons are reset and
        // the merge bar is forced to 100.
        if (progress > 99) {
            btnPlay.setText(R.string.btn_play);
            if (mMergeBtnPlay != null) mMergeBtnPlay.setText("▶ 播放");
            if (mMergeProgressBar != null) mMergeProgressBar.setProgress(100);
            alternateMode = false;//表示暂停
        }
        if (mTvTimeCur != null) mTvTimeCur.setText(DurationFormatter.formatDuration(pts));
        if (mMergeTvTimeCur != null) mMergeTvTimeCur.setText(DurationFormatter.formatDuration(pts));
        // The merge bar is only moved while durationMs is positive. The end-of-playback branch
        // above sets it to 100 regardless.
        if (mMergeProgressBar != null && durationMs > 0) mMergeProgressBar.setProgress(progress);
    }

    private void setupCompositionSize() {
        compositionWidth = ScreenUtils.getScreenWidth();
        // This is the screen height minus the 50dp title bar and the status bar.
        int h = ScreenUtils.getScreenHeight() - SizeUtils.dp2px(50) - BarUtils.getStatusBarHeight();
        if (mFlFunction.getVisibility() == View.VISIBLE) {
            // A visible function panel leaves a smaller share for the preview: 8/12.5 of the
            // height instead of 8/11.5. For h = 2000 that is 1280 instead of 1391.
            compositionHeight = (int) Math.round((h * 8) / 12.5);
        } else {
            compositionHeight = (int) Math.round((h * 8) / 11.5);
        }
        MediaInfo info = VideoFunctions.getMediaInfo(editParams.getVideoPath());
        // If no media info is available, the preview keeps the full available area.
        if (info != null) {
            int w = info.getWidth();
            int h1 = info.getHeight();
            // The video is scaled to fit the preview area while keeping its aspect ratio. For
            // 1080x1280 and a 1920x1080 video, the ratio is min(0.5625, 1.185), giving 1080x608.
            double radio = Math.min((compositionWidth * 1.0) / w, (compositionHeight * 1.0) / h1);
            compositionWidth = (int) Math.round(w * radio);
            compositionHeight = (int) Math.round(h1 * radio);
        }
        // loadVideo runs only after the composition size has been applied asynchronously.
        mPreview.setCompositionSizeAsync(compositionWidth, compositionHeight, () -> loadVideo());
        mPreview.setOnLanSongSDKErrorListener(i -> onPreviewError(i));
        setupPreviewListener();
    }

    private void onPreviewError(int i) {
        DialogUtil.showMessage(this, "视频合成预览失败,请查看打印信息.");
    }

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

    private boolean anchorFlag;


    @Override
    public void initViews() {
        editParams = (VideoEditParameterBean) getIntent().getSerializableExtra("data");
        // Without the "data" extra nothing can be set up, so the screen closes at once.
        if (editParams == null) {
            ToastUtils.showShort("参数错误");
            finish();
            return;
        }
        anchorFlag = editParams.isConcatTrimSubPage();
        // With no video path and no concat-trim sub page, only pickVideos runs and the rest of the
        // screen setup is skipped.
        if (TextUtils.isEmpty(editParams.getVideoPath()) && !anchorFlag) {
            pickVideos(editParams);
        } else {
            // Eight seconds of video span the screen width, e.g. 1080 / 8 = 135 px per second.
            pixelsPerSecond = ScreenUtils.getScreenWidth() / 8;
            // This is 1.25 times pixelsPerSecond, rounded, e.g. 135 * 1.25 = 168.75, giving 169.
            currentTabIndex = Math.round(pixelsPerSecond * 1.25f);
            mTitleLayout.setTitle(getString(editParams.getTitle()));
            mTitleLayout.setRightClick(this::onTitleRightClick);
            // A tip of 0 falls back to the default hint text.
            mTvTip.setText(editParams.getTip() == 0 ? R.string.vip_hint : editParams.getTip());

            mScrollView.setOnScrollListener(new ScrollListener());
            loadRewardVideo();
            // This must run before setupCompositionSize, because the preview height depends on the
            // function panel's visibility set here.
            onLoadingTimeout();
            setupThumbnailViews();
            // When isOpenMergeVideo is false, the size is fitted to the video and loadVideo runs.
            // When it is true, a fixed size is used with no load callback.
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
        // Each type shows its own function panel. Types 21 and 22 show the drag view instead.
        // Unlisted types leave the visibility unchanged.
        int type = editParams.getType();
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

}
