package com.android.video;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.video.subtitle.SubtitleView;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.ComUtil;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import app.dratelor.CastDeviceAdapter;
import app.dratelor.CastManager;
import app.dratelor.PipHelper;

public class VideoPlayActivity extends XBaseAppCompatActivity {

    /**
     * A weak reference, so this static field does not keep a finished activity alive.
     */
    private static WeakReference<VideoPlayActivity> activityRef;

    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private SubtitleView subtitleView;

    private boolean controlsVisible = false;

    private String videoUrl;
    private View rootView;
    private String title;
    private List<String> playlistTitles;
    private List<String> playlistPaths;
    /**
     * -1 means no playlist entry is selected. Every index check treats it as out of range.
     */
    private int currentIndex = -1;
    private String closeLabel = "关闭";
    private boolean busy = false;
    private int dialogState = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean guideShown = false;
    private PlayerSettings settings;
    private PipHelper castHandler;


    @Override
    public void onBackPressed() {
        switch (settings.getBackKeyBehavior()) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                // The activity stays alive in the background instead of finishing.
                moveTaskToBack(true);
                break;
            case 2:
                if (castHandler != null && castHandler.isPipSupported()) {
                    shouldEnterPip(true);
                } else {
                    moveTaskToBack(true);
                }
                break;
            // Any value other than 0–2 is handled here in a fixed order: background play, then
            // unlocking the gesture lock, then picture-in-picture, then double-press exit. Each
            // earlier step returns before the later ones run.
            default:
                // 后台播放
                if (playerController != null && playerController.isBackgroundPlay() && videoPlayer != null
                        && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                    moveTaskToBack(true);
                    return;
                }
                // 普通返回键：如果手势锁定中，解锁
                if (playerController != null && playerController.isGestureEnabled()) {
                    playerController.toggleLockPanel();
                    return;
                }
                // 正在播放时尝试进入画中画
                if (controlsVisible && videoPlayer != null
                        && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                    // If picture-in-picture is refused, the press falls through to the exit
                    // handling below.
                    if (shouldEnterPip(false)) {
                        return;
                    }
                }
                // The first back press while the player is absent or playing only shows the "press
                // again" toast. A press that isFastDoubleClick(2000L) reports as quick, or any
                // press while paused, finishes the screen.
                if (!ComUtil.isFastDoubleClick(2000L) && (videoPlayer == null || videoPlayer.isPlaying())) {
                    BaseUtils.popMyToast(getActivity(), "再按一次返回,退出播放.");
                } else {
                    super.onBackPressed();
                }
                break;
        }

    }


    /**
     * Home 键 → 尝试进入 PiP
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // With background play on, leaving by Home never starts picture-in-picture.
        if (playerController != null && playerController.isBackgroundPlay()) {
            return;
        }
        if (controlsVisible && videoPlayer != null
                && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
            shouldEnterPip(false);
        }
    }


    private void closeOverlay() {
        if (!guideShown) {
            return;
        }
        String hint = title;
        // The current playlist title is used in place of title only when currentIndex is inside
        // the list. A null or empty result shows no toast.
        if (playlistTitles != null && currentIndex >= 0 && currentIndex < playlistTitles.size()) {
            hint = playlistTitles.get(currentIndex);
        }
        if (hint != null && !hint.isEmpty()) {
            BaseUtils.popMyToast(this, hint);
        }
    }


    // ==================== 投屏设备列表 ====================

    private BottomSheetDialog bottomSheet;
    private RecyclerView castDeviceList;
    private CastDeviceAdapter castAdapter;
    private List<CastDeviceAdapter.CastDevice> castDevices = new ArrayList<>();

    private CastManager castClient;
    private void showCastDialog() {
        // An open sheet is reused rather than rebuilt. Only castDevices is reloaded.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            loadCastDevices();
            return;
        }
        bottomSheet = new BottomSheetDialog(this, R.style.PlaylistBottomSheetDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_cast, null);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);
        bottomSheet.setCanceledOnTouchOutside(true);

        ImageView btnClose = view.findViewById(R.id.iv_cast_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCastDialog();
            }
        });

        castDeviceList = view.findViewById(R.id.rv_cast_devices);
        castDeviceList.setLayoutManager(new LinearLayoutManager(this));
        castAdapter = new CastDeviceAdapter(this);
        castAdapter.setSelectListener(new CastDeviceAdapter.DeviceSelectListener() {
            @Override
            public void onSelect(CastDeviceAdapter.CastDevice device) {
                // 发现状态时 = 已投屏 → 点击断开
                if (castClient != null) {
                    if (castClient.isDiscovering()) {
                        castClient.disconnect();
                    } else {
                        String url = getSelectedUrl();
                        if (url != null) castClient.castUrl(url);
                        castClient.selectDevice(device);
                        BaseUtils.popMyToast(VideoPlayActivity.this, "正在连接: " + device.name);
                    }
                }
            }
        });
        castDeviceList.setAdapter(castAdapter);

        TextView disconnectBtn = view.findViewById(R.id.tv_disconnect_cast);
        // Visibility is read once, when the sheet is built. After that only onMessage and
        // onStopped change it.
        disconnectBtn.setVisibility(castClient != null && castClient.isDiscovering() ? View.VISIBLE : View.GONE);
        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (castClient != null) castClient.disconnect();
                dismissCastDialog();
            }
        });

        // Every way of closing the sheet stops discovery and shows the player bars again.
        bottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (castClient != null) castClient.stopDiscovery();
                if (playerController != null) playerController.setTopBottomVisible(true);
            }
        });

        if (castClient != null) {
            castClient.setCastListener(new CastManager.CastListener() {
                @Override public void onDevicesChanged(List<CastDeviceAdapter.CastDevice> devices) {
                    // The reference is replaced, not copied. It must not be null, because
                    // updateCastViews calls isEmpty() on it.
                    castDevices = devices;
                    updateCastViews(view);
                }
                @Override public void onMessage(String msg) {
                    BaseUtils.popMyToast(VideoPlayActivity.this, "已连接投屏: " + msg);
                    if (playerController != null) playerController.setCastConnected(true);
                    TextView btn = view.findViewById(R.id.tv_disconnect_cast);
                    if (btn != null) btn.setVisibility(View.VISIBLE);
                    if (castAdapter != null) castAdapter.setActiveDevice(
                            castClient != null ? castClient.getCurrentDeviceName() : null);
                }
                @Override public void onError(String msg) {
                }
                @Override public void onStopped() {
                    BaseUtils.popMyToast(VideoPlayActivity.this, "已断开投屏");
                    if (playerController != null) playerController.setCastConnected(false);
                    TextView btn = view.findViewById(R.id.tv_disconnect_cast);
                    if (btn != null) btn.setVisibility(View.GONE);
                    if (castAdapter != null) castAdapter.setActiveDevice((String) null);
                }
                @Override public void onDisconnected() {
                    BaseUtils.popMyToast(VideoPlayActivity.this, "投屏连接已断开");
                    if (playerController != null) playerController.setCastConnected(false);
                }
                @Override public void onProgress(long pos, long dur) {}
                @Override public void onVolumeChanged(int v) {}
                @Override public void onStarted() {}
                @Override public void onComplete() {}
            });
            // The listener is set before discovery starts, so the earliest device callbacks
            // already reach it.
            castClient.startDiscovery();
        }
        bottomSheet.show();
        // This runs after show(), once the dialog's sheet container exists. If the container is
        // not found, nothing changes.
        expandBottomSheet(bottomSheet);
    }

    /**
     * 根据 devices 列表更新扫描占位 / 空提示 / 列表的显示状态
     */
    private void updateCastViews(View view) {
        if (view == null) return;
        View llSearching = view.findViewById(R.id.ll_cast_searching);
        View llEmpty = view.findViewById(R.id.ll_cast_empty);
        View listContainer = view.findViewById(R.id.rv_cast_devices);
        // An empty list shows both the searching and the empty placeholders and hides the list.
        boolean hasDevices = !castDevices.isEmpty();

        if (llEmpty != null) llEmpty.setVisibility(hasDevices ? View.GONE : View.VISIBLE);
        if (llSearching != null) llSearching.setVisibility(hasDevices ? View.GONE : View.VISIBLE);
        if (listContainer != null) listContainer.setVisibility(hasDevices ? View.VISIBLE : View.GONE);

        if (castAdapter != null) {
            castAdapter.setDevices(castDevices);
            if (castClient != null && castClient.isDiscovering()) {
                castAdapter.setActiveDevice(castClient.getCurrentDeviceName());
            }
        }
    }

    private void loadCastDevices() {
        if (castClient != null) {
            castDevices = castClient.getDeviceList();
        }
    }

    private void dismissCastDialog() {
        if (bottomSheet != null) {
            try {
                bottomSheet.dismiss();
            } catch (Exception e) {
            }
            // The field is cleared even if dismiss() throws, so the next showCastDialog builds a
            // new sheet.
            bottomSheet = null;
        }
    }

    private String getSelectedUrl() {
        // Returns null when there is no playlist or currentIndex is out of range, including its
        // initial -1.
        if (playlistPaths != null && currentIndex >= 0 && currentIndex < playlistPaths.size()) {
            return playlistPaths.get(currentIndex);
        }
        return null;
    }

    private void expandBottomSheet(BottomSheetDialog dialog) {
        try {
            View bottomSheetView = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetView != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheetView);
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // The peek height is 85% of the screen height; for example, 2000 px gives 1700 px.
                behavior.setPeekHeight((int) (screenHeight * 0.85));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // With skipCollapsed set, dragging the sheet down hides it instead of leaving it
                // at the peek height.
                behavior.setSkipCollapsed(true);
            }
        } catch (Exception e) {
        }
    }


}
