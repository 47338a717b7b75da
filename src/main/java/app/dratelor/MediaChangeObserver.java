package app.dratelor;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.video.local.SmService;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;

public class MediaChangeObserver extends ContentObserver {

    private static final String TAG = "\u6a15\u8df4\u90bf";

    private static MediaChangeObserver instance;

    private static volatile boolean scanning;

    private final Context appContext;
    private final Handler handler;
    private boolean registered = false;
    private long lastChangeTime = 0;
    private Runnable pendingScan;

    private MediaChangeObserver(Context context, Handler handler) {
        super(handler);
        this.appContext = context.getApplicationContext();
        this.handler = handler;
    }

    public static synchronized void register(Context context) {
        if (instance != null && instance.registered) {
            LogUtils.dTag(TAG, "already registered");
            return;
        }
        if(context == null) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        instance = new MediaChangeObserver(context, mainHandler);

        Uri videoUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        context.getApplicationContext().getContentResolver().registerContentObserver(
                videoUri, true, instance);
        instance.registered = true;
        LogUtils.iTag(TAG, "ContentObserver registered for " + videoUri);
    }

    public static synchronized void unregister(Context context) {
        if (instance == null || !instance.registered) {
            return;
        }
        if(context == null) {
            return;
        }
        try {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(instance);
            instance.registered = false;
            LogUtils.iTag(TAG, "ContentObserver unregistered");
        } catch (Exception e) {
            LogUtils.wTag(TAG, "unregister failed", e);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        LogUtils.dTag(TAG, "onChange: selfChange=" + selfChange + ", uri=" + uri);

        // debounce bursts of changes into one scan
        long now = System.currentTimeMillis();
        if (now - lastChangeTime < 500) {
            if (pendingScan != null) {
                handler.removeCallbacks(pendingScan);
            }
        }
        lastChangeTime = now;

        pendingScan = () -> runPendingScan();
        handler.postDelayed(pendingScan, 500);
    }

    private void runPendingScan() {
        pendingScan = null;
        triggerIncrementalScan();
    }

    private void triggerIncrementalScan() {
        if (!ScanManager.isFirstScanTriggered()) {
            LogUtils.dTag(TAG, "skip incremental scan: first scan not yet triggered by user");
            return;
        }
        if (scanning) {
            LogUtils.dTag(TAG, "scan already in progress, skip");
            return;
        }
        scanning = true;

        try {
            Intent i = new Intent(appContext, SmService.class);
            i.putExtra("scan_directory", PathUtils.getExternalStoragePath());
            i.putExtra("incremental", true);
            appContext.startService(i);
            LogUtils.iTag(TAG, "incremental scan triggered by ContentObserver");
        } catch (Exception e) {
            LogUtils.eTag(TAG, "triggerIncrementalScan failed", e);
        } finally {
            handler.postDelayed(() -> clearScanningFlag(), 3000);
        }
    }

    private static void clearScanningFlag() {
        scanning = false;
    }
}
