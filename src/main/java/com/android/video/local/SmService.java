/*
 * Scans local storage for video files, records new ones in an ORMLite-backed database and reports
 * progress to listeners on the main thread. Intents queue directory or file paths in pendingScans,
 * and the first request starts a background thread that drains that queue. It then flushes the
 * last batched notifications, removes stale rows after a full scan and stops the service. The
 * external storage root is read through MediaStore with a recursive file walk as fallback; any
 * other directory is walked directly. Thumbnails and metadata for newly found files are filled in
 * later on a single-thread executor.
 */
package com.android.video.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.app.ggplayer.ScreenUtils;
import app.dratelor.VideoConfig;
import app.dratelor.MediaStoreScanner;
import app.dratelor.MediaRetrieverUtil;
import app.dratelor.MediaUtils;
import app.dratelor.ScanManager;
import app.dratelor.PinyinUtils;

public class SmService extends Service implements Runnable {

    private static final String className = SmService.class.getName();
    private static final String tag = className;
    /**
     * Static scan state shared across threads: -1 before any scan, 0 while scanning, 2 after the
     * queue is drained. It is volatile because the scan thread writes it while other threads read
     * it through isRunning and handleIntent.
     */
    private static volatile int scanState = -1;

    /**
     * Used by indexFile for single-row insert and update2; batchInsert instead takes its DAO from
     * PODbHelper.getInstance().
     */
    private PODbHelper<POMediaVO> dbHelper;
    /**
     * A single worker means thumbnail and metadata tasks run one at a time, in submission order,
     * off the scan thread.
     */
    private ExecutorService executor;
    /**
     * Filled by addListener, which ignores duplicates. uiHandler iterates it on the main thread.
     */
    private ArrayList<ScanListener> listeners = new ArrayList();
    /**
     * Maps a queued path to its scan type, "scan_directory" or "scan_file". It is a concurrent map
     * because handleIntent adds entries on the calling thread while the scan thread iterates and
     * removes them.
     */
    private ConcurrentHashMap<String, String> pendingScans = new ConcurrentHashMap();

    /**
     * 扫描结果批量队列
     */
    private final List<POMediaVO> pendingBatch = new ArrayList();
    /**
     * md5 结果缓存，避免重复计算md5
     */
    private static final LruCache<String, String> md5Cache = new LruCache(512);
    /**
     * Starts at 0, so the first queueVo call always flushes at once: now minus 0 is well over 200
     * ms.
     */
    private long lastFlushTime = 0L;
    /**
     * Counts valid files that indexFile handled without an exception, whether new or already
     * stored.
     */
    private final AtomicInteger scannedCount = new AtomicInteger(0);
    /**
     * Counts rows created by either indexFile or batchInsert.
     */
    private final AtomicInteger insertedCount = new AtomicInteger(0);
    /**
     * Taken from the most recent intent. It chooses the incremental MediaStore query and makes
     * cleanupDeleted skip.
     */
    private boolean incremental = false;

    /**
     * 主线程 Handler，向监听器分发扫描状态和结果
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        // A what of 1 carrying a List is a batch from flushPending, and every listener gets
        // onScanUpdate(1, vo) for each item. Any other message is a state change from updateState
        // (0 or 2, with a null vo) and is passed through as is.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 批量消息处理
            if (msg.what == 1 && msg.obj instanceof List) {
                List<POMediaVO> batch = (List<POMediaVO>) msg.obj;
                for (SmService.ScanListener l : listeners) {
                    if (l == null) continue;
                    for (POMediaVO vo : batch) {
                        l.onScanUpdate(1, vo);
                    }
                }
            } else {
                // 单条消息
                for (SmService.ScanListener l : listeners) {
                    if (l != null) {
                        l.onScanUpdate(msg.what, (POMediaVO) msg.obj);
                    }
                }
            }
        }
    };

    /**
     * 预加载已存在的路径集合，用于快速跳过已入库文件
     */
    private Set<String> existingPaths = null;
    /**
     * Returned from onBind so clients in the same process can reach this instance and call
     * addListener.
     */
    private final LocalBinder binder = new LocalBinder();

