/*
 * Handles a launcher shortcut by mapping the integer "shortcut_type" extra to a video tool and
 * then closing. onCreate runs its checks in order: a missing type, or a VIP type for a user
 * without VIP, sends the user to tab 1 of MainActivity. If storage read access is missing, a
 * permission screen comes up first. Otherwise initLanSo runs before openFeature, which opens the
 * merge screen, the audio-extraction flow, or the editor with a VideoEditParameterBean built for
 * that type. The activity finishes right after this unless openExtractBgm has set awaitingGrant,
 * in which case that dialog's callbacks finish it.
 */
package com.daltero.dratelor.activity;

import android.app.ui.PermissionTransferUI;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.lansosdk.LansongInit;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.xvx.sdk.payment.vo.OrderBeanV2;

import java.util.List;

/**
 * Launcher 快捷入口：检查会员与存储权限后打开对应的视频编辑功能。
 */
public class ShortcutActivity extends AppCompatActivity {

    /**
     * Static, so LansongInit.initLanSo is called only on the first initLanSo in the process,
     * across every instance of this activity; nothing resets it.
     */
    private static boolean lansoInitialized = false;

    /**
     * True once the all-files access dialog is shown; the activity then finishes when the request
     * is granted or refused. Cancelling the dialog leaves it open until Back is pressed.
     */
    private boolean awaitingGrant = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the fallback when the extra is absent, for example when the activity is started
        // without a shortcut; that case goes straight to the main tab.
        int type = getIntent().getIntExtra("shortcut_type", -1);
        if (type == -1) {
            goToMainTab();
            finish();
            return;
        }

        // The VIP check comes before the permission check, so a blocked user is never asked for
        // storage access.
        if (isVipFeature(type) && OrderBeanV2.hasPayNoViP()) {
            Toast.makeText(this, R.string.vip_feature_shortcut_tip, Toast.LENGTH_LONG).show();
            goToMainTab();
            finish();
            return;
        }

