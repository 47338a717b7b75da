/*
 * Shares or opens a local file, picking the behaviour from a type code that resolveType derives: 1
 * for video, 2 for audio, 3 for anything else. Both paths build a content Uri through the app's
 * FileProvider on Android N and later, and a plain file Uri before that. Exceptions are caught and
 * logged, and only sharing also shows a toast.
 */
package app.dratelor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.android.video.VideoPlayActivity;
import com.blankj.utilcode.util.ToastUtils;
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.MyApp;

import java.io.File;

public class OpenFileUtil {

    /**
     * 分享文件
     * @param file 文件路径
     */
    public static void share(File file) {
        share(file, resolveType(file));
    }

    /**
     * 分享文件
     * @param file 文件路径
     * @param type 文件类型 {@link OpenFileUtil#resolveType(File)}
     */
    public static void share(File file, int type) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MyApp.appContext, MyApp.appContext.getPackageName() +
                        ".appfileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content Uri, which it could not open without this
            // grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (type == 1) {
                intent.setType("video/*");
            } else {
                intent.setType("*/*");//此处可发送多种文件
            }
            BaseUtils.startActivity(Intent.createChooser(intent, "分享"));//分享的标题
        } catch (Exception e) {
            ToastUtils.showLong("暂时无法分享");
            Log.e("OpenFileUtil", "Exception", e);
        }
    }

    /**
     * 打开文件
     * @param file 文件路径
     */
    public static void open(File file) {
        open(file, resolveType(file));
    }

    /**
     * 打开文件
     * @param file 文件路径
     * @param type 文件类型 {@link OpenFileUtil#resolveType(File)}
     */
    public static void open(File file, int type) {
        try {
            // Type 1 plays in the app's own VideoPlayActivity by absolute path, type 2 goes to any
            // ACTION_VIEW handler for audio, and type 3 goes to AudioPlayHelper; any other value
            // does nothing.
            if (type == 1) {
                VideoPlayActivity.start2(MyApp.appContext, file.getAbsolutePath());
            } else if (type == 2) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // setFlags replaces all existing flags rather than adding to them, unlike the
                // addFlags call in share.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(MyApp.appContext, MyApp.appContext.getPackageName
                            () + ".appfileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.setDataAndType(uri, "audio/*");
                BaseUtils.startActivity(intent);
            }else if (type == 3) {
                AudioPlayHelper.openInExternalPlayer(MyApp.appContext, file);
            }
        } catch (Exception e) {
            Log.e("OpenFileUtil", "Exception", e);
        }
    }

    /**
     * @param file 判断文件类型
     * @return 1: 视频, 2: 音频 3: 其他类型
     */
    public static int resolveType(File file) {
        if (MediaUtils.isVideoFile(file)) {
            return 1;
        } else if (MediaUtils.isAudioFile(file)) {
            return 2;
        }
        return 3;
    }
}
