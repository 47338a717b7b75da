// Stand-in for the maker's SDK uri helper (com.nil.sdk.nb.utils.NbUriUtils): the app's FileProvider on Android 7+.
package com.nil.sdk.nb.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.blankj.utilcode.util.Utils;

import java.io.File;

public class NbUriUtils {
    /** With compat on Android 7+, a content uri of the app's FileProvider; else a file uri. */
    public static Uri fromFile(File file, boolean compat) {
        if (compat && Build.VERSION.SDK_INT >= 24) {
            Context app = Utils.getApp();
            return FileProvider.getUriForFile(app, app.getPackageName() + ".appfileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
