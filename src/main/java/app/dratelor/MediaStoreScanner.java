/*
 * Reads video entries from the Android MediaStore and turns each row into a POMediaVO with path,
 * title, size, duration, modification time, dimensions, MIME type, parent folder, a pinyin key of
 * the title's first character and a thumbnail path. queryVideos returns all indexed videos,
 * optionally above a size threshold, and queryIncrementalVideos adds a lower bound on the
 * modification time. Both sort newest first, drop rows whose file no longer exists, skip rows that
 * fail to parse, and return an empty or partial list instead of throwing when the query fails. The
 * context comes from the app-wide Utils.getApp, so callers pass none in.
 */
package app.dratelor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 使用 MediaStore 查询设备上的所有视频文件
 * 
 * 可以获取到所有已被系统索引的视频文件
 */
public class MediaStoreScanner {
    
    /**
     * Tag used by every log call in this class.
     */
    private static final String LOG_TAG = "\u6c22\u6177\u7ec8\u6dec\u7558\u5a0d\u886a\u52c6\u6681";
    
    /**
     * 查询所有视频文件
     * 
     * @param min_file_size 最小文件大小（字节），0表示不限制
     * @return 视频列表
     */
    public static List<POMediaVO> queryVideos(long min_file_size) {
        // The list is returned even on failure, so callers always get a non-null list.
        List<POMediaVO> video_list = new ArrayList<>();
        
        Context context = com.blankj.utilcode.util.Utils.getApp();
        // Without an application context there is nothing to query, and the empty list is
        // returned.
        if (context == null) {
            return video_list;
        }
        
        ContentResolver resolver = context.getContentResolver();
        
        // 视频文件URI
        Uri video_uri;
        // From Android Q the external volume URI is built with getContentUri; earlier releases use
        // the fixed EXTERNAL_CONTENT_URI constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            video_uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        
        // 查询字段
        String[] projection = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.MIME_TYPE,
        };
        
        // 查询条件
        String selection = null;
        String[] selection_args = null;
        // A size of 0 or less means no filter: selection and selection_args stay null and videos
        // of every size are returned. The threshold goes in as a bound ? argument, so with 1048576
        // only rows whose SIZE is strictly greater come back.
        if (min_file_size > 0) {
            selection = MediaStore.Video.Media.SIZE + " > ?";
            selection_args = new String[]{String.valueOf(min_file_size)};
        }
        
        // 排序
        String sort_order = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
        
        Cursor cursor = null;
        try {
            // query can return null, in which case the list stays empty.
            cursor = resolver.query(video_uri, projection, selection, selection_args, sort_order);
            
            if (cursor != null) {
                // 预先获取列索引，避免循环中重复查找
                int title_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent.
                // The outer catch handles it before any row is read, so the result is then empty.
                int data_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int duration_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                int size_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                int date_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
                int width_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
                int height_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
                int mime_column = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                // 确保 _id 列存在
                cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                
                // Each row has its own try, so one bad row is logged as a warning and the loop
                // goes on to the next one.
                while (cursor.moveToNext()) {
                    try {
                        // DATA holds the file path; rows with no path, or whose file was deleted
                        // after indexing, are skipped.
                        String file_path = cursor.getString(data_column);
                        
                        // 检查文件是否存在
                        if (file_path == null || !new File(file_path).exists()) {
                            continue;
                        }
                        
                        POMediaVO video_vo = new POMediaVO();
                        video_vo.path = file_path;
                        video_vo.title = cursor.getString(title_column);
                        // A missing or empty title falls back to the file name, e.g.
                        // /sdcard/Movies/a.mp4 gives a.mp4.
                        if (video_vo.title == null || video_vo.title.isEmpty()) {
                            video_vo.title = new File(file_path).getName();
                        }
                        video_vo.file_size = cursor.getLong(size_column);
                        video_vo.duration = cursor.getInt(duration_column);
                        // DATE_MODIFIED is in seconds, so it is scaled to milliseconds, e.g. 1500
                        // becomes 1500000.
                        video_vo.last_modify_time = cursor.getLong(date_column) * 1000; // 转换为毫秒
                        video_vo.width = cursor.getInt(width_column);
                        video_vo.height = cursor.getInt(height_column);
                        video_vo.mime_type = cursor.getString(mime_column);
                        // getParent returns null for a path with no parent directory.
                        video_vo.parent_path = new File(file_path).getParent();
                        
                        // 生成标题首字的拼音
                        try {
                            // The key is the lowercased pinyin of only the first character; if the
                            // conversion throws, the key becomes an empty string and the row is
                            // still kept.
                            if (video_vo.title != null && video_vo.title.length() > 0) {
                                video_vo.title_key = PinyinUtils.getPinyin(video_vo.title.charAt(0) + "").toLowerCase();
                            }
                        } catch (Exception e) {
                            video_vo.title_key = "";
                        }
                        
                        // 生成缩略图路径
                        video_vo.thumb_path = SmService.getThumbPath(file_path);
                        
                        // Only rows that get this far are added, in the cursor's newest-first
                        // order.
                        video_list.add(video_vo);
                        
                    } catch (Exception e) {
                        LogUtils.wTag(LOG_TAG, "parse cursor row error", e);
                    }
                }
            }
        } catch (Exception e) {
            // A failure of the query or of cursor movement is logged as an error, and the rows
            // collected so far are returned.
            LogUtils.eTag(LOG_TAG, "MediaStore query failed", e);
        } finally {
            // The cursor is closed on every path, including when an exception left the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // The logged count leaves out skipped rows.
        LogUtils.iTag(LOG_TAG, "MediaStore scanned " + video_list.size() + " videos");
        return video_list;
    }
    
