/*
 * Finds thumbnails for a list of local videos, saves them as JPEG files named by the MD5 of each
 * video path, and writes the saved path back to each item's database row. ensureThumbnails lists
 * the cache directory once and maps paths to MediaStore IDs with one query. For each item without
 * a usable thumbnail it either reuses a cached file or calls acquireThumbnail. acquireThumbnail
 * tries loadThumbnail on Android 10+, the Thumbnails table below 10, then ThumbnailUtils, then a
 * MediaMetadataRetriever frame. A produced bitmap goes through writeThumbnailFile and then
 * updateThumbPath. Failures are logged and leave the item unchanged.
 */
package app.dratelor;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.android.video.local.MyVideoApp;
import com.android.video.local.PODbHelper;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 缩略图获取工具。
 *
 * 为每个视频文件获取缩略图，全部方式失败时不显示。
 *
 * 获取管道（按优先级）：
 *   1. MD5 本地文件匹配（已缓存过）
 *   2. ContentResolver.loadThumbnail()（Android 10+ 首选）
 *   3. Thumbnails 表查询（Android 10 以下）
 *   4. ThumbnailUtils.createVideoThumbnail()
 *   5. MediaMetadataRetriever.getFrameAtTime() —— 当第 4 步失败时兜底
 *   6. 失败 → 不显示
 */
public class ThumbnailHelper {

    private static final String TAG = "ThumbnailHelper";

    /**
     * Target size used only for frames from MediaMetadataRetriever; the other strategies produce
     * their own sizes.
     */
    private static final int THUMB_WIDTH = 200;
    private static final int THUMB_HEIGHT = 112;

    // ==================== 公开 API ====================

    /**
     * 批量为视频列表获取缩略图。
     *
     * 流程：
     * 1. 读取已有本地缩略图 MD5 缓存
     * 2. 批量查询 MediaStore 建立 path→_ID 映射
     * 3. 逐个为缺少缩略图的视频生成缩略图
     *
     * @param context 上下文
     * @param videos 视频列表
     * @return 成功写入本地缩略图的数量
     */
    public static int ensureThumbnails(Context context, List<POMediaVO> videos) {
        // Returns 0 with no logging, MediaStore query or database work.
        if (context == null || videos == null || videos.isEmpty()) {
            return 0;
        }

        int total = videos.size();
        long startTime = System.currentTimeMillis();

        // 1. 预加载已有 MD5 缓存
        Set<String> existingMd5s = new HashSet<>();
        // File names in this directory are the MD5 names written by writeThumbnailFile, so listing
        // it once gives the cache lookup set.
        File thumbDir = new File(MyVideoApp.thumbsDir);
        if (thumbDir.exists() && thumbDir.isDirectory()) {
            // list() may return null on an I/O error; the set then stays empty and every item goes
            // through acquisition.
            String[] existing = thumbDir.list();
            if (existing != null) {
                for (String name : existing) {
                    existingMd5s.add(name);
                }
            }
        }

        // 2. 批量查询 MediaStore，建立路径→_ID 映射
        Map<String, Long> videoIdMap = batchQueryMediaStoreIds(context, videos);
        Log.i(TAG, "ensureThumbnails: batch queried " + videoIdMap.size()
                + " MediaStore IDs");

        int filled = 0;

        // 3. 逐个匹配
        for (int i = 0; i < total; i++) {
            POMediaVO vo = videos.get(i);

            // 已有本地缩略图且文件存在，跳过
            if (vo.thumb_path != null && new File(vo.thumb_path).exists()) {
                continue;
            }

            // MD5 本地缓存命中
            String md5Name = SmService.md5Hex(vo.path);
            // A cache hit sets the path and updates the row without decoding or producing a
            // bitmap, and it still counts as filled.
            if (md5Name != null && existingMd5s.contains(md5Name)) {
                vo.thumb_path = new File(thumbDir, md5Name).getAbsolutePath();
                updateThumbPath(vo);
                filled++;
                continue;
            }

            // 4. 尝试获取缩略图
            Long videoId = videoIdMap.get(vo.path);
            Bitmap bmp = acquireThumbnail(context, vo.path, videoId);
            if (bmp != null) {
                String savedPath = writeThumbnailFile(vo.path, bmp);
                if (savedPath != null) {
                    vo.thumb_path = savedPath;
                    updateThumbPath(vo);
                    filled++;
                    // 同时更新内存缓存集合（用于同批次复用）
                    String saved = SmService.md5Hex(vo.path);
                    if (saved != null) existingMd5s.add(saved);
                }
            }
            // 5. 取不到缩略图 —— 不显示，不写入数据库

            if ((i + 1) % 50 == 0) {
                Log.i(TAG, "ensureThumbnails progress: " + (i + 1) + "/" + total
                        + ", filled=" + filled);
            }
        }

        long elapsed = System.currentTimeMillis() - startTime;
        Log.i(TAG, "ensureThumbnails done: " + filled + "/" + total
                + " filled in " + elapsed + "ms");

        return filled;
    }

