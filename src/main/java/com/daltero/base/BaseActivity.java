/*
 * Base screen for the editing activities. The constructor takes the layout, and onCreate tints the
 * status bar, sets the layout, binds the views and then calls the subclass's initViews. It also
 * owns a shared loading dialog that hides itself after 15 seconds, and helpers that open the media
 * pickers. Its export gate, exportWithVipCheck, either exports directly, offers a reward ad, or
 * opens the VIP purchase screen, and closing the reward ad leads to checkExportQuota. Subclasses
 * override prepareExport and startExport to do the real work.
 */
package com.daltero.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.android.vy.AbstractRewardVideo;
import com.android.vy.RewardVideo;
import com.android.vy.SplashUI;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dmcbig.mediapicker.PickerActivity;
import com.hb.dialog.dialog.LoadingDialog;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.vvv.utils.AdSwitchUtils;
import com.daltero.dratelor.R;
import com.daltero.dratelor.activity.AudioPickerActivity;
import com.daltero.dratelor.fragment.ThemeManager;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.xvx.sdk.payment.utils.PayUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dratelor.ClickThrottler;
import app.dratelor.VipManager;

public abstract class BaseActivity extends BaseAppCompatActivity {
    private int layoutRes;
    // 通用loading
    private LoadingDialog loadingDialog;
    // 状态栏是否使用主题色
    protected boolean nightMode = false;
    /**
     * Both flags are read only in onCreate, so a subclass must set them before that, for example
     * in its constructor; nightMode wins when both are true.
     */
    protected boolean titleBarTinted;

    protected RewardVideo rewardVideo;
    /**
     * Reset to false on each show and on each dismiss; the timeout flips it with compareAndSet, so
     * it hides the dialog and shows the toast at most once per showing.
     */
    private final AtomicBoolean loadingTimeoutFlag = new AtomicBoolean(false);
    private final Handler loadingHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so that removeCallbacks in showLoading can cancel the
     * timeout posted earlier.
     */
    private final Runnable loadingTimeoutTask = this::onLoadingTimeout;

    public BaseActivity(int layoutResID) {
        layoutRes = layoutResID;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (nightMode) {
                window.setStatusBarColor(ThemeManager.getPrimaryColor2(this));
            } else if (titleBarTinted) {
                window.setStatusBarColor(getResources().getColor(R.color.editTitleBarBG));
            }
        }

        // 设置布局
        setContentView(layoutRes);
        // Binding must come after setContentView because Butter Knife looks up the annotated views
        // in the inflated layout, and initViews runs after binding so it can use those fields.
        ButterKnife.bind(this);
        initViews();

