// Stand-in for the maker's SDK image saver (com.nil.sdk.utils.ImgUtil): fetches the image and keeps it in Pictures.
package com.nil.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.nil.sdk.ui.BaseUtils;
import com.thirdcodes.andbase.AbTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImgUtil {
    public static void donwloadImg(final Activity activity, final String url) {
        BaseUtils.doAbTask(new AbTaskListener() {
            File saved;

            @Override
            public void get() {
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                String name = Uri.parse(url).getLastPathSegment();
                File out = new File(dir, StringUtils.getValue(name, "img_" + System.currentTimeMillis() + ".jpg"));
                try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!r.isSuccessful() || r.body() == null) return;
                    try (InputStream in = r.body().byteStream(); OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                    }
                    saved = out;
                } catch (Exception e) {
                    out.delete();
                }
            }

            @Override
            public void update() {
                if (saved == null) {
                    BaseUtils.popMyToast(activity, "图片保存失败");
                } else {
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saved)));
                    BaseUtils.popMyToast(activity, "图片已保存到" + saved.getAbsolutePath());
                }
            }
        });
    }
}
