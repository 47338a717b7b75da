/*
 * Collects video files from external storage by walking directories with FileUtils and, when
 * extensions are given, by also querying the MediaStore video table. Each public entry point turns
 * a comma-separated path list, or the stored config, into absolute directories under the external
 * storage root. Keywords in that list pick which directory set to walk. Candidates pass either
 * HeaderFilter (leading bytes only) or ExtensionFilter (extension first, then leading bytes).
 * MediaStore hits are appended after the walk and deduplicated by absolute path. No field is
 * written after class load, and each failing directory or query is logged and skipped.
 */
package app.dratelor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.Utils;
import com.nil.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Has only static members, and each method builds a new list per call.
 */
public class LocalVideoFinder {

    private static final String TAG = "LocalVideoFinder";
    private static final String[] WECHAT_DIRS = {
            "/storage/emulated/0/tencent/MicroMsg/WeiXin/",
            "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/",
            "/storage/emulated/0/tencent/MobileQQ/shortvideo/",           // QQ short videos
            "/storage/emulated/0/Android/data/com.tencent.mobileqq/Tencent/MobileQQ/", // QQ Android data
    };
    /**
     * Subfolder names probed inside each child directory found by findQqVideoDirs; only the ones
     * that exist are added.
     */
    private static final String[] QQ_SUBDIRS = {"shortvideo", "photo", "video"};

    /**
     * Relative paths, some nested, probed inside each child directory found by
     * findWeChatVideoDirs; only existing ones are added.
     */
    private static final String[] VIDEO_SUBDIRS = {
            "video", "finder/video", "finder/video1", "finder/video2"
    };

