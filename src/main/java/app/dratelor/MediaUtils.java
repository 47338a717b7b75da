package app.dratelor;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.android.video.local.POMediaVO;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaUtils {
    private static final String TAG = "MediaUtils";

    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "3g2", "avi", "flv", "f4v",
            "mkv", "mov", "wmv", "asf", "webm", "ts", "mpg", "mpeg", "m4v", "rm", "rmvb");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "m4a", "aac");

    // ==================== 文件类型 ====================

    /** Judged by the extension, so a path of a missing file is judged too; null gives false. */
    public static boolean isVideoFile(String path) {
        return path != null && VIDEO_EXTENSIONS.contains(getExtension(path));
    }

    public static boolean isVideoFile(File file) {
        return file != null && isVideoFile(file.getName());
    }

    public static boolean isAudioFile(File file) {
        return file != null && AUDIO_EXTENSIONS.contains(getExtension(file.getName()));
    }

    public static String getMimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path));
    }

    public static boolean isNetworkUrl(String path) {
        return URLUtil.isNetworkUrl(path);
    }

    private static String getExtension(String path) {
        return FileUtils.getFileExtension(path).toLowerCase(Locale.ROOT);
    }

    // ==================== 名称 ====================

    /** The name shown for a file: its name without the extension. */
    public static String getFileName(String path) {
        return FileUtils.getFileNameNoExtension(path);
    }

    // ==================== 时长 ====================

    /** Duration in ms read by MediaMetadataRetriever; 0 when it cannot be read. */
    public static int getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            MediaRetrieverUtil.release(retriever);
        }
    }

    /** Fills duration (ms), width and height from the file's metadata; what cannot be read stays. */
    public static void updateMetadata(POMediaVO vo) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(vo.path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (duration != null) vo.duration = Integer.parseInt(duration);
            if (width != null) vo.width = Integer.parseInt(width);
            if (height != null) vo.height = Integer.parseInt(height);
        } catch (Exception e) {
            Log.w(TAG, "metadata not read: " + vo.path, e);
        } finally {
            MediaRetrieverUtil.release(retriever);
        }
    }

    // ==================== 格式化 ====================

    /** @param durationMs 毫秒, shown as "HH:mm:ss" */
    public static String formatDuration(long durationMs) {
        return DurationFormatter.formatDuration(durationMs * 1000);
    }

    /** For example 1572864 gives "1.50MB". */
    public static String formatSize(long bytes) {
        return ConvertUtils.byte2FitMemorySize(bytes, 2);
    }

    // ==================== 删除 ====================

    /**
     * Deletes the file, its thumbnail when thumbPath is not null, and its MediaStore row. Returns
     * whether the file itself was deleted.
     */
    public static boolean deleteMediaFile(File file, String thumbPath, Context context) {
        boolean deleted = file.delete();
        if (thumbPath != null) {
            new File(thumbPath).delete();
        }
        removeFromMediaStore(file, context);
        return deleted;
    }

    // ==================== 媒体库 ====================

    public static void removeFromMediaStore(File file, Context context) {
        if (context == null) return;
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
            Log.w(TAG, "MediaStore delete failed: " + file, e);
        }
    }

    /** Has the media scanner look at the path again, so MediaStore and the gallery follow it. */
    public static void addToGallery(Context context, String path) {
        if (context == null || path == null) return;
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    // ==================== 其他 ====================

    /** The label of the saved sort option, e.g. for the list's count line. */
    public static String getSortLabel() {
        return VideoConfig.getSortOption().label;
    }

    public static boolean createDirectory(String path) {
        return FileUtils.createOrExistsDir(path);
    }
}
