package app.dratelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.blankj.utilcode.util.Utils;
import com.nil.sdk.utils.AppUtils;

import java.lang.ref.WeakReference;

/**
 * 扫描调度：经 SmService 开始、停止扫描，记录扫描中 / 已加载 / 首次扫描的标志，判断是否需要重扫，
 * 并登记媒体库变化的监听（MediaChangeObserver）。
 */
public class ScanManager {
    private static final String MANAGE_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    private static volatile boolean scanning = false;
    private static volatile boolean loaded = false;
    private static volatile boolean firstScanTriggered = false;
    /** The minimum file size the last started scan used; -1 before any scan. */
    private static volatile long scanMinSize = -1;
    private static WeakReference<Activity> boundActivity = new WeakReference<>(null);

    /** Starts a scan of the storage (incremental after the first one); needs all files access. */
    public static void startScan(Activity activity) {
        if (activity == null || !AppUtils.hasPermission(MANAGE_STORAGE)) return;
        scanning = true;
        firstScanTriggered = true;
        scanMinSize = VideoConfig.getFileMinSize();
        SmService.startScan(activity);
    }

    /** A full scan: the next scan is not incremental, so files gone from disk are dropped too. */
    public static void rescan(Activity activity) {
        VideoConfig.put2("last_scan_time", "0");
        startScan(activity);
    }

    public static void stopScan() {
        Activity activity = boundActivity.get();
        Context context = activity != null ? activity : Utils.getApp();
        context.stopService(new Intent(context, SmService.class));
        scanning = false;
    }

    /** Called by SmService: false when a scan has ended, which also marks the library loaded. */
    public static void setScanning(boolean isScanning) {
        scanning = isScanning;
        if (!isScanning) loaded = true;
    }

    public static boolean isScanning() {
        return scanning;
    }

    /** Whether a scan has ended since the app started. */
    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isFirstScanTriggered() {
        return firstScanTriggered;
    }

    /** Whether the database holds videos from an earlier scan. */
    public static boolean hasCachedResults() {
        return POMediaVO.getCountFiltered() > 0;
    }

    /** The minimum size was lowered below the one the last scan used: smaller files may be missing. */
    public static boolean needsRescan() {
        return VideoConfig.getFileMinSize() < scanMinSize;
    }

    public static void bindActivity(Activity activity) {
        boundActivity = new WeakReference<>(activity);
    }

    /** Watches the MediaStore's videos; a change starts an incremental scan once a first scan ran. */
    public static void startMonitoring(Activity activity) {
        MediaChangeObserver.register(activity);
    }
}