    public void onCreate() {
        super.onCreate();

        // 初始化 ORMLite dao
        this.dbHelper = new PODbHelper<>();
        // Created here so that onDestroy can shut it down when stopSelf ends the service.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * True only while a scan thread has set the state to 0 and has not yet reached 2.
     */
    public static boolean isRunning() {
        return scanState != -1 && scanState != 2;
    }

    /**
     * A null intent, as on a system restart, queues nothing and starts no scan.
     */
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        if (paramIntent != null) {
            handleIntent(paramIntent);
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    /**
     * Only the first extra present is honoured, checked in this order: scan_directory, scan_file,
     * scan_directory_ary. A path is skipped if StringUtils.noNullStr rejects it or if it is
     * already queued.
     */
    private void handleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            if (this.pendingScans == null) {
                this.pendingScans = new ConcurrentHashMap();
            }

            // Read before the key checks, so any intent with extras resets the flag, defaulting to
            // false.
            this.incremental = b.getBoolean("incremental", false);
            if (b.containsKey("scan_directory")) {
                String dir = b.getString("scan_directory");
                LogUtils.iTag(tag, "onStartCommand:" + dir + ", incremental=" + this.incremental);
                boolean isNeedPut = StringUtils.noNullStr(dir) && !this.pendingScans.containsKey(dir);
                if (isNeedPut) {
                    this.pendingScans.put(dir, "scan_directory");
                }
            } else if (b.containsKey("scan_file")) {
                String file = b.getString("scan_file");
                LogUtils.iTag(tag, "onStartCommand:" + file);
                boolean isNeedPut = StringUtils.noNullStr(file) && !this.pendingScans.containsKey(file);
                if (isNeedPut) {
                    this.pendingScans.put(file, "scan_file");
                }
            } else if (b.containsKey("scan_directory_ary")) {
                String[] dirs = b.getStringArray("scan_directory_ary");
                LogUtils.iTag(tag, "onStartCommand:" + Arrays.toString(dirs));
                if (dirs != null && dirs.length > 0) {
                    for (String dir : dirs) {
                        boolean isNeedPut = StringUtils.noNullStr(dir) && !this.pendingScans.containsKey(dir);
                        if (isNeedPut) {
                            this.pendingScans.put(dir, "scan_directory");
                        }
                    }
                }
            }
        }

        // Taking this lock pairs with the final check in processPendingScans. A path added just as
        // a scan ends is either picked up by that check, or it finds state 2 here and starts a new
        // thread.
        synchronized (this) {
            if (scanState == -1 || scanState == 2) {
                scanState = 0;
                (new Thread(this)).start();
            }
        }
    }

    public void run() {
        this.processPendingScans();
    }

    /**
     * Posts state 0, then handles one queued path per loop until the map is empty.
     * ConcurrentHashMap iteration order is not insertion order. Each entry is removed only after
     * it is processed, so a repeat request for the same path during its scan is not queued again.
     */
    private void processPendingScans() {
        this.updateState(0, (POMediaVO) null);

        while (this.pendingScans.keySet().size() > 0) {
            String currentScan = "";
            Iterator<String> keyIterator = this.pendingScans.keySet().iterator();
            if (keyIterator.hasNext()) {
                currentScan = keyIterator.next();
            }

            // Also guards the case where the map emptied between the size check and the iterator,
            // leaving currentScan as the empty string.
            if (this.pendingScans.containsKey(currentScan)) {
                String scanType = this.pendingScans.get(currentScan);
                if ("scan_directory".equals(scanType)) {
                    this.scanDirectory(currentScan);
                } else if ("scan_file".equals(scanType)) {
                    this.indexFileAt(currentScan);
                }
                this.pendingScans.remove(currentScan);
            }
            // Pauses 30 ms between queued entries.
            SystemClock.sleep(30L);
        }

        // 冲刷残留批量队列
        this.flushPending();

        // 清理 DB 中磁盘已删除的文件记录
        this.cleanupDeleted();

        // Before this, any leftover batch was flushed and stale rows were removed on full scans.
        // Handler messages are delivered in order, so listeners get the last items before the
        // state 2 message.
        ScanManager.setScanning(false);
        synchronized (this) {
            // New requests arrived during the wrap-up, so a fresh thread drains them and this one
            // returns without stopping the service.
            if (!this.pendingScans.isEmpty()) {
                (new Thread(this)).start();
                return;
            }
            this.updateState(2, (POMediaVO) null);
        }
        // Stopping leads to onDestroy, which shuts the executor down after its queued tasks
        // finish.
        this.stopSelf();
    }

