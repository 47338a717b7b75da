package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.video.VideoPlayActivity;
import com.android.video.local.PODbHelper;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4
        implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild,
        BottomSheetMenu.BottomSheetMenuListener,
        ThemeManager.ThemeChangeListener, PlaylistTouchCallback.ModeChangeListener, VideoListAdapter.LoadListener {
    // Main-looper handler, so work posted from background tasks, such as the cleanup result, runs
    // on the UI thread.
    private static final String TAG = "VideoSearchFragment";
    private VideoListAdapter adapter;
    private View containerView;
    private RecyclerView recyclerView;
    private View emptyView;
    private int layoutMode = 0;
    Toast toast;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    // Adapter position of the item whose menu was last opened; -1 until a menu has been shown. It
    // is used as the start index for playlist playback and multi-select.
    private int selectedIndex = -1;
    // Set together with selectedIndex by showItemMenu; the bottom-sheet menu callback acts on this
    // item and does nothing while it is null.
    private POMediaVO currentVideo = null;
    private List<POMediaVO> mediaList = new ArrayList<>();
    private String currentKeyword = "";
    private SwipeRefreshLayout swipeRefresh;
    private TextView countText;
    private TextView pathText;
    private ImageView filterIcon;
    private View batchCancelView;
    private ItemActionHelper fileOpener;

    static class FilterCriteria {
        String keyword = "";
        Long minSize = null;
        Long maxSize = null;
        String resolution = null;
        String sortOrder = null;
        Long minDuration = null;
        Long maxDuration = null;
        List<String> keywords = new ArrayList<>();
        List<String> excludeKeywords = new ArrayList<>();
        List<String> matchedNames = new ArrayList<>();
        String mimeType = null;
        String artist = null;

        /**
         * The private constructor limits creation to this fragment. Null bounds mean that
         * criterion is not applied.
         */
        private FilterCriteria() {}
    }
    static class FilterOption {
        final String key;
        final String value;
        final String[][] rows;

        FilterOption(String key, String value, String[][] rows) {
            this.key = key;
            this.value = value;
            this.rows = rows;
        }
    }

    // Shown when a record's file no longer exists. Confirm removes just this record; the cancel
    // button instead runs a cleanup over every record.
    private void confirmDelete(POMediaVO vo, int position) {
        new SweetAlertDialog(activity, 3)
                .setTitleText(getString(R.string.fe))
                .setContentText(vo.title + " " +getString(R.string.fe))
                .setConfirmText("移除记录")
                .setCancelText("批量清理")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // findPosition can return a negative value when the item is not in the
                        // adapter; the list and filter are still updated in that case.
                        if (position >= 0) {
                            adapter.removeMedia(position);
                        }
                        mediaList.remove(vo);
                        refreshParentTab();
                        // Re-apply the active keyword or filter so the visible results match the
                        // shortened list.
                        if (!TextUtils.isEmpty(currentKeyword) || hasActiveFilter()) {
                            onKeywordChanged(currentKeyword);
                        }
                        dismissProgress();
                        // The list is updated before the database and file work starts, so the row
                        // disappears at once.
                        executeTask(() -> deleteMedia(vo));
                    }
                    private void deleteMedia(POMediaVO vo) {
                        // Failures are only logged; the row is already gone from the list, so a
                        // failed database delete shows up again on the next reload.
                        try {
                            PODbHelper.getInstance().getDao(POMediaVO.class).delete(vo);
                            if (vo.thumb_path != null) {
                                File thumbFile = new File(vo.thumb_path);
                                // Only the cached thumbnail is deleted here; the media file itself
                                // is missing already.
                                if (thumbFile.exists()) thumbFile.delete();
                            }
                            MediaUtils.removeFromMediaStore(new File(vo.path), activity);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        startCleanup();
                    }
                })
                .show();
    }

    private void startCleanup() {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("正在清理...");
        // Not cancelable, so the dialog stays up until the cleanup result is posted back.
        dialog.setCancelable(false);
        dialog.show();
        executeTask(() -> runCleanup(dialog));
    }

    private void runCleanup(ProgressDialog dialog) {
        int deletedCount = POMediaVO.cleanupDeletedFiles();
        // Dismissing the dialog and showing a toast need the UI thread, so the count is handed
        // back through mainHandler.
        mainHandler.post(() -> onCleanupFinished(dialog, deletedCount));
    }

    private void onCleanupFinished(ProgressDialog dialog, int deletedCount) {
        dialog.dismiss();
        // The search is reloaded only when records were actually removed; zero just shows a
        // message.
        if (deletedCount > 0) {
            onSearchClick();
            BaseUtils.popMyToast(activity, "已清理 " + deletedCount + " 条记录");
        } else {
            BaseUtils.popMyToast(activity, "没有需要清理的记录");
        }
    }

    private void showItemMenu(POMediaVO vo, int position, View v) {
        // Store the selection before the file check, because both menu paths read these fields
        // later.
        this.selectedIndex = position;
        this.currentVideo = vo;
        File file = new File(vo.path);
        // With the file gone, none of the menu actions apply. The position comes from a fresh
        // adapter lookup by _id rather than the position that was passed in.
        if (!file.exists()) {
            confirmDelete(vo,adapter.findPosition(vo._id));
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View sheetView = LayoutInflater.from(activity).inflate(R.layout.ao, null);
        dialog.setContentView(sheetView);

        TextView titleView = sheetView.findViewById(R.id.a3p);
        titleView.setText(vo.title);
        LinearLayout containerMenu = sheetView.findViewById(R.id.r1);

        addMenuItem(containerMenu, R.drawable.hl, "播放", 0xFF333333, clickView -> playVideo(dialog, file,vo,clickView));
        addMenuItem(containerMenu, R.drawable.hh, "编辑视频", 0xFF333333, clickView -> openWithOtherApp(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hp, "第三方播放", 0xFF333333, clickView -> shareFile(dialog, file,clickView));
        addMenuDivider(containerMenu);
        addMenuItem(containerMenu, R.drawable.hn, "重命名", 0xFF333333, clickView -> renameVideo(dialog,vo,clickView));
        addMenuItem(containerMenu, R.drawable.ho, "分享", 0xFF333333, clickView -> viewFileProperties(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hg, "删除", ThemeManager.getAccentColor2((Context) activity), clickView -> deleteVideo(dialog, vo, clickView));
        addMenuDivider(containerMenu);
        addMenuItem(containerMenu, R.drawable.hm, "查看文件属性", 0xFF333333, clickView -> openFileWithEditor(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hi, "查看视频目录", 0xFF333333, clickView -> openParentFolder(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hk, "多选", 0xFF333333, clickView -> selectMultiple(dialog, vo,clickView));

        dialog.show();
    }

    private void playVideo(BottomSheetDialog dialog, File file, POMediaVO vo, View clickView) {
        dialog.dismiss();
        List<POMediaVO> list = adapter.getMedias();
        // With more than one item, the whole visible list becomes the playlist starting at
        // selectedIndex. With one item, an empty list or null, only this file is played.
        if (list != null && list.size() > 1) {
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            for (POMediaVO item : list) {
                paths.add(item.path);
                titles.add(item.title);
            }
            VideoPlayActivity.startWithPlaylist(activity,
                    file.getAbsolutePath(), vo.title,
                    true, paths, titles, selectedIndex);
        } else {
            VideoPlayActivity.startWithTitle(activity,
                    file.getAbsolutePath(), vo.title);
        }
    }

    private void openWithOtherApp(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        VideoEditMenu.show(getActivity(), file.getAbsolutePath());
    }

    private void shareFile(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        AudioPlayHelper.openInExternalPlayer(activity,file);
    }

    private void renameVideo(BottomSheetDialog dialog, POMediaVO vo, View clickView) {
        dialog.dismiss();
        openMediaActions(vo);
    }
    private static void viewFileProperties(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        OpenFileUtil.share(file);
    }

    private void deleteVideo(BottomSheetDialog dialog, POMediaVO vo, View clickView) {
        dialog.dismiss();
        requestDeleteMedia(vo);
    }

    private void openFileWithEditor(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        fileOpener.openFile(file);
    }

    private void openParentFolder(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        setParentQuery(file.getParent());
    }

    private void selectMultiple(BottomSheetDialog dialog, POMediaVO vo, View clickView) {
        dialog.dismiss();
        enterEditMode(vo, selectedIndex);
    }

    private void addMenuItem(LinearLayout container, int iconRes, String label, int labelColor, View.OnClickListener clickListener) {
        // Inflated with attachToRoot false so the container's layout params are used; the view is
        // added explicitly below.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.cn, container, false);
        ImageView icon = itemView.findViewById(R.id.nv);
        TextView textView = itemView.findViewById(R.id.a3o);
        icon.setImageResource(iconRes);
        textView.setText(label);
        textView.setTextColor(labelColor);
        // The delete icon has its color filter cleared so it keeps the drawable's own colors next
        // to the accent-colored label.
        if(iconRes == R.drawable.hg){
            icon.setColorFilter(null);
        }
        itemView.setOnClickListener(clickListener);
        container.addView(itemView);
    }

    private void addMenuDivider(LinearLayout container) {
        View dividerView = LayoutInflater.from(activity).inflate(R.layout.e0, container, false);
        container.addView(dividerView);
    }

    @Override
    public void onCreateBottomSheetMenu(MenuInflater menuInflater, Menu menu){
        menuInflater.inflate(R.menu.a, menu);

    }
    @Override
    public void onBottomSheetMenuItemSelected(MenuItem item) {

        POMediaVO vo = this.currentVideo;
        if (vo == null) return;

        File file = new File(vo.path);

        int id = item.getItemId();

        // This mirrors playVideo and depends on currentVideo and selectedIndex from the last
        // showItemMenu call.
        if (id == R.id.ay) {

            // 播放（与 playVideo 一致）
            List<POMediaVO> list = adapter.getMedias();

            if (list != null && list.size() > 1) {

                ArrayList<String> paths = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();

                for (POMediaVO item1 : list) {
                    paths.add(item1.path);
                    titles.add(item1.title);
                }

                VideoPlayActivity.startWithPlaylist(
                        activity,
                        file.getAbsolutePath(),
                        currentVideo.title,
                        true,
                        paths,
                        titles,
                        selectedIndex
                );

            } else {

                VideoPlayActivity.startWithTitle(
                        activity,
                        file.getAbsolutePath(),
                        currentVideo.title
                );
            }

        } else if (id == R.id.ar) {

            // 编辑视频
            VideoEditMenu.show(
                    getActivity(),
                    file.getAbsolutePath()
            );

        } else if (id == R.id.b5) {

            // 分享
            OpenFileUtil.share(file);

        } else if (id == R.id.b0) {

            // 重命名
            openMediaActions(currentVideo);

        } else if (id == R.id.b8) {

            // 第三方播放
            AudioPlayHelper.openInExternalPlayer(
                    activity,
                    file
            );

        } else if (id == R.id.am) {

            // 删除
            requestDeleteMedia(currentVideo);

        } else if (id == R.id.at || id == R.id.au) {

            // 查看文件属性
            fileOpener.openFile(file);

        } else if (id == R.id.as) {

            // 查看视频目录
            setParentQuery(file.getParent());

        }
    }
}