        if (Build.VERSION.SDK_INT >= 19) {
            // 隐藏ActionBar
            Objects.requireNonNull(getSupportActionBar()).hide();
        }
    }

    protected void loadRewardVideo() {
        // The ad is created only when the reward-video switch is on; otherwise rewardVideo stays
        // null and the ad button in exportWithVipCheck does nothing.
        if (AdSwitchUtils.Sws.Jlsp.flag) {
            rewardVideo = new RewardVideo(this, true, new AbstractRewardVideo.XmbRewardVideoADListener() {
                @Override
                public void onADClose() {
                    // Closing the ad leads to the free-export quota check; onReward is empty, so
                    // no reward result is checked first.
                    checkExportQuota();
                }

                @Override
                public void onNotReady() {
                    LogUtils.e("onNotReady, user KP as CP");
                    // 广告没准备好，改由KP作为CP展示
                    SplashUI.startAsCP(BaseActivity.this, true);
                }

                @Override
                public void onPoppingError() {
                    LogUtils.e("onPoppingError, user KP as CP");
                    // 广告弹出错误，改由KP作为CP展示
                    SplashUI.startAsCP(BaseActivity.this, true);
                }

                @Override
                public void onReward(Map<String, Object> info) {

                }
            });
        }
    }

    protected abstract void initViews();

    protected void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // These are set on every call so the reused dialog can be closed with back but not by
        // tapping outside it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingTimeoutFlag.set(false);
        // A null or empty message keeps whatever text the reused dialog showed last.
        if (!TextUtils.isEmpty(msg)) {
            loadingDialog.setMessage(msg);
        }
        loadingDialog.show();
        // loading消失后清空超时标识
        loadingDialog.setOnDismissListener(this::onLoadingDismissed);
        // 15s后自动消失
        loadingHandler.removeCallbacks(loadingTimeoutTask);
        // Removing the old task first restarts the window: showLoading at 0s and again at 10s
        // hides the dialog at 25s, not at 15s.
        loadingHandler.postDelayed(loadingTimeoutTask, 15000);
    }

    private void onLoadingDismissed(DialogInterface dialog) {
        loadingTimeoutFlag.set(false);
    }

    private void onLoadingTimeout() {
        // hideLoading does not cancel this task, so this guard stops a late timeout from acting on
        // a dialog that is already hidden or cleared in onDestroy.
        if (loadingDialog != null && loadingDialog.isShowing() && loadingTimeoutFlag.compareAndSet(false, true)) {
            hideLoading();
            ToastUtils.showShort("操作超时，请重试");
        }
    }

    public void setLoadingMessage(String msg) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setMessage(msg);
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void pickVideos(VideoEditParameterBean param) {
        Intent intent = new Intent(this, PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("select_mode", 102);
        intent.putExtra("max_select_count", param.isOpenMergeVideo() ? 8 : 1);
        // 180 × 1024 × 1024 = 188,743,680 still fits in an int, and multiplying by 1000L widens
        // the result to the long 188,743,680,000.
        intent.putExtra("max_select_size", 180 * 1024 * 1024 * 1000L);
        // The result comes back to the caller's onActivityResult with request code 200; pickImage
        // uses 300 so the two results can be told apart.
        startActivityForResult(intent, 200);
    }

    protected void pickBackgroundMusic() {
        AudioPickerActivity.start(this, "请选择背景音乐");
    }

    protected void pickImage() {
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("select_mode", 100);
        intent.putExtra("max_select_count", 1);
        startActivityForResult(intent, 300);
    }

    // 启动导出检查
    protected void checkExportQuota() {
        // At zero or fewer free exports, a dialog that cannot be dismissed with back offers only
        // cancel or the VIP purchase.
        if (VipManager.getFreeExportCount() <= 0) {
            new AlertDialog.Builder(this).setTitle("VIP功能")
                    .setMessage("非常遗憾，你的免费体验导出次数已经用完啦，觉得软件不错的话就开通VIP解锁特权吧。成为VIP会员，可以无限次数使用软件内所有功能~")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("升级为VIP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PayUtils.gotoBuyViPUI(getActivity());
                        }
                    }).setCancelable(false)
                    .create().show();
        } else {
            // 执行导出
            startExport();
        }
    }

    protected void startExport() {

    }

    protected void exportWithVipCheck(VideoEditParameterBean param) {
        if (ClickThrottler.isThrottled("export")) {
            return;
        }

        // prepareExport runs before any VIP decision, so it also runs when the user ends up at the
        // ad prompt or the purchase screen.
        prepareExport();

        // Exports at once when the function isn't VIP-only, the pay switch is off, or the user is
        // already VIP; only a VIP-only function with payments on and a non-VIP user reaches the
        // checks below.
        if (!param.isVIPFunction() || !VipManager.getConfig(getActivity())
                .isPaySwitch() || VipManager.isVip(this)) {
            startExport();
            return;
        }

        // 非VIP用户使用VIP功能
        if (BaseUtils.hasGoodRate(this)) {
            startExport();
        } else {
            if (AdSwitchUtils.Sws.Jlsp.flag) {
                new AlertDialog.Builder(this).setTitle("VIP功能")
                        .setMessage("导出功能为VIP特权功能，你可以升级为VIP解锁所有特权，或者看广告免费体验本次导出~")
                        .setNegativeButton("看广告免费导出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // rewardVideo is set only by loadRewardVideo, so a subclass that
                                // never calls it gets no ad from this button.
                                if (rewardVideo != null) {
                                    rewardVideo.showAd();
                                }
                            }
                        })
                        .setPositiveButton("升级为VIP", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PayUtils.gotoBuyViPUI(getActivity());
                            }
                        })
                        .create().show();
            } else {
                // Without the reward-video switch there is no ad option, so the user goes straight
                // to the purchase screen.
                PayUtils.gotoBuyViPUI(getActivity());
            }
        }
    }

    protected void prepareExport() {

    }

    protected void onVipRequired() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field here also makes any pending timeout task find null and do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