    /**
     * A file qualifies only if it exists, is readable, is a video according to MediaUtils and is
     * non-empty.
     */
    public boolean isValidMedia(File f) {
        return f != null && f.exists() && f.canRead()
                && MediaUtils.isVideoFile(f)
                && f.length() > 0L;
    }

    private void indexFileAt(String path) {
        this.indexFile(new File(path));
    }

    /**
     * Only an exact string match with the external storage root takes the MediaStore route. A
     * subfolder, or the root written differently, is walked file by file.
     */
    private void scanDirectory(String path) {
        if (PathUtils.getExternalStoragePath().equals(path)) {
            // 外部存储根目录优先使用 MediaStore 扫描
            scanMediaStore(this.incremental);
        } else {
            this.scanFolder(new File(path));
        }
    }

    /**
     * MediaStore 扫描入口：查询 MediaStore 获取视频列表，批量入库。
     */
    private void scanMediaStore(boolean isIncremental) {
        // An incremental run asks MediaStore only for videos changed since the stored scan time.
        // If nothing comes back, the whole root is walked anyway. The scan time is saved only when
        // MediaStore returned results. batchInsert catches its own errors, so the time is saved
        // even if inserting failed.
        try {
            long minSize = VideoConfig.getFileMinSize();
            List<POMediaVO> voList;
            if (isIncremental) {
                long lastTime = getLastScanTime();
                voList = MediaStoreScanner.queryIncrementalVideos(minSize, lastTime);
            } else {
                voList = MediaStoreScanner.queryVideos(minSize);
            }

            // MediaStore 查询结果为空时 fallback 到 File 扫描
            if (voList == null || voList.isEmpty()) {
                LogUtils.iTag(tag, "MediaStore returned 0 videos, fallback to File scan");
                scanFolder(new File(PathUtils.getExternalStoragePath()));
                return;
            }

            LogUtils.iTag(tag, "MediaStore found " + voList.size() + " videos");

            // 批量写入数据库
            batchInsert(voList);

            // 记录扫描时间
            setLastScanTime(System.currentTimeMillis());
        } catch (Exception e) {
            // MediaStore 扫描异常时 fallback 到 File 扫描，确保扫描不中断
            LogUtils.eTag(tag, "MediaStore scan failed, fallback to File scan", e);
            scanFolder(new File(PathUtils.getExternalStoragePath()));
        }
    }

