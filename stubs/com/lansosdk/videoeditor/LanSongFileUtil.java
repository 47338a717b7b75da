// Stand-in for the LanSong SDK's file helper: the "box" folder where every job writes its output
// (the app lists it as its works), plus exists, delete and copy.
package com.lansosdk.videoeditor;

import android.content.Context;
import android.os.Environment;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class LanSongFileUtil {
    private static final AtomicInteger counter = new AtomicInteger();
    private static String fileDir;

    /** The box folder, made on first use: the app's external Movies folder (internal files as a fallback). */
    public static synchronized String getCreateFileDir() {
        if (fileDir == null) {
            Context context = Utils.getApp();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            fileDir = (dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES)).getAbsolutePath();
        }
        new File(fileDir).mkdirs();
        return fileDir;
    }

    /** A new, not yet existing path in the box folder with the given extension. */
    public static String createFileInBox(String extension) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;
        do {
            file = new File(getCreateFileDir(), stamp + "_" + counter.incrementAndGet() + "." + extension);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public static String createMp4FileInBox() {
        return createFileInBox("mp4");
    }

    public static String createGIFFileInBox() {
        return createFileInBox("gif");
    }

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteFile(String path) {
        if (path != null) new File(path).delete();
    }

    public static void copyFile(String from, String to) throws IOException {
        Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
