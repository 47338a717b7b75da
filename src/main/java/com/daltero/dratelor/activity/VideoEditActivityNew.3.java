package com.daltero.dratelor.activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dmcbig.mediapicker.entity.Media;
import com.lansosdk.box.LSOAsset;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.daltero.base.BaseActivity;
import com.daltero.file.util.bean.Music;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.vedit.bean.MergeItem;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.daltero.view.DragView;
import com.daltero.view.FrameSelectorView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dratelor.MergeItemAdapter;
import app.dratelor.VideoFunctions;
import app.dratelor.VideoTranscoder;

/**
 * 视频编辑Activity
 */
public class VideoEditActivityNew extends BaseActivity  {


    @BindView(R.id.tv_pick_img)
    TextView mTvPickImg;
    @BindView(R.id.dragView)
    DragView mDragView;
    @BindView(R.id.tv_pick_audio)
    TextView mTvPickAudio;
    @BindView(R.id.preview)
    LSOConcatCompositionView mPreview;
    @BindView(R.id.frame_selector)
    FrameSelectorView mFrameSelector;
    @BindView(R.id.rv_filter_picker_inline)
    RecyclerView mRvFilterPickerInline;
    @BindView(R.id.tv_filter_name)
    TextView mTvFilterName;
    @BindView(R.id.tv_gif_name)
    TextView mTvGifName;
    private ArrayList<Media> mediaList;
    private int compositionWidth;
    private int compositionHeight;

    private boolean flagPending = false;
    private int durationMs;
    private int displayedBodyWidth;
    private int pixelsPerSecond;
    private boolean anchorFlag;
    private VideoFunctions.ConcatPlan playbackController;
    private List<LSOAsset> assetList = new ArrayList<>();
    private ExportParameterBean exportParams;
    private ExportParameterBean exportParameter;
    private VideoEditParameterBean editParams;
    private boolean hasPendingRefresh = false;
    private FilterAdapter filterAdapter;
    private MergeItemAdapter mergeAdapter;
    private ArrayList<MergeItem> mergeItems;

    /** 单线程执行器：视频加载在后台执行 */
    private final ExecutorService workExecutor = Executors.newSingleThreadExecutor(VideoEditActivityNew::newMergeThread);
    /**
     * This is volatile because the worker thread and the SDK callbacks read it while the UI thread
     * may set it.
     */
    private volatile boolean destroyed = false;

    /** 标记滤镜/贴纸参数是否已变更 */
    private boolean filterChanged = false;
    private boolean alternateMode = false;
    private boolean backgroundEnabled = false;

    private final List<ExtraSticker> extraStickers = new ArrayList<>();
    private int mainStickerIndex = -1;

