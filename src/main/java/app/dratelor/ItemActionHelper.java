/*
 * Handles moving, deleting, renaming and file-property actions for videos, keeping the file, its
 * database row and the adapter in step. File and database work goes through BaseUtils.doAbTask.
 * get() does the disk and row changes, and update() shows the toast and runs the callbacks.
 * Results pass between the two through fields of the anonymous listener or a captured list.
 * Deletes always go through confirmDelete, which starts delete only when the warning dialog is
 * confirmed.
 */
package app.dratelor;

import android.app.Activity;

import com.android.video.local.PODbHelper;
import com.android.video.local.POMediaVO;
import com.blankj.utilcode.util.FileUtils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.nil.sdk.ui.BaseUtils;
import com.thirdcodes.andbase.AbTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 视频列表条目的操作：移动、删除（单个或多选）、重命名、查看文件属性。文件、缩略图与数据库行一起改。
 */
public class ItemActionHelper {
    private final Activity activity;

    public ItemActionHelper(Activity activity) {
        this.activity = activity;
    }

    /** Moves the videos into another folder of the library; the moved ones leave the list. */
    public void moveItems(List<POMediaVO> items, Activity activity, VideoListAdapter adapter,
                          Runnable onMoved, Runnable onDone) {
        // Each folder name is the parent_path of an entry from getAllSortDirs, and the chosen
        // index maps back into names, so the destination is that path string.
        List<POMediaVO> dirs = POMediaVO.getAllSortDirs();
        String[] names = new String[dirs.size()];
        for (int i = 0; i < names.length; i++) names[i] = dirs.get(i).parent_path;
        new BottomSheetDialogHelper.Builder(activity)
                .setTitle("移动到")
                .setItems(names, null, -1, which -> moveTo(items, names[which], adapter, onMoved, onDone))
                .build();
    }

    private void moveTo(List<POMediaVO> items, String dir, VideoListAdapter adapter, Runnable onMoved, Runnable onDone) {
        // Filled in get() and read in update(), so only videos that really moved leave the adapter
        // and are counted in the toast.
        List<POMediaVO> moved = new ArrayList<>();
        BaseUtils.doAbTask(new AbTaskListener() {
            @Override
            public void get() {
                PODbHelper<POMediaVO> db = new PODbHelper<>();
                for (POMediaVO vo : items) {
                    File src = new File(vo.path);
                    // The file keeps its name, so moving /a/x.mp4 to /b gives /b/x.mp4.
                    File dest = new File(dir, src.getName());
                    // A name already taken in the folder leaves that video where it is.
                    if (dest.exists() || !src.renameTo(dest)) continue;
                    vo.path = dest.getAbsolutePath();
                    vo.parent_path = dir;
                    db.update2(vo);
                    MediaUtils.addToGallery(activity, src.getAbsolutePath());
                    MediaUtils.addToGallery(activity, dest.getAbsolutePath());
                    moved.add(vo);
                }
            }

            @Override
            public void update() {
                adapter.removeMedias(moved);
                // onMoved runs before onDone, both after the adapter change, even when no video
                // moved.
                onMoved.run();
                onDone.run();
                BaseUtils.popMyToast(activity, "已移动" + moved.size() + "个视频");
            }
        });
    }

    /** Deletes the videos (file, thumbnail, row) after a confirmation. */
    public void deleteItems(List<POMediaVO> items, Activity activity, Runnable onDone) {
        // The message counts every selected video, while the later toast counts only rows actually
        // deleted, so 3 selected may report 2 deleted.
        confirmDelete("确定删除所选的" + items.size() + "个视频吗?", items, onDone);
    }

    public void deleteWithConfirm(POMediaVO item, Activity activity, VideoListAdapter adapter, Runnable onDeleted) {
        confirmDelete("确定删除「" + item.title + "」吗?", Collections.singletonList(item), () -> {
            // A file that could not be deleted keeps its row, here and in the caller's list.
            if (new File(item.path).exists()) return;
            // Found by _id rather than a stored position; a result below 0 means the adapter no
            // longer holds it, and only onDeleted runs.
            int pos = adapter.findPosition(item._id);
            if (pos >= 0) adapter.removeMedia(pos);
            onDeleted.run();
        });
    }

    private void confirmDelete(String message, List<POMediaVO> items, Runnable then) {
        new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("删除视频")
                .setContentText(message)
                .setCancelText("取消")
                .setConfirmText("删除")
                .setConfirmClickListener(dialog -> {
                    // Closed before delete starts, so the dialog is gone while files are removed.
                    dialog.dismiss();
                    delete(items, then);
                })
                .show();
    }

    private void delete(List<POMediaVO> items, Runnable then) {
        BaseUtils.doAbTask(new AbTaskListener() {
            // Counts removed rows; set in get() and shown in update().
            int count = 0;

            @Override
            public void get() {
                PODbHelper<POMediaVO> db = new PODbHelper<>();
                for (POMediaVO vo : items) {
                    File file = new File(vo.path);
                    // A file that is already gone only needs its row removed.
                    if (MediaUtils.deleteMediaFile(file, vo.thumb_path, activity) || !file.exists()) {
                        db.delete2(vo);
                        count++;
                    }
                }
            }

            @Override
            public void update() {
                BaseUtils.popMyToast(activity, "已删除" + count + "个视频");
                then.run();
            }
        });
    }

    /** Renames the video; only the name is edited, the extension stays. An empty name is refused. */
    public void showActions(POMediaVO item, Activity activity, VideoListAdapter adapter) {
        File file = new File(item.path);
        // The extension is taken before the dialog opens, and the field is prefilled with the name
        // without it.
        String ext = FileUtils.getFileExtension(file);
        new InputDialog(activity, "重命名", "", FileUtils.getFileNameNoExtension(file), "确定", "取消",
                (dialog, name) -> {
                    if (name.trim().isEmpty()) {
                        BaseUtils.popMyToast(activity, "请输入文件名!");
                        return;
                    }
                    dialog.dismiss();
                    // Trimmed name plus the old extension, so " clip2 " with mp4 gives
                    // "clip2.mp4"; a file with no extension keeps the bare name.
                    String newName = name.trim() + (ext.isEmpty() ? "" : "." + ext);
                    // On failure the dialog is already dismissed, and the item, row and list stay
                    // unchanged.
                    if (!FileUtils.rename(file, newName)) {
                        BaseUtils.popMyToast(activity, "文件重命名失败!");
                        return;
                    }
                    // The title becomes the full new name with extension, and the path is rebuilt
                    // in the same folder.
                    item.title = newName;
                    item.path = file.getParent() + File.separator + newName;
                    new PODbHelper<POMediaVO>().update2(item);
                    int pos = adapter.findPosition(item._id);
                    // Only that row is rebound; a negative position skips the list, but the
                    // database row is still updated.
                    if (pos >= 0) adapter.notifyItemChanged(pos);
                    BaseUtils.popMyToast(activity, "文件重命名成功!");
                }).show();
    }

    /** Shows the file's properties. */
    public void openFile(File file) {
        BaseUtils.doAbTask(new AbTaskListener() {
            // Carries the text built in get() to the dialog in update().
            String info;

            @Override
            public void get() {
                info = MediaInfoHelper.getMediaInfo(file.getAbsolutePath());
            }

            @Override
            public void update() {
                new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("文件属性信息")
                        .setContentText(info)
                        .setConfirmText("关闭")
                        .show();
            }
        });
    }
}