    /**
     * 增量查询：只返回指定时间戳（毫秒）之后新增/修改的视频
     *
     * @param min_file_size 最小文件大小（字节）
     * @param since_timestamp 起始时间戳（毫秒）
     * @return 新视频列表
     */
    public static List<POMediaVO> queryIncrementalVideos(long min_file_size, long since_timestamp) {
        // Same as queryVideos plus a time filter; the row mapping, the skipping and the error
        // handling match it step for step.
        List<POMediaVO> video_list = new ArrayList<>();
        Context context = com.blankj.utilcode.util.Utils.getApp();
        if (context == null) return video_list;
        ContentResolver resolver = context.getContentResolver();
        Uri video_uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            video_uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        String[] projection = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.MIME_TYPE,
        };
        // Both conditions are always applied, so unlike queryVideos a min_file_size of 0 still
        // leaves out rows with SIZE 0.
        String selection = MediaStore.Video.Media.DATE_MODIFIED + " > ? AND " + MediaStore.Video.Media.SIZE + " > ?";
        // since_timestamp is in milliseconds and DATE_MODIFIED in seconds, so it is divided by
        // 1000 with truncation; e.g. 1500999 becomes 1500, and the strict > then leaves out rows
        // stamped 1500 s. The size bound is passed as a string argument.
        String[] selection_args = {String.valueOf(since_timestamp / 1000), String.valueOf(min_file_size)};
        String sort_order = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
        Cursor cursor = null;
        try {
            cursor = resolver.query(video_uri, projection, selection, selection_args, sort_order);
            if (cursor != null) {
                int title_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                int data_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int dur_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                int size_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                int date_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
                int w_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
                int h_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
                int mime_col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                // 确保 _id 列存在
                cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                while (cursor.moveToNext()) {
                    try {
                        String file_path = cursor.getString(data_col);
                        // Rows whose file is missing on disk are dropped here as well.
                        if (file_path == null || !new File(file_path).exists()) continue;
                        POMediaVO video_vo = new POMediaVO();
                        video_vo.path = file_path;
                        video_vo.title = cursor.getString(title_col);
                        if (video_vo.title == null || video_vo.title.isEmpty()) video_vo.title = new File(file_path).getName();
                        video_vo.file_size = cursor.getLong(size_col);
                        video_vo.duration = cursor.getInt(dur_col);
                        // Seconds become milliseconds as in queryVideos, so results can be
                        // compared with since_timestamp.
                        video_vo.last_modify_time = cursor.getLong(date_col) * 1000;
                        video_vo.width = cursor.getInt(w_col);
                        video_vo.height = cursor.getInt(h_col);
                        video_vo.mime_type = cursor.getString(mime_col);
                        video_vo.parent_path = new File(file_path).getParent();
                        // The same first-character pinyin key is built, and it is reset to empty
                        // on failure.
                        try { if (video_vo.title != null && video_vo.title.length() > 0) video_vo.title_key = PinyinUtils.getPinyin(video_vo.title.charAt(0) + "").toLowerCase(); } catch (Exception e) { video_vo.title_key = ""; }
                        video_vo.thumb_path = SmService.getThumbPath(file_path);
                        video_list.add(video_vo);
                    } catch (Exception e) { LogUtils.wTag(LOG_TAG, "parse cursor row error", e); }
                }
            }
        } catch (Exception e) { LogUtils.eTag(LOG_TAG, "MediaStore incremental query failed", e); }
        finally { if (cursor != null) cursor.close(); }
        // The count covers only rows that passed every check.
        LogUtils.iTag(LOG_TAG, "MediaStore incremental scanned " + video_list.size() + " new videos");
        return video_list;
    }
}
