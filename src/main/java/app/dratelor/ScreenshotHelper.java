/*
 * Grabs the video frame nearest a playback position on a background thread and writes it to
 * MyVideoApp.shotsDir. The file is named from a cleaned title plus the mm-ss time, and the media
 * scanner is then asked to index it. Afterwards, on the UI thread, it shows a fading preview and a
 * toast and informs the listener. All of those UI steps happen only when the context is an
 * Activity, and the preview and listener steps are skipped while their fields are null.
 */
package app.dratelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.video.local.MyVideoApp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * 画面截图助手工具类。
 * 使用 MediaMetadataRetriever 从视频 URL 提取指定时间的帧并保存到相册。
 *
 */
public class ScreenshotHelper {

    /**
     * The context is held weakly so the helper does not keep it alive. captureFrame returns
     * silently once it has been collected.
     */
    private WeakReference<Context> contextRef;
    private ImageView imageView;
    /**
     * It is bound to the main looper so the delayed preview hide runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * It defaults to false, which gives PNG output at quality 100. When true, the output is JPEG
     * at quality 90.
     */
    private boolean useJpeg = false;
    /**
     * The executor is optional. When it is null, each capture starts its own thread.
     */
    private ExecutorService executor;
    private ScreenshotListener listener;

    public interface ScreenshotListener {
        void onSaved(String path, String filename);
        void onFailed(String error);
    }

    public ScreenshotHelper(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * 从视频 URL 截取指定时间的帧并保存到相册。
     * @param videoUrl 视频网络或本地路径
     * @param title 节目标题（用于文件名）
     * @param positionMs 当前播放位置（毫秒）
     */
    public void captureFrame(String videoUrl, String title, long positionMs) {
        // This strong local keeps the context alive until the background task finishes.
        Context context = contextRef.get();
        if (context == null) return;

        String safeTitle = title != null ? title : "screenshot";
        // Every character other than ASCII letters, digits, CJK ideographs U+4E00 to U+9FA5,
        // underscore or hyphen becomes an underscore. For example, "Ep 1: Pilot" becomes
        // "Ep_1__Pilot".
        safeTitle = safeTitle.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5_\\-]", "_");
        if (safeTitle.length() > 30) {
            safeTitle = safeTitle.substring(0, 30);
        }
        // A final copy is needed because safeTitle is reassigned above and so cannot be captured
        // by the anonymous Runnable.
        final String targetTitle = safeTitle;

        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    extractAndSave(context, videoUrl, targetTitle, positionMs);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    extractAndSave(context, videoUrl, targetTitle, positionMs);
                }
            }).start();
        }
    }

    private void extractAndSave(Context context, String videoUrl, String title, long positionMs) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bitmap;
            try {
                // setDataSource accepts either a network URL or a local path.
                retriever.setDataSource(videoUrl);

                // getFrameAtTime expects microseconds, hence the factor of 1000. OPTION_CLOSEST
                // returns the frame nearest that time even when it is not a sync frame.
                bitmap = retriever.getFrameAtTime(
                        positionMs * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
            } finally {
                // The retriever is released in finally, so it is freed even when setDataSource or
                // frame extraction throws.
                retriever.release();
            }

            // When no frame comes back, nothing is written and only the failure path runs.
            if (bitmap == null) {
                notifyFailed(context, "截图失败:无法获取画面");
                return;
            }

            String ext = useJpeg ? ".jpg" : ".png";
            Bitmap.CompressFormat format = useJpeg
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            int quality = useJpeg ? 90 : 100;

            // For example, positionMs 125400 gives 125 seconds and the label "02-05". A position
            // of 100 minutes or more widens the label, as in "100-00".
            long seconds = positionMs / 1000;
            long minutes = seconds / 60;
            long secs = seconds % 60;
            String timeStr = String.format(Locale.CHINA, "%02d-%02d", minutes, secs);
            // The same title at the same second produces the same name, so the earlier file is
            // overwritten.
            String filename = title + "_" + timeStr + ext;

            File picturesDir = new File(MyVideoApp.shotsDir);
            // The result of mkdirs is not checked. If the directory is still missing, the
            // FileOutputStream below throws and the failure path reports it.
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            File file = new File(picturesDir, filename);

            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(format, quality, fos);
            } finally {
                fos.close();
            }

            // The preview is posted to the UI thread because view changes are not allowed from
            // this worker thread.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> showPreview(bitmap));
            }

            // The scan broadcast lets the system media index, and so gallery apps, see the new
            // file.
            android.content.Intent scanIntent = new android.content.Intent(
                    android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(android.net.Uri.fromFile(file));
            context.sendBroadcast(scanIntent);

            notifySaved(context, filename);

        } catch (Exception e) {
            android.util.Log.e("ScreenshotHelper", "Exception", e);
            notifyFailed(context, "截图失败: " + e.getMessage());
        }
    }

    /** 显示截图预览 */
    private void showPreview(Bitmap bitmap) {
        displayBitmap(bitmap);
    }

    /** 实际显示位图到 ImageView */
    private void displayBitmap(Bitmap bitmap) {
        // The preview is shown fully opaque for 2000 ms. Then hidePreview fades it over 500 ms and
        // hideView removes it from the layout.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            imageView.setAlpha(1f);
            // The hide is posted through handler, so the removeCallbacksAndMessages call in
            // release cancels a hide that is still pending.
            handler.postDelayed(() -> hidePreview(), 2000);
        }
    }

    private void hidePreview() {
        if (imageView != null) {
            imageView.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(() -> hideView())
                    .start();
        }
    }

    private void hideView() {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    private void notifySaved(Context context, String filename) {
        // With a context that is not an Activity, no toast is shown and the listener is not
        // called.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() ->
                showSavedMessage(context, filename));
        }
    }

    private void showSavedMessage(Context context, String filename) {
        Toast.makeText(context, "截图已保存: " + filename, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            // Only the filename is reported; the path argument is always null here.
            listener.onSaved(null, filename);
        }
    }

    private void notifyFailed(Context context, String error) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() ->
                showFailedMessage(context, error));
        }
    }

    private void showFailedMessage(Context context, String error) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onFailed(error);
        }
    }

    /** 通过反射从播放器对象获取当前位置并截图 */
    public void captureFromPlayer(Context context, Object player, String videoUrl, String title) {
        if (player == null) return;
        long pos;
        try {
            // This works with any player object that has a public no-argument getCurrentPosition
            // returning a Number. A missing method, an invocation error or a null or non-numeric
            // return all end the capture silently.
            java.lang.reflect.Method m = player.getClass().getMethod("getCurrentPosition");
            pos = ((Number) m.invoke(player)).longValue();
        } catch (Exception e) {
            return;
        }
        captureFrame(videoUrl, title, pos);
    }

    /** 释放资源 */
    public void release() {
        // After release the helper is not meant for reuse, since captureFrame dereferences
        // contextRef, which is now null.
        handler.removeCallbacksAndMessages(null);
        imageView = null;
        contextRef = null;
        listener = null;
    }
}