    // ==================== 核心获取方法 ====================

    /**
     * 为单个视频获取缩略图。
     *
     * @param context 上下文
     * @param videoPath 视频文件绝对路径
     * @param mediaStoreId MediaStore._ID（null 或非正数表示不可用）
     * @return 缩略图 Bitmap，或 null 表示不应展示
     */
    private static Bitmap acquireThumbnail(Context context,
                                            String videoPath,
                                            Long mediaStoreId) {
        // 来源校验：视频文件必须存在
        if (videoPath == null || !new File(videoPath).exists()) {
            return null;
        }

        // ========== 策略 A：ContentResolver.loadThumbnail() ==========
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && mediaStoreId != null && mediaStoreId > 0) {
            try {
                Uri videoUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.getContentUri("external"),
                        mediaStoreId);
                // 83x60 dp converted to pixels; at density 2.0 the request is 166x120.
                int targetWidth = dpToPx(context, 83);
                int targetHeight = dpToPx(context, 60);
                Bitmap bmp = context.getContentResolver().loadThumbnail(
                        videoUri, new Size(targetWidth, targetHeight), null);
                if (bmp != null) {
                    Log.d(TAG, "acquireThumbnail via loadThumbnail: " + videoPath);
                    return bmp;
                }
            } catch (Exception e) {
                Log.w(TAG, "loadThumbnail failed for " + videoPath
                        + ": " + e.getMessage());
            }
        }

        // ========== 策略 B：Thumbnails 表（Android 10 以下） ==========
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && mediaStoreId != null && mediaStoreId > 0) {
            Bitmap bmp = queryThumbnailsTable(context, mediaStoreId);
            if (bmp != null) {
                Log.d(TAG, "acquireThumbnail via Thumbnails table: " + videoPath);
                return bmp;
            }
        }

        // ========== 策略 C：ThumbnailUtils ==========
        try {
            // MINI_KIND asks for the smaller thumbnail kind produced from the file itself;
            // exceptions are caught so strategy D still runs.
            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (bmp != null) {
                Log.d(TAG, "acquireThumbnail via ThumbnailUtils: " + videoPath);
                return bmp;
            }
        } catch (Exception e) {
            Log.w(TAG, "ThumbnailUtils failed for " + videoPath
                    + ": " + e.getMessage());
        }

        // ========== 策略 D：MediaMetadataRetriever.getFrameAtTime（兜底） ==========
        Bitmap bmp = retrieveFrameWithMetadata(videoPath);
        if (bmp != null) {
            Log.d(TAG, "acquireThumbnail via MediaMetadataRetriever: " + videoPath);
            return bmp;
        }

        // 所有策略均失败
        Log.w(TAG, "acquireThumbnail ALL FAILED: " + videoPath);
        return null;
    }

    /**
     * 使用 MediaMetadataRetriever 提取视频帧。
     */
    private static Bitmap retrieveFrameWithMetadata(String videoPath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of the video.
            Bitmap frame = retriever.getFrameAtTime(0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame != null) {
                // Center-crops and scales to 200x112; OPTIONS_RECYCLE_INPUT recycles the full-size
                // frame once the scaled copy exists.
                frame = ThumbnailUtils.extractThumbnail(frame, THUMB_WIDTH,
                        THUMB_HEIGHT, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                return frame;
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "MediaMetadataRetriever failed for " + videoPath
                    + ": " + e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the returns inside try and the exception path.
            if (retriever != null) MediaRetrieverUtil.release(retriever);
        }
    }

    /**
     * 从 MediaStore.Video.Thumbnails 表查询缩略图（Android < 10）。
     */
    private static Bitmap queryThumbnailsTable(Context context, long videoId) {
        Cursor cursor = null;
        try {
            Uri thumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Video.Thumbnails.DATA};
            // The ID is passed as a bound argument rather than concatenated into the selection.
            String selection = MediaStore.Video.Thumbnails.VIDEO_ID + " = ?";
            String[] selectionArgs = {String.valueOf(videoId)};

            cursor = context.getContentResolver().query(
                    thumbUri, projection, selection, selectionArgs, null);

            // Only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                String thumbPath = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                // The row can point to a file that is gone; that case returns null, as a failed
                // decode does.
                if (thumbPath != null && new File(thumbPath).exists()) {
                    return BitmapFactory.decodeFile(thumbPath);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "queryThumbnailsTable failed for mediaId=" + videoId
                    + ": " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * 将缩略图写入本地缓存目录（MD5 文件名）。
     * 如果文件已存在则返回路径，不重复写入。
     *
     * @return 本地文件绝对路径，或 null
     */
    private static String writeThumbnailFile(String videoPath, Bitmap bmp) {
        try {
            // Uses the same name ensureThumbnails checks, so files written here are found as cache
            // hits in later runs.
            String md5Name = SmService.md5Hex(videoPath);
            if (md5Name == null) return null;

            File thumbFile = new File(MyVideoApp.thumbsDir, md5Name);
            // An existing file is returned as is; a new bitmap never overwrites it.
            if (thumbFile.exists()) {
                return thumbFile.getAbsolutePath();
            }

            File parent = thumbFile.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked; a failure shows up as an exception from
                // FileOutputStream, caught below.
                parent.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(thumbFile);
            boolean ok = false;
            try {
                // JPEG at quality 85; compress returns false on failure, which leaves ok false.
                boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();
                ok = written;
            } finally {
                // ok stays false if compress failed or flush/close threw; the stream is closed
                // again and the partial file deleted, so no broken file stays under the MD5 name.
                if (!ok) {
                    try { fos.close(); } catch (Exception ignored) { }
                    thumbFile.delete();
                }
            }
            if (!ok) return null;

            return thumbFile.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "saveThumbnailToLocal failed: " + e.getMessage());
            return null;
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 保存缩略图到本地（MD5 文件名）。
     *
     * @param videoPath 视频路径
     * @param bmp 缩略图 Bitmap
     * @return 本地文件绝对路径，或 null
     */
    public static String saveThumbnail(String videoPath, Bitmap bmp) {
        // Public entry to the same write-once cache logic.
        return writeThumbnailFile(videoPath, bmp);
    }

    /**
     * 将 thumb_path 写回数据库。
     */
    public static void updateThumbPath(POMediaVO videoItem) {
        try {
            // Updates only the thumb_path column of the row with a matching _id. Errors are logged
            // and not rethrown, so the in-memory path can differ from the stored one.
            UpdateBuilder ub = PODbHelper.getInstance().getDao(POMediaVO.class)
                    .updateBuilder();
            ub.updateColumnValue("thumb_path", videoItem.thumb_path);
            ub.where().eq("_id", videoItem._id);
            ub.update();
        } catch (Exception e) {
            Log.w(TAG, "updateThumbPathToDb failed for _id=" + videoItem._id
                    + ": " + e.getMessage());
        }
    }

    /**
     * Maps each video path in the list to its MediaStore _ID; paths not present in MediaStore get
     * no entry. Returns an empty map on empty input or failure.
     */
    private static Map<String, Long> batchQueryMediaStoreIds(Context context,
                                                               List<POMediaVO> videos) {
        Map<String, Long> result = new HashMap<>();
        if (context == null || videos == null || videos.isEmpty()) return result;

        // 收集需要查询的路径集合
        Set<String> targetPaths = new HashSet<>();
        for (POMediaVO item : videos) {
            if (item.path != null) targetPaths.add(item.path);
        }
        // All items had null paths, so no query is made.
        if (targetPaths.isEmpty()) return result;

        // Android 10+ 使用 MediaStore.Video.Media.getContentUri(VOLUME_EXTERNAL)
        Uri collection;
        // API 29+ uses the external volume URI; older versions use the EXTERNAL_CONTENT_URI
        // constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri("external");
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA
        };

        // 不加 WHERE：全量查询后在 Java 侧按路径过滤
        Cursor cursor = null;
        try {
            // No selection: every video row is read and matched in Java by exact equality between
            // DATA and an item path, so the cost grows with the whole library.
            cursor = context.getContentResolver().query(
                    collection, projection, null, null, null);

            if (cursor != null) {
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

                while (cursor.moveToNext()) {
                    String data = cursor.getString(dataCol);
                    long id = cursor.getLong(idCol);
                    if (data != null && targetPaths.contains(data)) {
                        // If several rows share a DATA value, the last one read wins.
                        result.put(data, id);
                    }
                }
            }
        } catch (Exception e) {
            // A failure mid-scan still returns the entries collected before it.
            Log.w(TAG, "batchQueryMediaStoreIds failed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    private static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel; 83 dp at density 2.75 gives 228.25 + 0.5,
        // truncated to 228.
        return (int)(dp * context.getResources()
                .getDisplayMetrics().density + 0.5f);
    }
}