        if (!hasStoragePermission()) {
            // requiredPermissions and hasStoragePermission branch on the same API level (33), so
            // the screen asks for exactly the set that was checked.
            String[] perms = requiredPermissions();
            PermissionTransferUI.start(this, new PermissionTransferUI.PtVO()
                            .setTitle("视频编辑")
                            .setImgLogoID(R.drawable.tab_edit)
                            .setContent("\n\n\n\n缺少存储权限，功能暂不可使用~\n\n\n\n")
                            .setAskMsgTemplate("温馨提醒：该功能需要存储权限用于读取本地视频，请授权${per_list}哦~")
                            .setCancel("返回")
                            .setOk("启用"),
                    perms,
                    new AskPermissionUtil.DefFullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            // Same sequence as the already-granted path below. The activity stays
                            // open while this screen is up because onCreate returned without
                            // finishing.
                            initLanSo();
                            openFeature(type);
                            // If type 26 popped the all-files dialog, finishing here would remove
                            // the activity that hosts it; that dialog's callbacks call finish
                            // instead.
                            if (!awaitingGrant) {
                                finish();
                            }
                        }
                    });
            return;
        }

        // The SDK is initialised before any tool opens, including types 27 and 26, which don't go
        // through the edit bean.
        initLanSo();
        openFeature(type);
        if (!awaitingGrant) {
            finish();
        }
    }

    private void goToMainTab() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("select_tab", 1);
        // CLEAR_TOP drops any activities above an existing MainActivity instead of stacking them
        // on top; NEW_TASK lets the launch start from this shortcut's own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 按快捷方式类型打开合并、提取音频或视频编辑页面；未知类型回到主页。
     */
    private void openFeature(int type) {
        // Types 27 and 26 are handled before the bean is built: 27 opens merging with a null
        // argument, and 26 may need an extra permission first.
        if (type == 27) {
            VideoMergeActivity.start(this, null);
            return;
        }
        if (type == 26) {
            openExtractBgm();
            return;
        }
        // A type with no case in buildEditParameter, such as 20 or 40, comes back as null and
        // lands on the main tab rather than an empty editor.
        VideoEditParameterBean bean = buildEditParameter(type);
        if (bean != null) {
            VideoEditActivityNew.startEditActivity(this, bean);
        } else {
            goToMainTab();
        }
    }

    /**
     * Each case sets title and tip strings and copies the type into the bean, and most also turn
     * on one open* switch. Types 21, 22, 28, 29, 30 and 31 also mark the bean as a VIP function.
     * The handled flag lets the default case return null instead of a bean with nothing set.
     */
    private VideoEditParameterBean buildEditParameter(int type) {
        VideoEditParameterBean bean = new VideoEditParameterBean();
        boolean handled = true;
        switch (type) {
            case 25:
                bean.setOpenCompress(true);
                bean.setTitle(R.string.compress);
                bean.setTip(R.string.tip_compress);
                bean.setType(type);
                break;
            case 23:
                bean.setOpenCutDuration(true);
                bean.setTitle(R.string.cut_duration);
                bean.setTip(R.string.tip_cut_duration);
                bean.setType(type);
                break;
            case 24:
                bean.setOpenPickAudio(true);
                bean.setTitle(R.string.add_bgm);
                bean.setTip(R.string.tip_add_bgm);
                bean.setType(type);
                break;
            // GIF conversion (35), text (36), filter (37) and sticker (38) all start from the
            // duration-cut panel, the same as type 23.
            case 35:
                bean.setOpenCutDuration(true);
                bean.setTitle(R.string.video_to_gif);
                bean.setTip(R.string.tip_video_to_gif);
                bean.setType(type);
                break;
            case 36:
                bean.setOpenCutDuration(true);
                bean.setTitle(R.string.add_text);
                bean.setTip(R.string.tip_add_text);
                bean.setType(type);
                break;
            case 21:
                bean.setTitle(R.string.blur_watermark);
                bean.setTip(R.string.tip_blur_watermark);
                bean.setOpenDragView(true);
                bean.setDragViewLayout(R.layout.drag_blur_watermaker);
                bean.setVIPFunction(true);
                bean.setType(type);
                break;
            case 22:
                bean.setTitle(R.string.cut_watermark);
                bean.setTip(R.string.tip_cut_watermark);
                bean.setOpenDragView(true);
                bean.setDragViewLayout(R.layout.drag_pic);
                bean.setVIPFunction(true);
                bean.setType(type);
                break;
            case 28:
                bean.setOpenScale(true);
                bean.setTitle(R.string.scale);
                bean.setTip(R.string.tip_scale);
                bean.setVIPFunction(true);
                bean.setType(type);
                break;
            case 29:
                bean.setTitle(R.string.add_watermark);
                bean.setTip(R.string.tip_add_watermark);
                // Type 29 reuses the drag_pic layout that 22 uses, but it turns on the add-picture
                // panel rather than the drag view.
                bean.setOpenAddPic(true);
                bean.setDragViewLayout(R.layout.drag_pic);
                bean.setVIPFunction(true);
                bean.setType(type);
                break;
            case 30:
                bean.setOpenSpeed(true);
                bean.setTitle(R.string.speed);
                bean.setTip(R.string.tip_speed);
                bean.setVIPFunction(true);
                bean.setType(type);
                break;
            case 31:
                bean.setTitle(R.string.h_flip);
                bean.setTip(R.string.tip_h_flip);
                bean.setVIPFunction(true);
                bean.setType(type);
                break;
            case 32:
                bean.setTitle(R.string.v_flip);
                bean.setTip(R.string.tip_v_flip);
                bean.setType(type);
                break;
            case 33:
                bean.setOpenRotate(true);
                bean.setTitle(R.string.rotate);
                bean.setTip(R.string.tip_rotate);
                bean.setType(type);
                break;
            case 34:
                bean.setTitle(R.string.reverse);
                bean.setTip(R.string.tip_reverse);
                bean.setType(type);
                break;
            case 37:
                bean.setOpenCutDuration(true);
                bean.setTitle(R.string.video_filter);
                bean.setTip(R.string.tip_video_filter);
                bean.setType(type);
                break;
            case 38:
                bean.setOpenCutDuration(true);
                bean.setTitle(R.string.gif_sticker);
                bean.setTip(R.string.tip_gif_sticker);
                bean.setType(type);
                break;
            default:
                handled = false;
                break;
        }
        return handled ? bean : null;
    }

    private void openExtractBgm() {
        // Below API 30 the all-files check is skipped and the editor opens at once. From API 30
        // on, it opens here only if MANAGE_EXTERNAL_STORAGE is already held.
        if (Build.VERSION.SDK_INT < 30 || AppUtils.hasPermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            VideoEditParameterBean bean = new VideoEditParameterBean();
            bean.setTitle(R.string.extract_bgm);
            bean.setTip(R.string.tip_extract_bgm);
            bean.setType(26);
            VideoEditActivityNew.startEditActivity(this, bean);
            return;
        }

        // Set before the dialog appears so that onCreate, which called this method, skips its own
        // finish and keeps the activity alive to host the dialog.
        awaitingGrant = true;
        AskPermissionUtil.popPermissionTipDlg(this, "权限申请",
                getString(R.string.extract_bgm) + "功能需要所有文件访问权限用于提取视频中的音频后进行本地保存，是否允许授权所有文件访问权限？", "允许", "取消",
                new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"}, new AskPermissionUtil.DefFullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        VideoEditParameterBean bean = new VideoEditParameterBean();
                        bean.setTitle(R.string.extract_bgm);
                        bean.setTip(R.string.tip_extract_bgm);
                        bean.setType(26);
                        VideoEditActivityNew.startEditActivity(ShortcutActivity.this, bean);
                        // The editor is opened from here rather than from onCreate, so this
                        // callback must also close the shortcut.
                        finish();
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        super.onDenied(permissionsDeniedForever, permissionsDenied);
                        // A refusal also closes the activity, after the default denial handling
                        // has run.
                        finish();
                    }
                });
    }

    private String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{"android.permission.READ_MEDIA_VIDEO"};
        }
        // These two permissions are checked together in hasStoragePermission; both must be held.
        return new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            return AppUtils.hasPermission("android.permission.READ_MEDIA_VIDEO");
        }
        return AppUtils.hasPermission("android.permission.READ_EXTERNAL_STORAGE")
                && AppUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void initLanSo() {
        if (!lansoInitialized) {
            LansongInit.initLanSo();
            lansoInitialized = true;
        }
    }

    /**
     * Types listed here are refused in onCreate while pay mode is on and the user has no VIP; they
     * bring up a toast and the main tab instead.
     */
    private boolean isVipFeature(int type) {
        switch (type) {
            case 21:
            case 22:
            case 29:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                return true;
            default:
                return false;
        }
    }
}
