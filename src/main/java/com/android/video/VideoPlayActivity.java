package com.android.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.android.video.helper.PlaylistManager;
import com.android.video.subtitle.SubtitleView;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.StringUtils;
import com.nil.vvv.utils.AdSwitchUtils;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.dratelor.MediaSessionHelper;
import app.dratelor.PipHelper;
import app.dratelor.AudioPlayHelper;
import app.dratelor.ScreenshotHelper;
import app.dratelor.PlaylistAdapter;
import app.dratelor.CastDeviceAdapter;
import app.dratelor.MediaUtils;
import app.dratelor.CastManager;
import app.dratelor.BottomSheetManager;
import app.dratelor.PlaylistItem;
import app.dratelor.AudioFocusHelper;
import app.dratelor.SubtitleController;

/**
 * 视频播放页面。
 * <p>
 * 支持直接播放、文件夹扫描播放、播放列表播放。
 */
public class VideoPlayActivity extends XBaseAppCompatActivity {

    /**
     * Play modes. Only the SHUFFLE mode uses the queue in playedIndices.
     */
    public enum PlayMode {
        SEQUENCE,
        LOOP_ONE,
        SHUFFLE
    }

    /**
     * This is a weak reference, so the static field does not keep a destroyed activity alive. Each
     * onCreate overwrites it, so it always points at the most recently created instance.
     */
    private static WeakReference<VideoPlayActivity> activityRef;
    /**
     * This caches values() once, because every call to values() allocates a new array.
     */
    private static final PlayMode[] playModes = PlayMode.values();

    // ==================== FIELDS ====================

    private BroadcastReceiver localReceiver;
    private SubtitleView subtitleView;
    private String title;
    private List<String> playlistTitles;
    private RecyclerView playlistRecyclerView;
    private boolean autoPlay;
    private BroadcastReceiver systemReceiver;
    private ScreenshotHelper screenshotHelper;
    private PlayerSettings settings;
    private List<PlaylistAdapter.TrackItem> trackItems;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private String videoUrl;
    private AudioFocusHelper audioFocusHelper;
    private PlaylistManager playlistManager;
    private Handler handler;
    private Equalizer equalizer;
    private View audioOverlayView;
    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private PlaylistAdapter playlistAdapter;
    private ImageView coverImage;
    private RecyclerView deviceRecyclerView;
    private PipHelper castHandler;
    private CastManager castClient;
    private Runnable pendingRunnable;
    private SubtitleController cacheHelper;
    private BottomSheetDialog bottomSheet;
    private MediaSessionHelper castManager;
    private List<String> playlistPaths;
    private PlaylistRefresher listener;
    private List<PlaylistItem> allItems;
    private CastDeviceAdapter castAdapter;
    private BottomSheetDialog playlistDialog;
    private BottomSheetManager dialogManager;
    private AudioManager audioManager;

    // ==================== PLAYLIST STATE ====================

    private PlayMode playMode = PlayMode.SEQUENCE;
    private final List<Integer> playedIndices = new ArrayList<>(); // shuffle 顺序队列
    private final Set<Integer> selectedIndices = new HashSet<>();
    private final Random random = new Random();

    /**
     * The value -1 means no playlist position is selected.
     */
    private int currentIndex = -1;
    private boolean isSelecting = false;
    /**
     * The single thread runs Uri copies one at a time, in the order they are submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private TextureView textureView = null;
    private List<PlaylistAdapter.TrackItem> displayItems = null;

    private Handler uiHandler2 = new Handler(Looper.getMainLooper());
    private String currentOptionLabel = "\u5173\u95ed";
    private boolean resumePending = false;
    private int currentOption = 0;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean wasPlaying = false;
    private boolean pausedByUser = false;
    private boolean audioOnlyMode = false;
    private final Handler delayHandler = new Handler();
    private long lastClickTime = 0L;
    private boolean isDragging = false;
    private int retryCount = 0;
    private int screenOrientation = 0;
    private int displayMode = 2;
    private long lastBackPressedTime = 0L;
    private boolean guideShown = false;

    private List<CastDeviceAdapter.CastDevice> castDevices = new ArrayList<>();
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private boolean hasAudioFocus = false;
    private boolean isReleased = false;
    private long lastSeekTime = 0L;

    /** 在 onCreate 中赋值. */
    public static VideoPlayActivity getInstance() {
        // This returns null before any onCreate has run, or after the activity has been
        // garbage-collected.
        WeakReference<VideoPlayActivity> reference = activityRef;
        return reference != null ? reference.get() : null;
    }