    @OnClick({R.id.btn_play, R.id.tv_set_start, R.id.tv_set_end, R.id.btn_pick_img, R.id.btn_pick_audio, R.id.iv_close_hint, R.id.btn_cut_5s, R.id.btn_cut_10s, R.id.btn_cut_15s, R.id.btn_cut_3s, R.id.btn_cut_30s, R.id.btn_cut_all})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_play:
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
                // Select-all only runs once the duration is known to be positive.
                if (mFrameSelector != null && durationMs > 0) {
                    mFrameSelector.removeSegment(durationMs);
                    prepareExport();
                    updateRangeHint2();
                }
                break;
            case R.id.tv_set_start:
                if (mFrameSelector != null) {
                    // The start marker is placed from displayedBodyWidth, and the range is marked
                    // as changed.
                    mFrameSelector.setStartPosition(displayedBodyWidth);
                    filterChanged = true;
                    updateRangeHint2();
                }
                break;
            case R.id.tv_set_end:
                if (mFrameSelector != null) {
                    // The end marker is placed the same way as the start.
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
            if (data == null) return;
            try {
                ArrayList<Media> medias = data.getParcelableArrayListExtra("select_result");
                if (medias == null || medias.size() == 0) {
                    // An empty selection closes the screen unless flagPending is set.
                    if (!flagPending) finish();
                    return;
                }
                String video = medias.get(0).path;
                if (TextUtils.isEmpty(video)) {
                    ToastUtils.showShort("选择出错");
                    return;
                }
                if (editParams.isOpenMergeVideo()) {
                    onMediaSelected(medias);
                } else {
                    if (editParams.isOpenScale()) {
                        initBlurEffect(video);
                    }
                    editParams.setVideoPath(video);
                    Intent intent = new Intent(this, VideoEditActivityNew.class);
                    intent.putExtra("data", editParams);
                    // This restarts this activity with the newly chosen video path in the data
                    // extra.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            } catch (Exception e) {
                Log.e("VideoEditActivityNew", "Exception", e);
                finish();
            }

        } else if (requestCode == 2100 && resultCode == 19901026) {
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
                if (mDragView.getmMoveLayoutList() == null || mDragView.getmMoveLayoutList().size() == 0) {
                    // The first drag layout covers the middle half of the composition. For a width
                    // of 1080 it spans 270 to 810. Later picks only replace its background.
                    mDragView.addDragLayout(R.layout.drag_pic, compositionWidth / 4, compositionHeight / 4, (int) (compositionWidth * 0.75), (int) (compositionHeight * 0.75), false, false);
                }
                mDragView.setBG(media.path);

            } catch (Exception e) {
                Log.e("VideoEditActivityNew", "Exception", e);
            }
        }else if(requestCode == 909 && resultCode == -1){
            if (data == null) return;
            Music music = (Music) data.getSerializableExtra("audio");
            if(music==null)return;
            mTvPickAudio.setText(music.getName());
            editParams.setAudioPath(music.getPath());

        } else if (requestCode >= 5000 && requestCode < 5100) {
            // 片段裁剪页返回
            if (resultCode == RESULT_OK && data != null) {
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
                    // Milliseconds become whole seconds by integer division. For example, 2000 to
                    // 9500 shows 7s.
                    ToastUtils.showShort("已裁剪 " + (param.getTimeEnd() - param.getTimeBegin()) / 1000L + "s");
                }
            }
        } else if (requestCode == 1001 && resultCode == -1) {
            // 滤镜选择页返回
            if (data == null) return;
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
                int prev = filterAdapter.selectedPosition;
                filterAdapter.selectedPosition = filterIdx;
                if (prev >= 0) filterAdapter.notifyItemChanged(prev);
                filterAdapter.notifyItemChanged(filterIdx);
                mRvFilterPickerInline.scrollToPosition(filterIdx);
            }

        } else if (requestCode == 1002 && resultCode == -1) {
            // GIF 贴纸选择页返回
            if (data == null) return;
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
            ExtraSticker newSticker = new ExtraSticker(gifPath, isGif);
            extraStickers.add(newSticker);
            mainStickerIndex = extraStickers.size() - 1;

            loadSticker(gifPath);
            // 标记贴纸参数已变更
            filterChanged = true;

        } else if (requestCode == 1040) {
            checkExportQuota();
        } else if (resultCode == 19901026) {
            finish();
        }
    }

    private void loadVideo() {
        // 预览正在运行时不重复添加视频
        try {
            // This returns if the preview is already running, so the same video is not added to a
            // live preview twice.
            if (destroyed || mPreview == null || mPreview.isRunning()) return;
            if (TextUtils.isEmpty(editParams.getVideoPath())) return;

            MediaInfo mediaInfo = VideoFunctions.getMediaInfo(editParams.getVideoPath());
            // A video that needs transcoding goes to the background transcoder and is not added to
            // the preview here.
            if (mediaInfo != null
                    && VideoTranscoder.needsTranscode(mediaInfo)) {
                String format = VideoTranscoder.describeFormat(mediaInfo);
                LogUtils.i("视频需要转码: " + format);
                transcodeInBackground(editParams.getVideoPath(), format);
                return;
            }

            assetList.clear();
            assetList.add(new LSOVideoAsset(editParams.getVideoPath()));
            if (assetList.size() != 0) {
                showLoading("加载中...");
                // The worker thread does the slow add, and notifyLoaded hides the loading dialog
                // on the UI thread.
                workExecutor.execute(this::addVideoLayers);
            }

        } catch (Exception e) {
            hideLoading();
            String msg = e.getMessage() != null ? e.getMessage() : "";
            // The exception message is matched to tell an unsupported codec apart from other
            // failures. Either way the screen closes unless it is already destroyed.
            if (msg.contains("not support") || msg.contains("codec does not support")) {
                ToastUtils.showLong("该视频格式暂不支持编辑\n建议用其他工具转换为H.264后编辑");
            } else {
                ToastUtils.showShort("添加视频出错");
            }
            Log.e("VideoEditActivityNew", "Exception", e);
            if (!destroyed) finish();
        }
    }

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
                // Nothing is posted to the UI thread after destroy or for an empty result list.
                if (destroyed) return;
                if (list == null || list.size() == 0) return;

                // 加载完成后在UI线程更新UI
                runOnUiThread(() -> notifyLoaded(list));
            }

            /**通知加载成功*/
            private void notifyLoaded(List list) {
                // This is checked again because the activity can be destroyed between posting and
                // running.
                if (destroyed) return;
                onThumbnailsLoaded(list);
                hideLoading();
            }
        });
    }
}