    private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "3g2", "avi", "flv", "f4v", "mkv", "mov", "wmv",
            "asf", "webm", "ts", "mpg", "mpeg", "m4v", "rm", "rmvb"};

    /**
     * Splits pathFlag on commas and prefixes each part with the external storage root, so each
     * part should start with a slash. For example, root /storage/emulated/0 and "/x/,/y/" give
     * /storage/emulated/0/x/ and /storage/emulated/0/y/. Parts are not trimmed, so "/x/, /y/"
     * keeps the space in the second path. Input that StringUtils.noNullStr rejects gives an empty
     * list. An exception is logged, and the paths added before it are still returned.
     */
    private static List<String> resolveStoragePaths(String pathFlag) {
        List<String> destPaths = new ArrayList<>();
        try {
            if (StringUtils.noNullStr(pathFlag)) {
                String[] paths = pathFlag.split(",");

                for (String config : paths) {

                    String readPath = PathUtils.getExternalStoragePath() + config;
                    destPaths.add(readPath);
                }
            }
        } catch (Exception exception) {
            Log.e("LocalVideoFinder", "Exception", exception);
        }
        LogUtils.i("douyins:" + destPaths);
        return destPaths;
    }

    /**
     * Takes its paths from DouyinPathConfig for the app context and accepts files by header only.
     */
    public static List<File> findDouyinVideos() {
        return listQqVideoFiles(DouyinPathConfig.getInstance(Utils.getApp()).getDouyinPaths());
    }

    /**
     * Walks the resolved pathFlag directories recursively with a new HeaderFilter; both
     * findDouyinVideos overloads go through here.
     */
    private static List<File> listQqVideoFiles(String pathflag) {
        List<File> listFiles = scanDouyinPaths(pathflag, new HeaderFilter());
        return listFiles;
    }

    /**
     * Unlike the no-argument overload, this catches any exception and then returns null instead of
     * a list, so callers must check for null.
     */
    public static List<File> findDouyinVideos(String pathFlag) {
        List<File> listFiles = null;
        try {
            listFiles = listQqVideoFiles(pathFlag);
        } catch (Exception exception) {
            Log.e("LocalVideoFinder", "Exception", exception);
        }
        return listFiles;
    }


    /**
     * 搜索 douyin 视频：FileUtils 扫描；指定扩展名时再合并 MediaStore 结果并去重。
     * pathFlag: douyin 根路径（一个或逗号分隔的多个），如："/Android/data/com.ss.android.ugc.aweme/"
     * extFlag:  扩展名（逗号分隔），为空时按视频头魔数检测
     */
    public static List<File> findDouYinVideo(String pathFlag, String extFlag) {
        List<File> videoFiles = new ArrayList<>();
        // Without an extension list the search is header-only and MediaStore is never queried. If
        // pathFlag is empty as well, the stored config paths are used and that list is returned
        // directly.
        if (StringUtils.isNullStr(extFlag)) {
            if (StringUtils.isNullStr(pathFlag)) {
                return findDouyinVideos();
            } else {
                videoFiles.addAll(scanFileApiDirs(pathFlag, new HeaderFilter()));
            }
        } else {
            // isWeChatPath is tested first, so a pathFlag matching both keyword groups only walks
            // the findWeChatVideoDirs set. In both keyword branches the discovered directories are
            // walked instead of the given path text.
            ExtensionFilter extensionFilter = new ExtensionFilter(extFlag);
            if (isWeChatPath(pathFlag)) {
                videoFiles.addAll(scanWeChatFiles(extensionFilter));
            } else if (isQqPath(pathFlag)) {
                videoFiles.addAll(scanQqFiles(extensionFilter));
            } else {
                // 用户手动指定路径，直接扫
                videoFiles.addAll(scanFileApiDirs(pathFlag, extensionFilter));
            }

            // MediaStore 补充搜索：按路径前缀查询后合并去重
            String[] mediaRoots = buildSearchRoots(pathFlag);
            // buildSearchRoots gives an empty array only for a null pathFlag, which skips the
            // query. A non-null pathFlag always yields at least one root.
            if (mediaRoots != null && mediaRoots.length > 0) {
                // MediaStore rows are not run through extensionFilter, so any indexed video under
                // the roots is added; only files whose absolute path is already in the list are
                // dropped.
                mergeUniqueFiles(videoFiles, queryMediaStoreVideos(mediaRoots));
            }
        }

        LogUtils.iTag(TAG, "findDouYinVideo total: " + videoFiles.size());
        return videoFiles;
    }

    /**
     * Each directory is scanned recursively (third argument true) inside its own try, so one
     * failing path does not stop the others. Results are joined in path order with no
     * deduplication.
     */
    private static List<File> scanDouyinPaths(String pathFlag, FileFilter fileFilter) {
        List<File> listFiles = new ArrayList<>();
        List<String> destPaths = resolveStoragePaths(pathFlag);
        if (destPaths != null && destPaths.size() > 0) {
            for (String path : destPaths) {
                try {
                    List<File> files = FileUtils.listFilesInDirWithFilter(path, fileFilter, true);
                    if (files != null && files.size() > 0) {
                        listFiles.addAll(files);
                    }
                } catch (Exception e) {
                    LogUtils.wTag(TAG, "File scan failed: " + path, e);
                }
            }
        }
        LogUtils.i("douyins.ary:" + listFiles.size());
        return listFiles;
    }

    /**
     * Returns an empty list below API 21. Builds one LIKE clause per root, joined with OR, each
     * bound to root + "%" so it matches any indexed path starting with that root. For roots A and
     * B the selection is "_data LIKE ? OR _data LIKE ?" with arguments "A%" and "B%". Overlapping
     * roots cannot duplicate a row, because all clauses sit in one query.
     */
    private static List<File> queryMediaStoreVideos(String[] pathRoots) {
        List<File> results = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21) {
            return results;
        }
        try {
            ContentResolver contentResolver = Utils.getApp().getContentResolver();
            // From API 29 the collection URI is built for VOLUME_EXTERNAL; older versions use
            // EXTERNAL_CONTENT_URI.
            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            String[] projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE
            };

            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();
            for (int i = 0; i < pathRoots.length; i++) {
                if (i > 0) selection.append(" OR ");
                selection.append(MediaStore.Video.Media.DATA).append(" LIKE ?");
                selectionArgs.add(pathRoots[i] + "%");
            }

            // Rows come newest-modified first, and the returned list keeps that order.
            String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

            Cursor cursor = contentResolver.query(collection, projection,
                    selection.toString(), selectionArgs.toArray(new String[0]), sortOrder);
            if (cursor != null) {
                try {
                    int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    while (cursor.moveToNext()) {
                        String filePath = cursor.getString(dataCol);
                        // Only non-empty paths that exist right now as regular files are kept, so
                        // index rows whose file is gone are skipped.
                        if (!TextUtils.isEmpty(filePath)) {
                            File f = new File(filePath);
                            if (f.exists() && f.isFile()) {
                                results.add(f);
                            }
                        }
                    }
                } finally {
                    // The finally block closes the cursor even when reading a row throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // After a failure the rows collected so far are still returned.
            LogUtils.wTag(TAG, "MediaStore query failed", e);
        }
        LogUtils.iTag(TAG, "MediaStore found: " + results.size() + " videos");
        return results;
    }

    /**
     * Appends each file from newFiles whose absolute path is not yet present, keeping target's
     * existing order. The set grows while looping, so repeats inside newFiles are added only once.
     * For example, target [/a, /b] with newFiles [/b, /c, /c] becomes [/a, /b, /c].
     */
    private static void mergeUniqueFiles(List<File> target, List<File> newFiles) {
        if (newFiles == null || newFiles.isEmpty()) return;
        Set<String> existing = new HashSet<>();
        for (File f : target) existing.add(f.getAbsolutePath());
        for (File f : newFiles) {
            if (!existing.contains(f.getAbsolutePath())) {
                target.add(f);
                existing.add(f.getAbsolutePath());
            }
        }
    }

    /**
     * Starts with two fixed paths, added whether or not they exist. It then lists the children of
     * the MicroMsg base folder, skipping non-directories and the names weixin and wxamn (compared
     * in lower case). For each remaining child it adds every VIDEO_SUBDIRS entry that exists
     * there. For example, a child abc holding video and finder/video adds two paths.
     */
    private static List<String> findWeChatVideoDirs() {
        List<String> dirs = new ArrayList<>();
        String base = PathUtils.getExternalStoragePath();

        dirs.add(base + "/tencent/MicroMsg/WeiXin/");

        File msgBase = new File(base + "/tencent/MicroMsg/");
        if (msgBase.exists() && msgBase.isDirectory()) {
            File[] md5Dirs = msgBase.listFiles();
            if (md5Dirs != null) {
                for (File md5Dir : md5Dirs) {
                    if (!md5Dir.isDirectory()) continue;
                    String name = md5Dir.getName().toLowerCase();
                    if (name.equals("weixin") || name.equals("wxamn")) continue;
                    for (String sub : VIDEO_SUBDIRS) {
                        File check = new File(md5Dir, sub);
                        if (check.exists() && check.isDirectory()) {
                            dirs.add(check.getAbsolutePath());
                        }
                    }
                }
            }
        }

        dirs.add(base + "/Android/data/com.tencent.mm/MicroMsg/");
        LogUtils.iTag(TAG, "WeChat video dirs: " + dirs.size());
        return dirs;
    }


    /**
     * Same pattern as findWeChatVideoDirs over the MobileQQ base folder. It skips children named
     * shortvideo, qqfile_recv, thumb or clipboard (in lower case), because the shortvideo folder
     * is already added as a fixed path.
     */
    private static List<String> findQqVideoDirs() {
        List<String> dirs = new ArrayList<>();
        String base = PathUtils.getExternalStoragePath();

        dirs.add(base + "/tencent/MobileQQ/shortvideo/");

        File qqBase = new File(base + "/tencent/MobileQQ/");
        if (qqBase.exists() && qqBase.isDirectory()) {
            File[] uinDirs = qqBase.listFiles();
            if (uinDirs != null) {
                for (File uinDir : uinDirs) {
                    if (!uinDir.isDirectory()) continue;
                    String name = uinDir.getName().toLowerCase();
                    if (name.equals("shortvideo") || name.equals("qqfile_recv") || name.equals("thumb") || name.equals("clipboard"))
                        continue;
                    for (String sub : QQ_SUBDIRS) {
                        File check = new File(uinDir, sub);
                        if (check.exists() && check.isDirectory()) {
                            dirs.add(check.getAbsolutePath());
                        }
                    }
                }
            }
        }

        dirs.add(base + "/Android/data/com.tencent.mobileqq/Tencent/MobileQQ/");
        LogUtils.iTag(TAG, "QQ video dirs: " + dirs.size());
        return dirs;
    }

    /**
     * Case-insensitive substring test; null gives false.
     */
    private static boolean isWeChatPath(String pathFlag) {
        if (pathFlag == null) return false;
        String lower = pathFlag.toLowerCase();
        return lower.contains("micromsg") || lower.contains("tencent.mm");
    }

    /**
     * Case-insensitive substring test; null gives false.
     */
    private static boolean isQqPath(String pathFlag) {
        if (pathFlag == null) return false;
        String lower = pathFlag.toLowerCase();
        return lower.contains("mobileqq") || lower.contains("tencent.mobileqq");
    }

    /**
     * Walks each discovered directory recursively with the caller's filter, each in its own try,
     * and joins the results without deduplication.
     */
    private static List<File> scanWeChatFiles(FileFilter fileFilter) {
        List<File> files = new ArrayList<>();
        List<String> wechatDirs = findWeChatVideoDirs();
        for (String dirPath : wechatDirs) {
            try {
                List<File> found = FileUtils.listFilesInDirWithFilter(dirPath, fileFilter, true);
                if (found != null && found.size() > 0) {
                    files.addAll(found);
                }
            } catch (Exception e) {
                LogUtils.wTag(TAG, "WeChat scan failed: " + dirPath, e);
            }
        }
        LogUtils.iTag(TAG, "WeChat File API found: " + files.size());
        return files;
    }

    /**
     * Walks each discovered directory recursively with the caller's filter, each in its own try,
     * and joins the results without deduplication.
     */
    private static List<File> scanQqFiles(FileFilter fileFilter) {
        List<File> files = new ArrayList<>();
        List<String> qqDirs = findQqVideoDirs();
        for (String dirPath : qqDirs) {
            try {
                List<File> found = FileUtils.listFilesInDirWithFilter(dirPath, fileFilter, true);
                if (found != null && found.size() > 0) {
                    files.addAll(found);
                }
            } catch (Exception e) {
                LogUtils.wTag(TAG, "QQ scan failed: " + dirPath, e);
            }
        }
        LogUtils.iTag(TAG, "QQ File API found: " + files.size());
        return files;
    }


    /**
     * Checks four keyword groups independently, so a pathFlag matching several groups collects all
     * of their roots. Only when none match are the comma parts prefixed with the storage root, as
     * in resolveStoragePaths. Some groups add both a folder and its parent, which the OR query
     * treats as one match per row.
     */
    private static String[] buildSearchRoots(String pathFlag) {
        if (pathFlag == null) return new String[0];
        String lower = pathFlag.toLowerCase();
        String base = PathUtils.getExternalStoragePath();
        List<String> roots = new ArrayList<>();

        if (lower.contains("micromsg") || lower.contains("tencent.mm")) {
            roots.add(base + "/tencent/MicroMsg/WeiXin/");
            roots.add(base + "/tencent/MicroMsg/");
        }
        if (lower.contains("mobileqq") || lower.contains("tencent.mobileqq")) {
            roots.add(base + "/tencent/MobileQQ/shortvideo/");
            roots.add(base + "/tencent/MobileQQ/");
        }
        if (lower.contains("taobao")) {
            roots.add(base + "/Android/data/com.taobao.taobao/");
        }
        if (lower.contains("aweme") || lower.contains("ugc")) {
            roots.add(base + "/Android/data/com.ss.android.ugc.aweme/");
        }
        if (roots.isEmpty()) {
            for (String p : pathFlag.split(",")) {
                roots.add(base + p);
            }
        }
        return roots.toArray(new String[0]);
    }

    /**
     * Same walk as scanDouyinPaths, but with the caller's filter and different log text.
     */
    private static List<File> scanFileApiDirs(String pathFlag, FileFilter fileFilter) {
        List<File> listFiles = new ArrayList<>();
        List<String> destPaths = resolveStoragePaths(pathFlag);
        if (destPaths != null && destPaths.size() > 0) {
            for (String path : destPaths) {
                try {
                    List<File> files = FileUtils.listFilesInDirWithFilter(path, fileFilter, true);
                    if (files != null && files.size() > 0) {
                        listFiles.addAll(files);
                    }
                } catch (Exception e) {
                    LogUtils.wTag(TAG, "File API scan failed: " + path, e);
                }
            }
        }
        LogUtils.iTag(TAG, "File API found: " + listFiles.size() + " files");
        return listFiles;
    }

    /**
     * Reads at most the first 4096 bytes and returns true when any listed container signature
     * matches. After the ftyp search, each check reads fixed offsets from the start of the file.
     * The MPEG-TS check needs the same byte at offsets 0, 188 and 376, at least 377 bytes read,
     * and a file over 1024 bytes. Files under 12 bytes, reads under 4 bytes and any exception give
     * false.
     */
    private static boolean isVideoFile(File file) {
        if (file == null || !file.isFile() || file.length() < 12) return false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[(int) Math.min(file.length(), 4096)];
            int bytesRead = fis.read(buffer);
            if (bytesRead < 4) return false;

            // MP4 / MOV: look for "ftyp" box
            for (int i = 0; i <= bytesRead - 8; i++) {
                // Every start offset i up to bytesRead - 8 is tried against bytes i+4..i+7, so the
                // tag can match anywhere in the bytes read. Stopping at bytesRead - 8 keeps index
                // i+7 inside the buffer.
                if (buffer[i + 4] == 'f' && buffer[i + 5] == 't' &&
                        buffer[i + 6] == 'y' && buffer[i + 7] == 'p') {
                    return true;
                }
            }
            // FLV
            if (buffer[0] == 'F' && buffer[1] == 'L' && buffer[2] == 'V')
                return true;
            // AVI (RIFF)
            if (bytesRead >= 12 && buffer[0] == 'R' && buffer[1] == 'I' &&
                    buffer[2] == 'F' && buffer[3] == 'F' &&
                    buffer[8] == 'A' && buffer[9] == 'V' &&
                    buffer[10] == 'I' && buffer[11] == ' ')
                return true;
            // WebM / MKV (EBML)
            if (buffer[0] == 0x1A && buffer[1] == 0x45 &&
                    buffer[2] == (byte) 0xDF && buffer[3] == (byte) 0xA3)
                return true;
            // ASF / WMV
            if (buffer[0] == 0x30 && buffer[1] == 0x26 &&
                    buffer[2] == (byte) 0xB2 && buffer[3] == 0x75)
                return true;
            // MPEG-TS (0x47 sync byte)
            if (buffer[0] == 0x47 && file.length() > 1024 && bytesRead > 376 &&
                    buffer[188] == 0x47 && buffer[376] == 0x47)
                return true;

        } catch (Exception e) {
        } finally {
            // Runs on every exit, including the early returns inside try; an error on close is
            // ignored.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached when no signature matched or reading threw.
        return false;
    }


    /**
     * Accepts only regular files larger than 50 * 1024 = 51200 bytes whose header passes
     * isVideoFile. Smaller files are rejected without being opened.
     */
    public static class HeaderFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (pathname != null && pathname.isFile()) {
                boolean isVideo = false;
                if (pathname.length() > 50 * 1024) {
                    isVideo = isVideoFile(pathname);
                }
                return isVideo;
            }
            return false;
        }
    }

    /**
     * A file whose extension equals one of the comma-separated entries, ignoring case, is accepted
     * at any size. Any other file must be at least 51200 bytes and pass isVideoFile. For example,
     * with "mp4,mov", a 1 KB clip.MOV is accepted, a 100 KB clip.dat only if its header matches,
     * and a 10 KB clip.dat never.
     */
    public static class ExtensionFilter implements FileFilter {

        /**
         * Defaults to "mp4". Entries are split on commas without trimming, so " mov" with a
         * leading space never matches.
         */
        String extensions = "mp4";

        public ExtensionFilter() {
        }

        /**
         * Keeps the default when StringUtils.noNullStr rejects the argument.
         */
        public ExtensionFilter(String newExtensions) {
            if (StringUtils.noNullStr(newExtensions)) {
                extensions = newExtensions;
            }
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname != null && pathname.isFile()) {
                boolean isGiveExt = false;
                isGiveExt = FileUtils.getFileExtension(pathname) != null && !FileUtils.getFileExtension(pathname).isEmpty();
                if (isGiveExt) {
                    String[] groupexts = extensions.split(",");
                    for (String ext : groupexts) {
                        if (FileUtils.getFileExtension(pathname).equalsIgnoreCase(ext)) {
                            return true;
                        }
                    }
                }

                boolean isVideo = false;
                if (pathname.length() < 50 * 1024) {
                    return false;
                } else {
                    isVideo = isVideoFile(pathname);
                }
                return isVideo;
            }
            return false;
        }
    }

}