    /** 启动视频播放页面。 */
    public static void start2(Context ctx, String path) {
        if (AdSwitchUtils.Sws.O13.flag) {
            AudioPlayHelper.openExternal(ctx, path);
        } else {
            startWithAutoPlay(ctx, path, MediaUtils.getFileName(path), true);
        }
    }

    /** 带标题版本。 */
    public static void startWithTitle(Context ctx, String path, String title) {
        startWithAutoPlay(ctx, path, title, true);
    }

    public static void startWithAutoPlay(Context ctx, String path, String title, boolean autoPlay) {
        // A null context or an empty path is ignored without any message. Network URLs skip the
        // file-existence check, and a missing local file shows a toast instead of starting the
        // activity.
        if (ctx == null || StringUtils.isNullStr(path)) return;
        if (!MediaUtils.isNetworkUrl(path) && !new File(path).exists()) {
            BaseUtils.popMyToast(ctx, ctx.getString(R.string.video_file_deleted));
            return;
        }
        try {
            Intent intent = new Intent(ctx, VideoPlayActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("title", title);
            intent.putExtra("auto_play", autoPlay);
            BaseUtils.startActivity(intent);
        } catch (Exception e) {
            Log.e("VideoPlayActivity", "Exception", e);
        }
    }

    /**
     * 启动并带上播放列表。
     */
    public static void startWithPlaylist(Context ctx, String currentPath, String currentTitle,
                                          boolean autoPlay,
                                          ArrayList<String> playlistPaths, ArrayList<String> playlistTitles,
                                          int currentIndex) {
        if (ctx == null || StringUtils.isNullStr(currentPath)) return;
        if (!MediaUtils.isNetworkUrl(currentPath) && !new File(currentPath).exists()) {
            BaseUtils.popMyToast(ctx, ctx.getString(R.string.video_file_deleted));
            return;
        }
        try {
            Intent intent = new Intent(ctx, VideoPlayActivity.class);
            intent.putExtra("path", currentPath);
            intent.putExtra("title", currentTitle);
            intent.putExtra("auto_play", autoPlay);
            // 列表超过 500 条时只传前 500 条
            if (playlistPaths != null && playlistPaths.size() > 500) {
                ArrayList<String> trimmedPaths = new ArrayList<>(playlistPaths.subList(0, 500));
                intent.putStringArrayListExtra("playlist", trimmedPaths);
                if (playlistTitles != null && playlistTitles.size() >= 500) {
                    intent.putStringArrayListExtra("play_titles", new ArrayList<>(playlistTitles.subList(0, 500)));
                } else {
                    intent.putStringArrayListExtra("play_titles", trimmedPaths);
                }
                // The index is clamped into the trimmed range, so 730 becomes 499. A negative
                // index passes through unchanged.
                int safeIndex = Math.min(currentIndex, 499);
                intent.putExtra("playlist_index", safeIndex);
            } else {
                // Lists of 500 or fewer entries, and null lists, are passed through as they are,
                // without copying or checking the index.
                intent.putStringArrayListExtra("playlist", playlistPaths);
                intent.putStringArrayListExtra("play_titles", playlistTitles);
                intent.putExtra("playlist_index", currentIndex);
            }
            BaseUtils.startActivity(intent);
        } catch (Exception e) {
            Log.e("VideoPlayActivity", "Exception", e);
        }
    }

    /** 从 Intent 中取出视频地址（extra、分享或 data），无效时返回 null。 */
    private String parsePathFromIntent(Intent intent) {
        // An explicit "path" extra wins over a shared stream and over the intent data.
        String path = intent.getStringExtra("path");
        if (!StringUtils.isNullStr(path)) {
            return path;
        }
        if ("android.intent.action.SEND".equals(intent.getAction())) {
            Uri streamUri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
            if (streamUri != null) {
                path = streamUri.toString();
            }
        }
        if (StringUtils.isNullStr(path)) {
            path = intent.getDataString();
        }
        if (StringUtils.isNullStr(path)) {
            return null;
        }
        // Content Uris and network URLs are returned without any file checks. Later steps resolve
        // them.
        if (path.startsWith("content://")) {
            return path;
        }
        if (MediaUtils.isNetworkUrl(path)) {
            return path;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            BaseUtils.popMyToast(getActivity(), getString(R.string.video_address_is_directory));
            return null;
        }
        // The path is rejected only when it is neither a regular file nor recognised by
        // MediaUtils.isVideoFile.
        if (!file.isFile() && !MediaUtils.isVideoFile(file)) {
            BaseUtils.popMyToast(getActivity(), getString(R.string.video_address_unsupported));
            return null;
        }
        return path;
    }

    /** 解析 Uri 为可播放路径；无法直接解析时在后台复制后回到主线程回调。 */
    private void resolvePath(String path, Runnable onResolved) {
        Uri uri = Uri.parse(path);
        // When the Uri maps directly to a path, onResolved runs synchronously on the caller's
        // thread.
        String localPath = getPathFromUri(uri);
        if (localPath != null) {
            videoUrl = localPath;
            if (onResolved != null) {
                onResolved.run();
            }
            return;
        }
        executor.execute(() -> {
            String cachedPath = copyUriToCache(uri);
            runOnUiThread(() -> {
                // The copy can finish after the activity is gone, so the callback is dropped in
                // that case.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // If the copy fails, videoUrl keeps its previous value, but onResolved still runs.
                if (cachedPath != null) {
                    videoUrl = cachedPath;
                }
                if (onResolved != null) {
                    onResolved.run();
                }
            });
        });
    }

    /** 规范化本地路径，并在缺少标题时由路径生成标题。 */
    private void normalizePathAndTitle() {
        if (!MediaUtils.isNetworkUrl(videoUrl) && !videoUrl.startsWith("content://")) {
            if (videoUrl.startsWith("file://")) {
                videoUrl = Uri.parse(videoUrl).getPath();
            }
            // Uri.getPath() can return null. The empty string keeps later string calls on videoUrl
            // from throwing.
            if (videoUrl == null) {
                videoUrl = "";
            }
        }
        if (StringUtils.isNullStr(title)) {
            title = MediaUtils.getFileName(videoUrl);
        }
        try {
            // Titles derived from URLs may be percent-encoded. A malformed escape throws
            // IllegalArgumentException, and the title is then left as it was.
            title = URLDecoder.decode(title, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("VideoPlayActivity", "Exception", e);
        }
    }

    /** 未传入播放列表时，扫描当前文件所在目录生成播放列表。 */
    private void buildFolderPlaylist() {
        // A playlist from the intent, or a network URL, skips the folder scan.
        if (hasPlaylist() || MediaUtils.isNetworkUrl(videoUrl)) {
            return;
        }
        File currentFile = new File(videoUrl);
        File parentFile = currentFile.getParentFile();
        if (parentFile == null || !parentFile.exists() || !parentFile.isDirectory()) {
            return;
        }
        File[] files = parentFile.listFiles();
        if (files == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        int index = -1;
        // The order follows listFiles(), which the platform does not sort.
        for (File file : files) {
            if (file.isFile() && MediaUtils.isVideoFile(file)) {
                paths.add(file.getAbsolutePath());
                titles.add(MediaUtils.getDisplayName(file));
                if (file.getAbsolutePath().equals(currentFile.getAbsolutePath())) {
                    index = paths.size() - 1;
                }
            }
        }
        // The folder list is used only when it holds at least two videos and the current file is
        // one of them. A folder with a single video leaves the state untouched.
        if (paths.size() > 1 && index >= 0) {
            playlistPaths = paths;
            playlistTitles = titles;
            currentIndex = index;
        }
    }

    /** 读取 Intent 中传入的播放列表；标题数量不一致时用路径代替标题。 */
    private void readPlaylistFromIntent(Intent intent) {
        ArrayList<String> paths = intent.getStringArrayListExtra("playlist");
        ArrayList<String> titles = intent.getStringArrayListExtra("play_titles");
        int index = intent.getIntExtra("playlist_index", -1);
        // A missing or empty list is ignored. The index is taken as given and defaults to -1.
        if (paths != null && !paths.isEmpty()) {
            playlistPaths = paths;
            // A null title list, or one whose size differs from the paths, is replaced by a copy
            // of the paths. This keeps both lists index-aligned.
            playlistTitles = titles == null || titles.size() != paths.size()
                    ? new ArrayList<>(paths) : titles;
            currentIndex = index;
        }
    }

    // ==================== 启动 ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reference is set before the views are built, so getInstance() can return this
        // activity while initViews and initData are still running.
        activityRef = new WeakReference<>(this);

        setFullScreen();

        setContentView(R.layout.activity_video_play);
        initViews();
        initData();
    }

}