    /**
     * 批量写入视频记录到数据库。
     */
    private void batchInsert(final List<POMediaVO> voList) {
        // Loads every stored path once. If that query fails, or the table is empty, existingSet
        // starts empty and each item falls back to a countOf query. Example: with an empty table
        // and 3 items, the first is checked by countOf and inserted, which adds it to the set, and
        // the next 2 are checked against the set.
        if (voList == null || voList.isEmpty()) return;
        try {
            final Dao<POMediaVO, Integer> dao = PODbHelper.getInstance().getDao(POMediaVO.class);

            // 一次性查出所有 path，用于过滤已存在的记录
            final Set<String> existingSet = new HashSet<>();
            try {
                List<POMediaVO> existing = dao.queryBuilder().selectColumns("path").query();
                for (POMediaVO vo : existing) {
                    if (vo.path != null) existingSet.add(vo.path);
                }
                LogUtils.iTag(tag, "batchInsertToDb: " + existingSet.size() + " existing, " + voList.size() + " to check");
            } catch (Exception ignored) {
                // 完整 path 集合查询失败，回退到逐条 countOf 查询
                LogUtils.wTag(tag, "load existing paths failed, fallback to countOf", ignored);
            }

            // dao.callBatchTasks 批量执行插入
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (POMediaVO vo : voList) {
                        try {
                            boolean exists;
                            if (!existingSet.isEmpty()) {
                                exists = existingSet.contains(vo.path);
                            } else {
                                QueryBuilder<POMediaVO, Integer> qb = dao.queryBuilder();
                                qb.where().eq("path", vo.path);
                                qb.setCountOf(true);
                                exists = dao.countOf(qb.prepare()) > 0;
                            }
                            if (!exists) {
                                vo.last_access_time = System.currentTimeMillis();
                                dao.create(vo);
                                // Adding the path keeps duplicates within voList from being
                                // inserted twice.
                                existingSet.add(vo.path);
                                insertedCount.incrementAndGet();
                                // Rows from this path are only announced; no thumbnail or metadata
                                // task is scheduled here, unlike indexFile.
                                queueVo(vo);
                            }
                        } catch (Exception e) {
                            LogUtils.wTag(tag, "batch insert error: " + vo.path, e);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            LogUtils.eTag(tag, "batchInsertToDb failed", e);
        }
    }

    /**
     * existingPaths is a field, so it holds data only during this walk. A lone scan_file request
     * finds it null and checks the database per file.
     */
    private void scanFolder(File videoFile) {
        // 预加载已存在的路径集合，避免每文件单独查询 DB
        this.preloadExistingPaths();

        this.walkDirectory(videoFile);

        // 扫描完成释放缓存内存
        existingPaths = null;
    }

    /**
     * Depth-first recursion. Directories whose names start with a dot are skipped, but dot-files
     * are still passed to indexFile, which filters them with isValidMedia. listFiles returns null
     * for unreadable directories, and those are skipped.
     */
    private void walkDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                File[] fs = files;
                int len = files.length;
                for (int i = 0; i < len; ++i) {
                    File file = fs[i];
                    if (file.isDirectory()) {
                        // 跳过隐藏目录
                        if (!file.getName().startsWith(".")) {
                            this.walkDirectory(file);
                        }
                    } else {
                        this.indexFile(file);
                    }
                }
            }
        }
    }

    /**
     * A new file gets a title_key from the pinyin of its title's first character, a row, and a UI
     * notification. An executor task then adds the thumbnail, mime type, parent path and metadata
     * and saves them with update2. The same object is queued for listeners before that task runs.
     * A file already stored only gets its missing thumbnail file made; no database update follows.
     */
    private void indexFile(File file) {
        if (!this.isValidMedia(file)) return;
        try {
            POMediaVO avo = new POMediaVO(file);
            // 快速跳过已存在的文件（有预加载集合时在内存中查询，无 DB）
            boolean exists = existingPaths != null ? existingPaths.contains(avo.path) : existsInDb(avo.path);
            if (!exists) {
                // 生成 title_key
                try {
                    if (avo.title != null && avo.title.length() > 0) {
                        String firstChar = String.valueOf(avo.title.charAt(0));
                        avo.title_key = PinyinUtils.getPinyin(firstChar).toLowerCase();
                    }
                } catch (Exception e) {
                    Log.e(tag, "Exception", e);
                }

                // 设置 last_access_time
                avo.last_access_time = System.currentTimeMillis();
                // 插入新条目
                this.dbHelper.insert(avo);

                // 加入预加载的存在路径集
                if (existingPaths != null) {
                    existingPaths.add(avo.path);
                }

                insertedCount.incrementAndGet();

                // 加入批量队列用于UI通知
                this.queueVo(avo);

                // 在执行器线程中生成缩略图并补全信息
                executor.execute(new Runnable() {
                    public void run() {
                        generateThumbnail(avo);
                        avo.mime_type = MediaUtils.getMimeType(avo.path);
                        avo.parent_path = (new File(avo.path)).getParent();
                        // 扫描时同步提取元数据并写回数据库
                        MediaUtils.updateMetadata(avo);
                        dbHelper.update2(avo);
                    }
                });
            } else {
                // 文件已存在，但如果没有缩略图则补抽
                String existingThumb = getThumbPath(avo.path);
                if (existingThumb == null) {
                    executor.execute(new Runnable() {
                        public void run() {
                            generateThumbnail(avo);
                        }
                    });
                }
            }
            scannedCount.incrementAndGet();
        } catch (Exception e) {
            // Any failure is swallowed, and the file is not counted in scannedCount.
            System.gc();
        }
    }

    /**
     * 预加载数据库中所有视频文件路径到内存集合
     * 扫描大目录时可将 N 次 DB 单条查询降为 1 次批量查询
     */
    private void preloadExistingPaths() {
        try {
            List<POMediaVO> all = PODbHelper.getInstance().getDao(POMediaVO.class).queryBuilder()
                    .selectColumns("path").query();
            existingPaths = new HashSet<>();
            for (POMediaVO vo : all) {
                if (vo.path != null) existingPaths.add(vo.path);
            }
            LogUtils.iTag(tag, "preloadExistingPathsCache: " + existingPaths.size() + " paths");
        } catch (Exception e) {
            existingPaths = null;
            LogUtils.wTag(tag, "preloadExistingPathsCache failed", e);
        }
    }

    /** 检查 path 是否已存在于数据库（仅在预加载缓存不可用时使用） */
    private boolean existsInDb(String path) {
        // A failed query returns false, so the file is treated as new and inserted.
        PODbHelper.DbSQLiteHelperOrm orm = PODbHelper.getInstance();
        try {
            Dao<POMediaVO, Integer> dao = orm.getDao(POMediaVO.class);
            QueryBuilder<POMediaVO, Integer> qb = dao.queryBuilder();
            qb.where().eq("path", path);
            qb.setCountOf(true);
            return dao.countOf(qb.prepare()) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 扫描完成后清理 DB 中已被磁盘删除的孤儿记录
     * 仅在全量扫描时执行，增量扫描跳过
     */
    private void cleanupDeleted() {
        // Removal of rows whose files are gone runs only when the most recent intent was not
        // incremental.
        if (incremental) {
            LogUtils.dTag(tag, "cleanupDeletedFiles: skip for incremental scan");
            return;
        }
        try {
            int removed = POMediaVO.cleanupDeletedFiles();
            if (removed > 0) {
                LogUtils.iTag(tag, "cleanupDeletedFiles: " + removed + " stale records removed");
            }
        } catch (Exception e) {
            LogUtils.wTag(tag, "cleanupDeletedFiles failed", e);
        }
    }

    /**
     * 将扫描到的 VO 加入批量队列，满足条件时一次性通知 UI
     */
    private synchronized void queueVo(POMediaVO vo) {
        // Called from the scan thread and synchronized with flushPending. A flush happens when 10
        // items are waiting or 200 ms have passed since the last flush, checked only when an item
        // is added. Fewer than 10 late items wait for the next add or the final flush in
        // processPendingScans.
        pendingBatch.add(vo);
        long now = System.currentTimeMillis();
        // 10 条或 200ms 触发一次批量通知
        if (pendingBatch.size() >= 10 || (now - lastFlushTime) >= 200) {
            flushPending();
        }
    }

    private synchronized void flushPending() {
        if (pendingBatch.isEmpty()) return;
        // The copy goes to the handler, so clearing pendingBatch does not change a list listeners
        // are still reading.
        List<POMediaVO> batch = new ArrayList<>(pendingBatch);
        pendingBatch.clear();
        lastFlushTime = System.currentTimeMillis();
        uiHandler.sendMessage(uiHandler.obtainMessage(1, batch));
    }

    private static long getLastScanTime() {
        // Returns 0 when no time has been stored, which startScan uses to choose a full scan.
        return VideoConfig.get("last_scan_time") != null ? Long.parseLong(VideoConfig.get("last_scan_time")) : 0L;
    }

    private static void setLastScanTime(long time) {
        VideoConfig.put2("last_scan_time", String.valueOf(time));
    }

    /**
     * A thumbnail lives in MyVideoApp.thumbsDir under the MD5 hex of the video path. Null means
     * none has been written yet.
     */
    public static String getThumbPath(String videoPath) {
        if (StringUtils.noNullStr(videoPath)) {
            File thumbFile = new File(MyVideoApp.thumbsDir + File.separator + md5Hex(videoPath));
            if (thumbFile.exists()) {
                return thumbFile.getAbsolutePath();
            }
        }
        return null;
    }

    public void generateThumbnail(POMediaVO vo) {
        createThumbnail((Object) vo);
    }

    /**
     * Returns 32 lowercase hex characters, or null on failure, and a failure is not cached. Values
     * below 16 get a leading zero: byte 0x0A gives "a" from toHexString and is written as "0a". Up
     * to 512 results stay cached.
     */
    public static String md5Hex(String plain) {
        if (plain == null) return null;
        // 先查缓存
        String cached = md5Cache.get(plain);
        if (cached != null) return cached;

        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            Log.e(tag, "Exception", e);
            return null;
        } catch (UnsupportedEncodingException e2) {
            Log.e(tag, "Exception", e2);
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 255) < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 255));
        }
        String result = hex.toString();
        // 缓存 md5 结果
        md5Cache.put(plain, result);
        return result;
    }

    /**
     * The message's what is the state and its obj is vo. Both callers pass null.
     */
    private void updateState(int state, POMediaVO vo) {
        scanState = state;
        this.uiHandler.sendMessage(this.uiHandler.obtainMessage(state, vo));
    }

    public void addListener(ScanListener listener) {
        synchronized (this) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Returns one shared binder for every bind request.
     */
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Running thumbnail or metadata tasks are not interrupted.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.executor != null && !this.executor.isShutdown()) {
            // shutdown accepts no new tasks but lets queued thumbnail and metadata tasks finish.
            this.executor.shutdown();
        }
    }

    /**
     * Does nothing without MANAGE_EXTERNAL_STORAGE. It asks for an incremental root scan once a
     * MediaStore scan has saved a time, and a full one otherwise.
     */
    public static void startScan(Activity act) {
        if (AppUtils.hasPermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            if (getLastScanTime() > 0L) {
                String path = PathUtils.getExternalStoragePath();
                Intent intent = new Intent(act.getApplicationContext(), SmService.class);
                intent.putExtra("scan_directory", path);
                intent.putExtra("incremental", true);
                act.startService(intent);
            } else {
                String path = PathUtils.getExternalStoragePath();
                act.startService((new Intent(act.getApplicationContext(), SmService.class)).putExtra("scan_directory", path));
            }
        }
    }

    /**
     * Called on the main thread: state 0 and 2 with a null vo, and 1 once per newly stored item.
     */
    public interface ScanListener {
        void onScanUpdate(int state, POMediaVO vo);
    }

    public class LocalBinder extends Binder {
        public SmService getService() {
            return SmService.this;
        }
    }

    // region 缩略图生成

    /**
     * 使用 MediaMetadataRetriever.getFrameAtTime() 提取视频帧作为缩略图。
     * <p>
     * 使用 OPTION_CLOSEST_SYNC：只解码到最近的关键帧，适合缩略图场景。
     */
    private static Bitmap extractFrameViaMmr(String filePath) {
        // The retriever is released in finally whether extraction succeeds or throws. Any failure
        // yields null.
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            // 在 0 毫秒处提取最近的关键帧
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return frame;
        } catch (Exception e) {
            Log.w(tag, "extractViaMMR failed: " + e.getMessage());
            return null;
        } finally {
            if (retriever != null) {
                MediaRetrieverUtil.release(retriever);
            }
        }
    }

    /**
     * Takes a POMediaVO or a File. An existing thumbnail is reused and only thumb_path is set.
     * Otherwise it tries ThumbnailUtils and then a key frame, crops to 212×160 dp and writes a
     * JPEG. If the write fails, the partial file is deleted and the error is printed by the outer
     * catch.
     */
    public static void createThumbnail(Object o) {
        if (null == o) {
            return;
        }
        Bitmap bitmap = null;
        try {
            String videoPath = null;
            if (o instanceof POMediaVO) {
                videoPath = ((POMediaVO) o).path;
            } else if (o instanceof File) {
                videoPath = ((File) o).getAbsolutePath();
            }
            File thumbFile = new File(MyVideoApp.thumbsDir, md5Hex(videoPath));
            // 如果缩略图已存在，跳过抽取
            if (thumbFile.exists()) {
                if (o instanceof POMediaVO) {
                    ((POMediaVO) o).thumb_path = thumbFile.getAbsolutePath();
                }
                return;
            }

            Application app = Utils.getApp();
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            // 如果 MediaStore 抽取失败，尝试 MMR 提取
            if (bitmap == null) {
                bitmap = extractFrameViaMmr(videoPath);
            }

            if (bitmap == null) {
                if (o instanceof POMediaVO) {
                    ((POMediaVO) o).thumb_path = null;
                }
                return;
            }
            int width = ScreenUtils.dpToPx(app, 212);
            int height = ScreenUtils.dpToPx(app, 160);
            // OPTIONS_RECYCLE_INPUT frees the full-size frame, leaving only the cropped bitmap for
            // the finally block to recycle.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            if (bitmap != null) {
                if (o instanceof POMediaVO) {
                    ((POMediaVO) o).thumb_path = thumbFile.getAbsolutePath();
                }
                // 缩略图以 JPEG 质量 85% 保存
                FileOutputStream fos = new FileOutputStream(thumbFile);
                try {
                    // compress returning false is turned into an exception so the half-written
                    // file is deleted.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)) throw new java.io.IOException("JPEG not written");
                    fos.close();
                } catch (Exception e) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                    thumbFile.delete();
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Frees the bitmap's pixels on every path once the JPEG is written or abandoned.
            if (bitmap != null) bitmap.recycle();
        }
    }
    // endregion

}
