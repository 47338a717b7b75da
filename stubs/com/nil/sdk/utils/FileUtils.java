// Stand-in for the maker's SDK file helpers (com.nil.sdk.utils.FileUtils).
package com.nil.sdk.utils;

import com.nil.sdk.nb.utils.NbFileUtils;

public class FileUtils {
    /** A size in bytes as text. */
    public static String getFileSize(long size) {
        return NbFileUtils.getFileSize(size);
    }
}
