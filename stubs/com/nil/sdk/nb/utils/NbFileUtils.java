// Stand-in for the maker's SDK file helpers (com.nil.sdk.nb.utils.NbFileUtils).
package com.nil.sdk.nb.utils;

import android.content.Intent;

import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.DateUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class NbFileUtils {

    /** A size in bytes as text, e.g. 1536 -> "1.50KB". */
    public static String getFileSize(long size) {
        if (size < 1024) return size + "B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = size;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", v, units[i]);
    }

    /** Name, size, time and place of a file, one a line. */
    public static String getFileAttribute(String path) {
        File f = new File(path);
        return "文件名：" + f.getName()
                + "\n大小：" + getFileSize(f.length())
                + "\n修改时间：" + DateUtils.getStringByFormat(new Date(f.lastModified()), "yyyy-MM-dd HH:mm:ss")
                + "\n路径：" + f.getAbsolutePath();
    }

    public static void shareFile(File file, String mimeType) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType(mimeType);
        it.putExtra(Intent.EXTRA_STREAM, NbUriUtils.fromFile(file, true));
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        BaseUtils.startActivity(Intent.createChooser(it, "分享"));
    }

    public static void openFile(File file, String mimeType) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(NbUriUtils.fromFile(file, true), mimeType);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        BaseUtils.startActivity(it);
    }
}
