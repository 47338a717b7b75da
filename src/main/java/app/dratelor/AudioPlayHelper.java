/*
 * Hands a file to another app through a content Uri, with a chooser and read permission, and shows
 * a toast if that fails.
 */
package app.dratelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;

import java.io.File;

/**
 * Opens a media file in another app (a third-party player) through the app's FileProvider.
 */
public class AudioPlayHelper {

    public static void openInExternalPlayer(Context context, File file) {
        try {
            // The authority must match the FileProvider declared for this package; a file outside
            // its configured paths throws here and ends in the toast.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".appfileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, MediaUtils.isAudioFile(file) ? "audio/*" : "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "选择播放器");
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity needs a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            ToastUtils.showShort("无法打开此文件");
            Log.e("AudioPlayHelper", "Exception", e);
        }
    }
}
