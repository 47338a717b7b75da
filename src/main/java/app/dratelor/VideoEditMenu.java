/*
 * Builds a bottom-sheet menu of video tools and turns the chosen tool into an editor launch. show
 * inflates the sheet and fills one container with a header row for each group and one row for each
 * tool from the fixed table in getToolGroups. Each row's click is bound to onItemClick with the
 * tool's resolved title text. onItemClick closes the sheet and passes that text to launchEditor,
 * which matches it against string resources to fill a VideoEditParameterBean and start the editor,
 * or opens the merge screen instead. One tool also needs all-files access before the editor
 * starts.
 */
package app.dratelor;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.daltero.dratelor.activity.VideoEditActivityNew;
import com.daltero.dratelor.activity.VideoMergeActivity;
import com.daltero.vedit.bean.VideoEditParameterBean;

import java.io.File;
import java.util.List;

public class VideoEditMenu {

    /**
     * One menu tool: titleRes is both the row label and the key launchEditor matches on, iconRes
     * is drawn centered over the thumbRes background, and vip decides whether the badge is made
     * visible.
     */
    static class ToolItem {
        final int titleRes;
        final int iconRes;
        final int thumbRes;
        final boolean vip;

        ToolItem(int titleRes, int iconRes, int thumbRes, boolean vip) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.thumbRes = thumbRes;
            this.vip = vip;
        }
    }

    /**
     * A titled section of tools; its items are listed in display order under one header row.
     */
    static class ToolGroup {
        final String title;
        final ToolItem[] items;

        ToolGroup(String title, ToolItem[] items) {
            this.title = title;
            this.items = items;
        }
    }

    /**
     * Returns a new array on each call, and the order here is the display order. An item whose
     * titleRes has no branch in launchEditor still launches the editor, with only the video path
     * set on the bean.
     */
    private static ToolGroup[] getToolGroups() {
        return new ToolGroup[]{
                new ToolGroup("去水印", new ToolItem[]{
                        new ToolItem(R.string.d3, R.drawable.f7, R.drawable.b1, true),
                        new ToolItem(R.string.dr, R.drawable.f9, R.drawable.b1, true),
                }),
                new ToolGroup("水印", new ToolItem[]{
                        new ToolItem(R.string.bh, R.drawable.f6, R.drawable.aw, true),
                }),
                new ToolGroup("编辑", new ToolItem[]{
                        new ToolItem(R.string.dq, R.drawable.f_, R.drawable.az, false),
                        new ToolItem(R.string.jg, R.drawable.fh, R.drawable.az, true),
                        new ToolItem(R.string.ij, R.drawable.fe, R.drawable.az, false),
                }),
                new ToolGroup("画面", new ToolItem[]{
                        new ToolItem(R.string.im, R.drawable.fg, R.drawable.b0, true),
                        new ToolItem(R.string.ik, R.drawable.ff, R.drawable.b0, false),
                        new ToolItem(R.string.g8, R.drawable.fc, R.drawable.b0, false),
                        new ToolItem(R.string.l0, R.drawable.fi, R.drawable.b0, false),
                }),
                new ToolGroup("音频", new ToolItem[]{
                        new ToolItem(R.string.bf, R.drawable.f4, R.drawable.ax, false),
                        new ToolItem(R.string.f8, R.drawable.fa, R.drawable.ax, false),
                }),
                new ToolGroup("压缩", new ToolItem[]{
                        new ToolItem(R.string.dg, R.drawable.f8, R.drawable.ay, false),
                }),
        };
    }

    public static void show(Activity activity, String videoPath) {
        // When the throttle reports this key as busy, nothing is built or shown, which keeps rapid
        // taps from stacking sheets.
        if (ClickThrottler.isThrottled("function_dialog")) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        // Inflated without a parent because the view only becomes the dialog content at the
        // setContentView call further down.
        View root = LayoutInflater.from(activity).inflate(R.layout.ah, null);

        // Header title
        ((TextView) root.findViewById(R.id.a28)).setText("视频编辑");

        // File name display
        TextView fileNameTv = root.findViewById(R.id.a27);
        // A null or empty path hides the file-name row; the path is still passed unchanged to
        // every click handler.
        if (videoPath != null && !videoPath.isEmpty()) {
            File file = new File(videoPath);
            fileNameTv.setText(file.getName());
            fileNameTv.setVisibility(View.VISIBLE);
        } else {
            fileNameTv.setVisibility(View.GONE);
        }

        // Build grid of tool groups
        LinearLayout container = root.findViewById(R.id.qs);
        ToolGroup[] groups = getToolGroups();

        // Headers and tool rows all go into the same container, so the menu is one flat vertical
        // list with each header followed by its items.
        for (int gi = 0; gi < groups.length; gi++) {
            ToolGroup group = groups[gi];

            // Group header
            View headerView = LayoutInflater.from(activity).inflate(R.layout.by, container, false);
            // Only the first group's header hides its first child; later headers keep it. The
            // instanceof and child-count checks skip this when the header root is not a ViewGroup
            // or is empty.
            if (gi == 0 && headerView instanceof ViewGroup) {
                ViewGroup headerGroup = (ViewGroup) headerView;
                if (headerGroup.getChildCount() > 0) {
                    headerGroup.getChildAt(0).setVisibility(View.GONE);
                }
            }
            ((TextView) headerView.findViewById(R.id.a3a)).setText(group.title);
            container.addView(headerView);

            // Grid items in this group
            for (ToolItem item : group.items) {
                // Inflated with attachToRoot false so the row takes layout params from the
                // container, then added explicitly below.
                View itemView = LayoutInflater.from(activity).inflate(R.layout.bz, container, false);

                // Thumbnail
                ImageView thumbIv = itemView.findViewById(R.id.nh);
                thumbIv.setImageResource(item.thumbRes);
                thumbIv.setVisibility(View.VISIBLE);

                // Center icon
                ImageView iconIv = itemView.findViewById(R.id.ng);
                iconIv.setImageResource(item.iconRes);

                // VIP badge
                TextView vipTv = itemView.findViewById(R.id.a30);
                // The badge is only ever made visible here, never hidden, so non-VIP rows keep
                // whatever visibility the layout gives it.
                if (item.vip) {
                    vipTv.setVisibility(View.VISIBLE);
                }

                // Title
                TextView titleTv = itemView.findViewById(R.id.a2z);
                titleTv.setText(item.titleRes);

                // Capture title for click handler
                String titleStr = activity.getString(item.titleRes);

                itemView.setOnClickListener(v -> onItemClick(dialog, activity, titleStr, videoPath, v));
                container.addView(itemView);
            }
        }

        dialog.setContentView(root);

        // getWindow can return null, so the full-width, bottom-anchored attributes are applied
        // only when a window exists.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = android.view.Gravity.BOTTOM;
            window.setAttributes(params);
        }

        dialog.show();
    }

    private static void onItemClick(BottomSheetDialog dialog, Activity activity,
                                    String titleStr, String videoPath, View v) {
        // The sheet is dismissed before launching so it does not remain over the next screen.
        dialog.dismiss();
        launchEditor(activity, titleStr, videoPath);
    }

    /**
     * Each branch compares the title text, ignoring case, against one string resource in turn, and
     * the first match wins. For example, a tap on the R.string.dq row gives titleStr equal to
     * getString(R.string.dq), which falls into the third branch: cut duration on and type 23. Text
     * that matches no branch leaves only the video path set and still reaches the launch at the
     * end.
     */
    public static void launchEditor(Activity activity, final String titleStr, final String videoPath) {
        VideoEditParameterBean bean = new VideoEditParameterBean();
        bean.setVideoPath(videoPath);

        if (titleStr.equalsIgnoreCase(activity.getString(R.string.d3))) {
            bean.setTitle(R.string.d3);
            bean.setTip(R.string.ke);
            bean.setOpenDragView(true);
            bean.setDragViewLayout(R.layout.bc);
            bean.setVIPFunction(true);
            bean.setType(21);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.dr))) {
            bean.setTitle(R.string.dr);
            bean.setTip(R.string.kh);
            bean.setOpenDragView(true);
            bean.setDragViewLayout(R.layout.bd);
            bean.setVIPFunction(true);
            bean.setType(22);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.dq))) {
            bean.setOpenCutDuration(true);
            bean.setTitle(R.string.dq);
            bean.setTip(R.string.kg);
            bean.setType(23);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.bf))) {
            bean.setOpenPickAudio(true);
            bean.setTitle(R.string.bf);
            bean.setTip(R.string.kb);
            bean.setType(24);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.dg))) {
            bean.setOpenCompress(true);
            bean.setTitle(R.string.dg);
            bean.setTip(R.string.kf);
            bean.setType(25);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.f8))) {
            bean.setTitle(R.string.f8);
            bean.setTip(R.string.ki);
            bean.setType(26);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.h6))) {
            bean.setTitle(R.string.h6);
            bean.setTip(R.string.kl);
            bean.setOpenMergeVideo(true);
            bean.setType(27);
            VideoMergeActivity.start(activity, null);
            return;
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.im))) {
            bean.setOpenScale(true);
            bean.setTitle(R.string.im);
            bean.setTip(R.string.ko);
            bean.setVIPFunction(true);
            bean.setType(28);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.bh))) {
            bean.setTitle(R.string.bh);
            bean.setTip(R.string.kd);
            bean.setOpenAddPic(true);
            bean.setDragViewLayout(R.layout.bd);
            bean.setVIPFunction(true);
            bean.setType(29);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.jg))) {
            bean.setOpenSpeed(true);
            bean.setTitle(R.string.jg);
            bean.setTip(R.string.kp);
            bean.setVIPFunction(true);
            bean.setType(30);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.g8))) {
            bean.setTitle(R.string.g8);
            bean.setTip(R.string.kk);
            bean.setVIPFunction(true);
            bean.setType(31);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.l0))) {
            bean.setTitle(R.string.l0);
            bean.setTip(R.string.kq);
            bean.setType(32);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.ik))) {
            bean.setOpenRotate(true);
            bean.setTitle(R.string.ik);
            bean.setTip(R.string.kn);
            bean.setType(33);
        } else if (titleStr.equalsIgnoreCase(activity.getString(R.string.ij))) {
            bean.setTitle(R.string.ij);
            bean.setTip(R.string.km);
            bean.setType(34);
        }

        // The R.string.f8 tool is checked a second time here. Without MANAGE_EXTERNAL_STORAGE, a
        // permission dialog is shown and the method returns, so the editor starts only from its
        // granted callback.
        if (titleStr.equalsIgnoreCase(activity.getString(R.string.f8)) && !AppUtils.hasPermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            AskPermissionUtil.popPermissionTipDlg(activity, "权限申请",
                    activity.getString(R.string.f8) + "功能需要所有文件访问权限用于提取视频中的音频后进行本地保存，是否允许授权所有文件访问权限？",
                    "允许", "取消", new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"},
                    new AskPermissionUtil.DefFullCallback() {
                        // Only onGranted is overridden in this callback, so here alone the editor
                        // starts with the bean already built above.
                        @Override
                        public void onGranted(List<String> p1) {
                            VideoEditActivityNew.startEditActivity(activity, bean);
                        }
                    });
            return;
        }
        // Reached for every title except the merge branch and the R.string.f8 case that still
        // lacks the permission.
        VideoEditActivityNew.startEditActivity(activity, bean);
    }
}
