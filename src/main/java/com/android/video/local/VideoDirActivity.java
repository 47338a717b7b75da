/*
 * Lets the user browse local video folders and act on single video files. The activity has two
 * modes, kept in isRootDir: a root list of folders with per-folder file counts, and a directory
 * list for currentPath whose first row is a back entry of type 400. Each mode switch goes through
 * setRootMode, which builds a fresh adapter, and then loadList, which fills it. Tapping a file
 * opens a bottom sheet whose actions (play, rename, delete, share, info) apply to the row saved in
 * clickedPosition. savedPosition remembers the tapped root row so the list can scroll back to it
 * when returning.
 */
package com.android.video.local;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.video.VideoPlayActivity;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.ui.aid.MyTipDialog;
import com.nil.sdk.utils.StringUtils;
import com.thirdcodes.andbase.AbTaskListener;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.dratelor.AudioPlayHelper;
import app.dratelor.InputDialog;
import app.dratelor.MediaInfoHelper;
import app.dratelor.MediaListAdapter;
import app.dratelor.MediaUtils;
import app.dratelor.OpenFileUtil;
import app.dratelor.VideoEditMenu;

public class VideoDirActivity extends BaseAppCompatActivity implements BottomSheetMenu.BottomSheetMenuListener,
        MediaListAdapter.ItemClickListener {
    /**
     * Folder shown in directory mode. It stays null until a path extra arrives or a root row is
     * tapped.
     */
    private String currentPath = null;

    @BindView(R.id.rv)
    RecyclerView rv;
    MediaListAdapter adapter;
    LayoutInflater inflater;
    /**
     * True shows the folder overview and false shows the contents of currentPath. It is only
     * meaningful together with the adapter that setRootMode built for it.
     */
    boolean isRootDir = true;

    /**
     * Opens a folder under a fixed Chinese title. The file menu's "open folder" action uses it to
     * start a new instance of this activity.
     */
    public static void start3(Context context, String path) {
        String title = "视频目录";
        startWithTitle(context, path, title);
    }

    /**
     * Does nothing for a null context or an empty path, so an activity launched this way always
     * starts in directory mode. A failed launch is logged rather than thrown.
     */
    public static void startWithTitle(Context context, String path, String title) {
        if (context == null || StringUtils.isNullStr(path)) {
            return;
        }
        try {
            Intent intent = new Intent(context, VideoDirActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("title", title);
            BaseUtils.startActivity(intent);
        } catch (Exception e) {
            Log.e("VideoDirActivity", "Exception", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_dir_ui);
        ThemeManager.applyFullTheme(this);
        setDisplayHomeAsUpEnabled(true);
        inflater = getLayoutInflater();

        ButterKnife.bind(this);
        if (mToolbarBar != null) {
            mToolbarBar.setVisibility(View.GONE);
        }

        String title = getIntent().getStringExtra("title");
        if (StringUtils.noNullStr(title)) {
            setTitle(title);
        }
        // Having a path extra is what selects directory mode. Without one the activity opens at
        // the root folder list.
        currentPath = getIntent().getStringExtra("path");
        if (StringUtils.noNullStr(currentPath)) {
            isRootDir = false;
        }
        // Builds the first adapter here, before onResume's loadList, which needs a non-null
        // adapter.
        setRootMode(isRootDir);
    }

    /**
     * Index of the root row last opened. It is restored as scroll position and highlight when
     * going back up.
     */
    private int savedPosition = 0;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so files changed by a player, editor or another instance of
        // this activity show up on return.
        loadList();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Turns off thumbnail loading on the current adapter before teardown.
            adapter.setThumbEnabled(false);
        }
        super.onDestroy();
    }

    @BindView(R.id.toolbar_bar)
    View mToolbarBar;

    /**
     * Picks the data source for the current mode and passes it to whichever adapter setRootMode
     * installed last. A null result becomes an empty list, so updateItems never receives null.
     */
    private void loadList() {
        List<POMediaVO> vos;
        if (isRootDir) {
            vos = POMediaVO.getAllSortDirs();
        } else {
            vos = listCurrentDir();
        }
        if (vos == null) {
            vos = new ArrayList<>();
        }
        if (isRootDir && !vos.isEmpty()) {
            HashSet<String> paths = new HashSet<>();
            for (POMediaVO vo : vos) {
                if (vo.parent_path != null) {
                    paths.add(vo.parent_path);
                }
            }
            if (!paths.isEmpty()) {
                // Counts are fetched in one batch for the distinct parent paths and handed over
                // before updateItems, so they are present when rows bind. An empty list skips the
                // query.
                Map<String, Integer> counts = POMediaVO.getDirFilesNumsBatch(paths);
                adapter.setDirFileCounts(counts);
            }
        }
        adapter.updateItems(vos);
    }

    /**
     * Each call replaces the adapter and layout manager, which drops the old list state. Callers
     * must follow it with loadList, and the one-column GridLayoutManager makes the list behave
     * like a vertical list.
     */
    public void setRootMode(boolean isRootMode) {
        isRootDir = isRootMode;
        adapter = new MediaListAdapter(this, isRootDir);
        adapter.setThumbEnabled(true);
        adapter.setClickListener(this);
        int col = 1;
        GridLayoutManager manager = new GridLayoutManager(this, col);
        manager.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
    }

    /**
     * Lists the files of path and puts a synthetic back row at index 0. Item positions in
     * directory mode are therefore one higher than in the raw file list.
     */
    public List<POMediaVO> listDir(String path) {
        List<POMediaVO> vos = POMediaVO.getDirFiles(path);
        if (vos == null) {
            vos = new ArrayList<>();
        }

        POMediaVO vo_returner = new POMediaVO();
        vo_returner.title = "返回上级";
        // Only the last path segment is stored here. Directory-mode clicks and the back action
        // switch to root mode and do not read it.
        vo_returner.parent_path = new File(path).getName();
        // 400 表示"返回上级"条目
        vo_returner.type = 400;
        vos.add(0, vo_returner);

        return vos;
    }

    public List<POMediaVO> listCurrentDir() {
        return listDir(currentPath);
    }

    /**
     * Row chosen for the bottom sheet. -1 means no row yet, and the menu handler ignores
     * selections in that case.
     */
    int clickedPosition = -1;

    @Override
    public void onItemClick(MediaListAdapter adapter, View view, int position) {
        clickedPosition = position;
        POMediaVO item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        // 返回上级
        if (item.type == 400) {
            // 动画
            rv.setAlpha(0.3f);
            rv.animate().alpha(1).setDuration(200).start();
            setRootMode(true);
            loadList();
            // 恢复之前位置
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(savedPosition, 0);
            this.adapter.setPlayingPosition(savedPosition);
        } else if (isRootDir) {
            // Recorded before switching modes, because the root list is rebuilt and this position
            // is needed to come back, for example row 5 scrolls back to row 5.
            savedPosition = position;

            // A root row's parent_path names the folder to open.
            currentPath = item.parent_path;
            setRootMode(false);
            loadList();
            this.adapter.setPlayingPosition(-1);
        } else if (!isRootDir) {
            // In directory mode a tap opens the file action sheet. clickedPosition, set above,
            // tells the menu handler which row it is about.
            new BottomSheetMenu.Builder(this, this).show();
            this.adapter.setPlayingPosition(position);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving select mode takes priority over navigation, so one press only clears the
        // selection.
        if (adapter != null && adapter.isSelectMode()) {
            this.adapter.setSelectMode(false);
            return;
        }
        // Back closes the activity only from the root list. From a folder it returns to the root
        // list and restores the remembered row, as the back row does.
        if (isRootDir) {
            super.onBackPressed();
        } else {
            rv.setAlpha(0.3f);
            rv.animate().alpha(1).setDuration(200).start();
            setRootMode(true);
            loadList();
            // 恢复之前位置
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(savedPosition, 0);
            this.adapter.setPlayingPosition(savedPosition);
        }
    }

    @Override
    public void onCreateBottomSheetMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_local_video_click_video, menu);
    }

    @Override
    public void onBottomSheetMenuItemSelected(MenuItem menuItem) {
        // Each action first checks that the remembered row still exists and that its file is on
        // disk. A file deleted elsewhere only produces a toast.
        if (clickedPosition < 0) {
            return;
        }
        if (adapter == null) {
            return;
        }
        POMediaVO vo = adapter.getItem(clickedPosition);
        if (vo == null) {
            return;
        }
        File file = new File(vo.path);
        if (!file.exists()) {
            BaseUtils.popMyToast(this, file.getName() + "文件已删除");
            return;
        }
        int id = menuItem.getItemId();
        if (id == R.id.action_rename) {
            renameFile(vo);
        } else if (id == R.id.action_edit) {
            VideoEditMenu.show(this, file.getAbsolutePath());
        } else if (id == R.id.action_open) {
            List<POMediaVO> allVideos = adapter.getItems();
            // More than one item is required because the back row always takes a slot. One file
            // plus the back row plays on its own.
            if (allVideos != null && allVideos.size() > 1) {
                ArrayList<String> paths = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                int startIdx = -1;
                // Builds a playlist of the video rows only, and startIdx is the tapped file's
                // index in that filtered list. For example, [back, a.mp4, notes.txt, b.mp4] with
                // b.mp4 tapped gives paths [a, b] and startIdx 1.
                for (int i = 0; i < allVideos.size(); i++) {
                    POMediaVO v = allVideos.get(i);
                    // 过滤掉返回上级
                    if (v != null && v.path != null && v.type != 400) {
                        File f = new File(v.path);
                        if (MediaUtils.isVideoFile(f)) {
                            paths.add(v.path);
                            names.add(v.title != null ? v.title : "");
                            if (v.path.equals(vo.path)) {
                                startIdx = paths.size() - 1;
                            }
                        }
                    }
                }
                // Falls back to single-file playback when fewer than two videos remain or the
                // tapped file was not counted as a video.
                if (paths.size() > 1 && startIdx >= 0) {
                    VideoPlayActivity.startWithPlaylist(this, file.getAbsolutePath(), vo.title, true,
                            paths, names, startIdx);
                } else {
                    VideoPlayActivity.start2(this, file.getAbsolutePath());
                }
            } else {
                VideoPlayActivity.start2(this, file.getAbsolutePath());
            }
        } else if (id == R.id.action_del) {
            confirmDelete(vo);
        } else if (id == R.id.action_share) {
            shareFile(file);
        } else if (id == R.id.action_info) {
            showFileInfo(file);
        } else if (id == R.id.action_file_info) {
            String msg = MediaInfoHelper.getMediaInfo(file.getAbsolutePath());
            MyTipDialog.popDialog(this, "文件属性信息", msg, "关闭查看");
        } else if (id == R.id.action_file_dir) {
            start3(this, file.getParent());
        } else if (id == R.id.action_third_play) {
            AudioPlayHelper.openInExternalPlayer(this, file);
        }

    }

    /**
     * Shows a non-cancelable spinner while media info is read on a worker thread, because that
     * read can take time.
     */
    private void showFileInfo(File file) {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText("加载中...");
        pDialog.setCancelable(false);
        pDialog.show();
        new Thread(() -> loadFileInfo(file, pDialog)).start();
    }

    /**
     * Runs on the worker thread. Only the dialog work is posted back to the UI thread.
     */
    private void loadFileInfo(File file, SweetAlertDialog pDialog) {
        String info = MediaInfoHelper.getMediaInfo(file.getAbsolutePath());
        runOnUiThread(() -> showInfoDialog(pDialog, info, file));
    }

    /**
     * Closes the spinner and shows the info. The confirm button copies the absolute path instead
     * of closing.
     */
    private void showInfoDialog(SweetAlertDialog pDialog, String info, File file) {
        pDialog.cancel();
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("文件属性信息")
                .setContentText(info)
                .setCancelText("关闭")
                .setConfirmText("复制路径")
                .setConfirmClickListener(sDialog -> copyPath(file, sDialog))
                .show();
    }

    private void copyPath(File file, SweetAlertDialog sDialog) {
        ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cbm.setText(file.getAbsolutePath());
        ToastUtils.showShort("复制成功");
        sDialog.dismiss();
    }

    private void shareFile(File file) {
        OpenFileUtil.share(file);
    }

    /**
     * Asks for confirmation before deleting. The file and database work runs in get, and rs
     * carries its result into update for the UI reaction.
     */
    private void confirmDelete(POMediaVO vo) {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("确定删除")
                .setContentText("确定删除文件「" + vo.title + "」吗？")
                .setCancelText("取消")
                .setConfirmText("确定")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        BaseUtils.doAbTask(new AbTaskListener() {
                            boolean rs = false;

                            @Override
                            public void get() {
                                rs = MediaUtils.deleteMediaFile(new File(vo.path), vo.thumb_path,
                                        VideoDirActivity.this);
                                // The database row is removed when the file was deleted or is
                                // already missing, so a row never outlives its file. If the file
                                // delete fails and the file remains, both stay in place.
                                if (rs || !new File(vo.path).exists()) {
                                    rs = new PODbHelper<POMediaVO>().delete2(vo) > 0;
                                }
                            }

                            @Override
                            public void update() {
                                sweetAlertDialog.dismiss();
                                if (rs) {
                                    // Removes the row that holds the deleted item, wherever it
                                    // now sits in the list.
                                    adapter.removeItem(adapter.getItems().indexOf(vo));
                                    BaseUtils.popMyToast(VideoDirActivity.this, "文件删除成功！");
                                } else {
                                    BaseUtils.popMyToast(VideoDirActivity.this, "文件删除失败！");
                                }
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Renames the file but keeps its extension. For example, clip.mp4 with input trip becomes
     * trip.mp4, and a file with no extension takes the input as is.
     */
    private void renameFile(POMediaVO item) {
        if (item == null || adapter == null) {
            return;
        }
        File file = new File(item.path);
        String ext = FileUtils.getFileExtension(file);
        String name = FileUtils.getFileNameNoExtension(file);
        new InputDialog(this, "重命名", "", name, "确定", "取消", new InputDialog.InputListener() {
            @Override
            public void onInput(InputDialog dialog, String input) {
                // Empty input keeps the dialog open with a prompt instead of dismissing it.
                if (com.blankj.utilcode.util.StringUtils.isEmpty(input)) {
                    ToastUtils.showShort("请输入文件名!");
                    return;
                }
                dialog.dismiss();

                String newName = com.blankj.utilcode.util.StringUtils.isEmpty(ext) ? input : input + "." + ext;
                if (FileUtils.rename(file, newName)) {
                    BaseUtils.popMyToast(VideoDirActivity.this, "文件重命名成功！");
                    // After the rename succeeds on disk, the row object is updated in place and
                    // written to the database, then the list is redrawn with the new name.
                    item.title = newName;
                    item.path = file.getParent() + File.separator + newName;
                    new PODbHelper<POMediaVO>().update2(item);
                    adapter.notifyDataSetChanged();
                } else {
                    BaseUtils.popMyToast(VideoDirActivity.this, "文件重命名失败！");
                }
            }
        }).show();
    }
}
