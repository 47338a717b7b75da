/*
 * Plays a local video file, a network stream or a shared content URI, and moves through a playlist
 * that is passed in, restored from saved settings, or built from the video files in the same
 * folder as the current one. Static start methods check the path and put it, with a title, an
 * auto-play flag and an optional list, into the launch Intent. onCreate and onNewIntent resolve
 * the address, copying content URIs to a cache file on a single background executor, and then set
 * up the player, the controller listeners and the subtitles. Playback, the playlist sheet, the
 * picture-in-picture callbacks, the media session updates and the lifecycle saving all share
 * mutable fields such as videoUrl, title, playlistPaths, playlistTitles, currentIndex and
 * playMode. Lifecycle callbacks take and give back audio focus and receivers, save the resume
 * position and playlist in onStop, and release the helpers in onDestroy.
 */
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
import com.android.video.local.VideoHistoryVO;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import app.dratelor.OpenFileUtil;
import android.content.IntentFilter;
import com.xiao.nicevideoplayer.NiceVideoPlayerManager;
import java.util.concurrent.TimeUnit;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import com.android.video.local.SmService;
import java.io.FileOutputStream;
import java.io.InputStream;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import android.support.design.widget.BottomSheetBehavior;
import com.nil.sdk.utils.ComUtil;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Toast;
import java.util.Locale;
import app.dratelor.SubtitleParser;

/**
 * 视频播放页面。
 * <p>
 * 支持直接播放、文件夹扫描播放、播放列表播放。
 * <p>
 * 视频播放：添加历史记录
 */
public class VideoPlayActivity extends XBaseAppCompatActivity {

    /**
     * Constant order matters. onPlayModeClick moves to the next ordinal modulo the count (SEQUENCE
     * to LOOP_ONE to SHUFFLE and back to SEQUENCE). saveSettings and onSaveInstanceState store the
     * ordinal, so reordering the constants changes what stored values mean.
     */
    public enum PlayMode {
        SEQUENCE,
        LOOP_ONE,
        SHUFFLE
    }

    /**
     * Set in onCreate and cleared in onDestroy. A WeakReference is used so this static field does
     * not by itself stop a finished activity from being garbage collected.
     */
    private static WeakReference<VideoPlayActivity> activityRef;
    /**
     * Cached values() array. loadSettings and onRestoreInstanceState map a stored ordinal back
     * through it with a modulo, so a stored 4 becomes index 1 (LOOP_ONE) and does not throw.
     */
    private static final PlayMode[] playModes = PlayMode.values();

    // ==================== FIELDS ====================

    private BroadcastReceiver localReceiver;
    /**
     * Overlay view whose text is set by the PlaylistRefresher loop and cleared by
     * stopSubtitleSync. It is hidden while in picture-in-picture.
     */
    private SubtitleView subtitleView;
    private String title;
    /**
     * Kept the same length as playlistPaths by loadIntentExtras and onRestoreInstanceState.
     * removeVideo and the drag handler remove entries from both lists by the same index.
     */
    private List<String> playlistTitles;
    private RecyclerView playlistRecyclerView;
    /**
     * Despite its name, this field means that subtitles are loaded. loadSubtitles sets it to true
     * only when it parses a non-empty cue list, and markStarted and PlaylistRefresher run the
     * subtitle loop only while it is true. The launch flag read in initData is a local variable of
     * the same name.
     */
    private boolean autoPlay;
    private BroadcastReceiver systemReceiver;
    private ScreenshotHelper screenshotHelper;
    private PlayerSettings settings;
    /**
     * Not read by the methods of this class.
     */
    private List<PlaylistAdapter.TrackItem> trackItems;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Address of the video now loaded in the player: a plain file path, a network URL or a content
     * URI. playVideoAt, onNewIntent and resolvePath replace it. cancelDelayedTask reads it, so a
     * new value must be set only after the outgoing position has been saved.
     */
    private String videoUrl;
    private AudioFocusHelper audioFocusHelper;
    private PlaylistManager playlistManager;
    /**
     * Main-thread handler that runs the PlaylistRefresher subtitle loop. It is created in
     * initPlayerViews2, so subtitle sync does nothing before that point, and it is set to null in
     * onDestroy.
     */
    private Handler handler;
    /**
     * The active audio effect. applyEqualizerPreset releases it and rebuilds it for each preset
     * change, and onDestroy releases it.
     */
    private Equalizer equalizer;
    private View audioOverlayView;
    private MyNiceVideoPlayer videoPlayer;
    private MyTxVideoPlayerController playerController;
    private PlaylistAdapter playlistAdapter;
    private ImageView coverImage;
    private RecyclerView deviceRecyclerView;
    /**
     * PipHelper instance that enters and updates picture-in-picture and owns the receiver kept in
     * networkReceiver.
     */
    private PipHelper castHandler;
    private CastManager castClient;
    private Runnable pendingRunnable;
    private SubtitleController cacheHelper;
    private BottomSheetDialog bottomSheet;
    /**
     * MediaSessionHelper instance that savePlaybackState writes metadata and play state into.
     * Until initPlayerViews2 creates it, savePlaybackState returns at once.
     */
    private MediaSessionHelper castManager;
    /**
     * Ordered list of playable addresses. hasPlaylist treats null or fewer than two entries as no
     * playlist. onStop saves it so the next launch can reuse it.
     */
    private List<String> playlistPaths;
    /**
     * Created once in initPlayerViews2 and posted to the handler by markStarted. A single instance
     * is used, so removeCallbacks in stopSubtitleSync can cancel it.
     */
    private PlaylistRefresher listener;
    private CastDeviceAdapter castAdapter;
    private BottomSheetDialog playlistDialog;
    private BottomSheetManager dialogManager;
    private AudioManager audioManager;

    // ==================== PLAYLIST STATE ====================

    private PlayMode playMode = PlayMode.SEQUENCE;
    /**
     * Shuffle history in play order. playPrevious removes the last entry to step back through
     * earlier random picks.
     */
    private final List<Integer> playedIndices = new ArrayList<>(); // shuffle 顺序队列
    /**
     * Indices already picked in the current shuffle round. playRandom draws only from indices not
     * in this set and clears it once every index has been used.
     */
    private final Set<Integer> selectedIndices = new HashSet<>();
    private final Random random = new Random();

    /**
     * Position of the playing item in playlistPaths, or -1 when none is known. That happens when
     * there is no list, or after removeVideo deletes the playing entry.
     */
    private int currentIndex = -1;
    /**
     * Set when a playlist row is chosen and cleared when the sheet is dismissed. It is not read
     * elsewhere in this class.
     */
    private boolean isSelecting = false;
    /**
     * Single-thread executor, so content-URI copies and playlist duration scans run one after
     * another, never at the same time. onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Cache for findVideoTextureView. It is reset to null each time the player is released,
     * because the surface view found before may no longer be the one in use.
     */
    private TextureView textureView = null;
    private List<PlaylistAdapter.TrackItem> displayItems = null;

    private Handler uiHandler2 = new Handler(Looper.getMainLooper());
    private String currentOptionLabel = "\u5173\u95ed";
    /**
     * Set when picture-in-picture closes. If onResume runs before clearResumePending resets it 500
     * ms later, playback restarts there.
     */
    private boolean resumePending = false;
    private int currentOption = 0;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Records whether the player was truly playing (not only buffering) when picture-in-picture
     * closed. onResume restarts playback only when it is true.
     */
    private boolean wasPlaying = false;
    private boolean pausedByUser = false;
    private boolean audioOnlyMode = false;
    private final Handler delayHandler = new Handler();
    private long lastClickTime = 0L;
    private boolean isDragging = false;
    private int retryCount = 0;
    private int screenOrientation = 0;
    /**
     * Index passed to the controller's setSpeedIndex. loadSettings falls back to 2 when the
     * settings cannot be read.
     */
    private int displayMode = 2;
    private long lastBackPressedTime = 0L;
    /**
     * Despite its name, this field holds the picture-in-picture state:
     * onPictureInPictureModeChanged sets it to isInPiP. Completion, audio focus, stop and error
     * handling branch on it.
     */
    private boolean guideShown = false;

    /**
     * Latest cast device list. It is replaced by the cast listener's onDevicesChanged and by
     * loadCastDevices, and updateCastViews reads it.
     */
    private List<CastDeviceAdapter.CastDevice> castDevices = new ArrayList<>();
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Tracks only the direct AudioManager request made in preparePlayer. The focus listener and
     * abandonFocus keep it up to date, and onResume and togglePlayback request focus again only
     * when it is false.
     */
    private boolean hasAudioFocus = false;
    /**
     * Not read by the methods of this class.
     */
    private boolean isReleased = false;
    private long lastSeekTime = 0L;

    /** 在 onCreate 中赋值. */
    public static VideoPlayActivity getInstance() {
        // Reads the static field once into a local, so the null check and get() use the same
        // reference. The result is null before onCreate, after onDestroy, or once the activity has
        // been collected.
        WeakReference<VideoPlayActivity> reference = activityRef;
        return reference != null ? reference.get() : null;
    }

    /** 启动视频播放页面。 */
    public static void start2(Context ctx, String path) {
        // When the switch flag is set, the file goes to an external player. Otherwise it opens
        // here with its file name as the title and auto-play on.
        if (AdSwitchUtils.Sws.O13.flag) {
            AudioPlayHelper.openInExternalPlayer(ctx, new java.io.File(path));
        } else {
            startWithAutoPlay(ctx, path, MediaUtils.getFileName(path), true);
        }
    }

    /** 带标题版本。 */
    public static void startWithTitle(Context ctx, String path, String title) {
        startWithAutoPlay(ctx, path, title, true);
    }

    /**
     * Returns without a message for a null context or an empty path. A local path whose file does
     * not exist shows a toast and launches nothing; network URLs are not checked. Any exception
     * while starting is logged, not thrown.
     */
    public static void startWithAutoPlay(Context ctx, String path, String title, boolean autoPlay) {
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
                // Titles are cut to the same 500 entries only when at least 500 are present.
                // Otherwise the shortened paths are used as titles, so both lists keep the same
                // length.
                if (playlistTitles != null && playlistTitles.size() >= 500) {
                    intent.putStringArrayListExtra("play_titles", new ArrayList<>(playlistTitles.subList(0, 500)));
                } else {
                    intent.putStringArrayListExtra("play_titles", trimmedPaths);
                }
                int safeIndex = Math.min(currentIndex, 499);
                intent.putExtra("playlist_index", safeIndex);
            } else {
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
    private String resolvePathFromIntent(Intent intent) {
        // Checks sources in a fixed order: an explicit "path" extra, then the SEND action's
        // EXTRA_STREAM, then the Intent data string. Content URIs and network URLs are returned
        // without checking any file. A directory is rejected with a toast.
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
        // Rejects a path only when it is not an existing regular file and MediaUtils.isVideoFile
        // also declines it. An existing file of any type is returned, and so is a missing file
        // that isVideoFile accepts.
        if (!file.isFile() && !MediaUtils.isVideoFile(file)) {
            BaseUtils.popMyToast(getActivity(), getString(R.string.video_address_unsupported));
            return null;
        }
        return path;
    }

    /** 解析 Uri 为可播放路径；无法直接解析时在后台复制后回到主线程回调。 */
    private void resolvePath(String path, Runnable onResolved) {
        // Paths that getPathFromUri can map (no scheme, file: or a non-content scheme) set
        // videoUrl and run the callback at once on the calling thread. Content URIs are copied on
        // the executor, and the callback then runs on the UI thread. If the copy fails, the
        // callback still runs with videoUrl unchanged, so callers check videoUrl themselves.
        Uri uri = Uri.parse(path);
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
                // The activity may have finished while the copy was running. In that case the
                // result is dropped, and neither the fields nor the views are touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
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
    private void normalizeCurrentPath() {
        if (!MediaUtils.isNetworkUrl(videoUrl) && !videoUrl.startsWith("content://")) {
            if (videoUrl.startsWith("file://")) {
                videoUrl = Uri.parse(videoUrl).getPath();
            }
            if (videoUrl == null) {
                videoUrl = "";
            }
        }
        // With no title given, the file name is used. The title is then URL-decoded, so
        // "My%20Clip" becomes "My Clip". A bad escape such as "%zz" throws
        // IllegalArgumentException, which is logged, and the title is kept as it was.
        if (StringUtils.isNullStr(title)) {
            title = MediaUtils.getFileName(videoUrl);
        }
        try {
            title = URLDecoder.decode(title, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("VideoPlayActivity", "Exception", e);
        }
    }

    /** 未传入播放列表时，扫描当前文件所在目录生成播放列表。 */
    private void scanSiblingVideos() {
        // Runs only when there is no playlist of two or more entries and the address is not a
        // network URL. The order of the resulting list follows File.listFiles, which does not
        // promise any order.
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
        for (File file : files) {
            if (file.isFile() && MediaUtils.isVideoFile(file)) {
                paths.add(file.getAbsolutePath());
                titles.add(MediaUtils.getFileName(file.getPath()));
                if (file.getAbsolutePath().equals(currentFile.getAbsolutePath())) {
                    index = paths.size() - 1;
                }
            }
        }
        // The folder list is used only when it has at least two videos and contains the current
        // file. A folder holding only this clip leaves the playlist unset, so hasPlaylist stays
        // false.
        if (paths.size() > 1 && index >= 0) {
            playlistPaths = paths;
            playlistTitles = titles;
            currentIndex = index;
        }
    }

    /** 读取 Intent 中传入的播放列表；标题数量不一致时用路径代替标题。 */
    private void loadIntentExtras(Intent intent) {
        // playlist_index defaults to -1. When titles are missing or differ in count from paths, a
        // copy of the paths stands in, so the two lists can be read by the same index. A missing
        // or empty playlist leaves the current fields untouched, which is why startPlayback clears
        // them first.
        ArrayList<String> paths = intent.getStringArrayListExtra("playlist");
        ArrayList<String> titles = intent.getStringArrayListExtra("play_titles");
        int index = intent.getIntExtra("playlist_index", -1);
        if (paths != null && !paths.isEmpty()) {
            playlistPaths = paths;
            playlistTitles = titles == null || titles.size() != paths.size()
                    ? new ArrayList<>(paths) : titles;
            currentIndex = index;
        }
    }

    // ==================== 启动 ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the static reference is set before the layout is inflated, and
        // setContentView must come before initData because initPlayerViews2 looks up views by id.
        super.onCreate(savedInstanceState);

        // The reference is set before the views are built, so getInstance() can return this
        // activity while initData is still running.
        activityRef = new WeakReference<>(this);

        setFullScreen();

        setContentView(R.layout.activity_video_play);
        initData();
    }
    private List<PlaylistItem> items;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the launch extras. srt_path is an explicit subtitle file, tried before any .srt file
     * beside the video.
     */
    private void initData() {
        Intent intent = getIntent();
        videoUrl   = intent.getStringExtra("path");
        title      = intent.getStringExtra("title");
        boolean autoPlay = intent.getBooleanExtra("auto_play", false);
        String srtPath = intent.getStringExtra("srt_path");

        Log.i("VideoPlay", "★ init(): url=" + videoUrl + ", title=" + title + ", auto_play=" + autoPlay);

        // ── 1. 初始化各子系统 ──
        loadIntentExtras(intent);
        // settings must exist before the saved playlist check and loadSettings below, since both
        // read from it.
        settings = new PlayerSettings(this);
        playlistManager = new PlaylistManager(this);
        castHandler = new PipHelper(this);
        // The PipHelper's callbacks are routed into the playlist logic: skipPrevious goes to
        // onPlayError, which steps back through playPrevious; skipNext goes to onPlayComplete and
        // markCompleted; the state queries read the current playlist and player.
        castHandler.setPipControl(new PipHelper.PipControl() {
            @Override public void skipPrevious() { onPlayError(); }
            @Override public void skipNext()     { onPlayComplete(); }
            @Override public void togglePlayPause() { togglePlayFromUi(); }
            @Override public boolean isPlaylist() { return hasPlaylist(); }
            @Override public boolean hasPrevious() { return VideoPlayActivity.this.hasPrevious(); }
            @Override public boolean hasNext() { return VideoPlayActivity.this.hasNext(); }
            @Override public boolean isPlaying() {
                return videoPlayer != null && videoPlayer.isPlaying();
            }
        });
        dialogManager = new BottomSheetManager(this);
        cacheHelper     = new SubtitleController(this);
        screenshotHelper  = new ScreenshotHelper(this);
        audioFocusHelper  = new AudioFocusHelper(this);
        // The screenshot helper gets its own single-thread executor, so screenshots do not wait
        // behind copies or duration scans on the main executor.
        screenshotHelper.setExecutor(Executors.newSingleThreadExecutor());

        // ── 2. 恢复播放列表（未传入时加载上次保存的列表）──
        // The saved list is used only when it holds the video being opened, at that video's index.
        if (playlistPaths == null || playlistPaths.isEmpty()) {
            PlayerSettings.SavedPlaylist saved = settings.loadPlaylist();
            if (saved != null && saved.paths != null && !saved.paths.isEmpty() && saved.paths.contains(videoUrl)) {
                playlistPaths = saved.paths;
                playlistTitles = saved.titles;
                currentIndex = saved.paths.indexOf(videoUrl);
            }
        }

        // ── 3. 加载用户设置 ──
        loadSettings();

        // ── 4. 解析播放路径 ──
        if (StringUtils.isNullStr(videoUrl)) {
            String resolved = resolvePathFromIntent(intent);
            if (resolved == null) {
                BaseUtils.popMyToast(getActivity(), getString(R.string.video_address_empty));
                finish();
                return;
            }

            // content:// URI 解析完成后再继续播放流程
            if (resolved.startsWith("content://")) {
                // The views are built before the asynchronous resolution because the callback ends
                // in setupAndStartPlayer, which needs videoPlayer and playerController. The
                // callback always passes true for auto-play.
                initPlayerViews2();                   // 先初始化 UI
                resolvePath(resolved, new Runnable() {
                    @Override public void run() {
                        if (StringUtils.isNullStr(videoUrl)) {
                            BaseUtils.popMyToast(getActivity(),
                                    getString(R.string.video_address_empty));
                            finish();
                            return;
                        }
                        normalizeCurrentPath();
                        scanSiblingVideos();
                        configurePlayer();
                        setupAndStartPlayer(true, srtPath);
                    }
                });
                return;
            }

            videoUrl = resolved;
            // Addresses taken from a share, the data string or the extras below play at once,
            // whatever auto_play said.
            autoPlay = true;   // 外部传入的路径默认自动播放
        }

        // ── 5. 正常路径解析 ──
        normalizeCurrentPath();
        scanSiblingVideos();

        // ── 6. 初始化播放器 ──
        configurePlayer();
        initPlayerViews2();
        setupAndStartPlayer(autoPlay, srtPath);
    }

    /**
     * Records the current address and title in the watch history without blocking. It is called
     * once for each new video being set up.
     */
    private void configurePlayer() {
        // 记录观看历史
        VideoHistoryVO.addHistoryAsync(new VideoHistoryVO(videoUrl, title), this);
    }
    private List<PlaylistAdapter.TrackItem> allItems;

    // ====================== State ======================
    private String closeLabel="关闭";
    /**
     * Read by onBackPressed and onUserLeaveHint as a condition before trying picture-in-picture.
     */
    private boolean controlsVisible = false, bottomAdjusted = false;
    private long lastPosition = 0;
    /**
     * A value of 2 selects player type 222; any other value uses 111 (see initPlayerViews2 and
     * switchPlayerType).
     */
    private int playerType = 0;
    /**
     * Added to the playback position before the cue lookup. For example, at position 10,000 ms
     * with an offset of 500, the cue for 10,500 ms is shown.
     */
    private long subtitleOffset = 0;







 /**
  * Builds the controller and sets all its listeners; it must run before setupAndStartPlayer
  * attaches the controller. The player type is first set to 111 so that loadCacheSettings runs on
  * a known type, and is then changed to 222 when playerType is 2.
  */
 private void  initPlayerViews2() {
        android.util.Log.i("VideoPlay", "★ initPlayerViews()");
        videoPlayer = findViewById(R.id.nice_video_player);
        castHandler.setMediaView(videoPlayer);
        subtitleView = findViewById(R.id.subtitle_view);
        coverImage = findViewById(R.id.iv_screenshot_preview);

        videoPlayer.setPlayerType(111);
        videoPlayer.loadCacheSettings(this);
        if (playerType == 2) videoPlayer.setPlayerType(222);

        playerController = new MyTxVideoPlayerController(this, new MyTxVideoPlayerController.BackListener() {
            @Override
            public void onBack() {
                // With background play on and the player playing or buffering, the task is moved
                // to the back so playback continues. Otherwise the activity finishes.
                if (playerController!=null&&playerController.isBackgroundPlay() && videoPlayer!=null&& (videoPlayer.isPlaying()||videoPlayer.isBufferingPlaying())) {
                    moveTaskToBack(true);
                } else {
                   finish();
                }
            }

            @Override
            public void onOpenFile() {
                OpenFileUtil.open(new java.io.File(videoUrl), 1);
            }

            @Override
            public void onCompletion() {

                // The resume position is cleared first, so a finished video starts from the
                // beginning next time.
                clearPlayPosition(videoUrl);

                if(playerController!=null)playerController.checkSleepTimerEnd();

                // In picture-in-picture, the next item plays when there is one. A playlist at its
                // end closes the task unless the mode is LOOP_ONE. Without a playlist, LOOP_ONE
                // replays and any other mode closes. Outside picture-in-picture, continuous play
                // off shows the completed state, and otherwise markCompleted picks the next item
                // by mode.
                if (guideShown) {
                    if (hasPlaylist() && hasNext()) { markCompleted();
                    } else if (hasPlaylist() && playMode!=PlayMode.LOOP_ONE) {
                        finishAndRemoveTask();
                    } else {
                        if(playMode==PlayMode.LOOP_ONE) {
                            playVideoAt(currentIndex, 0);
                        }
                        else finishAndRemoveTask();
                    }
                } else if(playerController!=null && !playerController.isContinuousPlay())playerController.showCompletedState();
                else { markCompleted(); }
            }
        });
        playerController.setPlaylistListener(new MyTxVideoPlayerController.PlaylistListener() {
            @Override
            public void onPlaylistPrev() {
                playPrevious();
            }

            @Override
            public void onPlaylistCompleted() {
                markCompleted();
            }

            @Override
            public void onPlaylistShow() {
                showPlaylistDialog();
            }
        });
        playerController.setPlayModeListener(new MyTxVideoPlayerController.PlayModeListener() {
            @Override
            public PlayMode getPlayMode() {
                return playMode;
            }

            @Override
            public void setPlayMode(PlayMode mode) {
                playMode=mode;
                                    saveSettings();
                                    refreshPlayModeIcon();

            }
        });
        // Must be updated whenever the list changes; startPlayback and playVideoAt update it
        // again.
        playerController.setHasPlaylist(hasPlaylist());
        bottomAdjusted = Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_PICTURE_IN_PICTURE);


        castClient = new CastManager(this);

        // ── PiP / Cast listener ────────────────────────────────────────────
        playerController.setPipCastListener(new MyTxVideoPlayerController.PipCastListener() {
            @Override
            public void onPipClick() {
                shouldEnterPip(true);
            }

            @Override
            public void onCastClick() {
                showCastDialog();
            }
        });


        // Each change except onLastPositionChanged is stored through saveSettings. A null
        // equalizer preset applies closeLabel again without saving.
        playerController.setSettingsListener(new MyTxVideoPlayerController.SettingsListener() {
            // 解码器偏好
            @Override
            public void onPlayerTypeChanged(int type) {
                switchPlayerType(type);
            }

            @Override
            public void onAspectRatioChanged(int ratio) {
                applyAspectRatio(ratio);
            }

            // 纯音频模式
            @Override
            public void onAudioOnlyChanged(boolean audioOnly) {
                setAudioOnlyMode(audioOnly);
            }

            @Override
            public void onLastPositionChanged(long ms) {
                lastPosition = ms;
            }

            @Override
            public void onDisplayModeChanged(int modeIndex) {
                displayMode = modeIndex;
                saveSettings();
            }

            @Override
            public void onSubtitleOffsetChanged(long offsetMs) {
                subtitleOffset = offsetMs;
                saveSettings();
            }

            @Override
            public void onEqualizerChanged(String preset) {
                if (preset == null) { applyEqualizerPreset(closeLabel); }
                else {
                    applyEqualizerPreset(preset);
                    saveSettings();
                }
            }

            @Override
            public void onSettingFlag1(boolean v) {

            }

            @Override
            public void onSettingFlag2(boolean v) {

            }

            @Override
            public void onSettingFlag3(boolean v) {

            }

            @Override
            public void onSettingFlag4(boolean v) {

            }
        });
        playerController.setSideButtonListener(new MyTxVideoPlayerController.SideButtonListener() {
            // The left side button takes a screenshot of the current frame; the right one opens
            // the file in another app.
            @Override
            public void onSideLeftClick() {
               if (screenshotHelper!=null)screenshotHelper.captureFromPlayer(VideoPlayActivity.this,videoPlayer,videoUrl, title);
            }

            @Override
            public void onSideRightClick() {
                OpenFileUtil.open(new java.io.File(videoUrl), 1);

            }
        });

         handler = new Handler(Looper.getMainLooper());
        listener=new PlaylistRefresher();
        // Restarts subtitle sync when the controller reports playback. markStarted posts the loop
        // only while isPlaying() is true, so a start that is still preparing needs this second
        // trigger.
        playerController.setOnPlayingListener(this::markStarted);
        playerController.setOnControllerVisibilityListener(new MyTxVideoPlayerController.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // The subtitle bottom margin follows the controller's bottom bar, so it is
                // recomputed each time the bar is shown or hidden.
                updateSubtitleMargin();
            }
        });
        // Sets up the focus listener and the headphone-unplug receiver that onStart later requests
        // and registers.
        initAudioFocus();

        castManager=new MediaSessionHelper(this);
        castManager.registerReceiver(this);

    }




    /**
     * setUp must come before setController. Subtitles load before playback starts, so markStarted
     * sees the loaded flag. With autoOpen false, the player is set up but not started.
     */
    private void setupAndStartPlayer(boolean autoOpen,String subtitleUrl) {
        android.util.Log.i("VideoPlay", "★ setupAndStartPlayer: url=" + videoUrl + ", auto_play=" + autoOpen);
        videoPlayer.setUp(videoUrl, null);
        playerController.setTitle(title);
        playerController.setImage(R.color.black);
        videoPlayer.setController(playerController);
        playerController.setSpeedIndex(displayMode);
        loadSubtitles(subtitleUrl);

        if (autoOpen) {
            android.util.Log.i("VideoPlay", "★ calling restorePlayPosition()");
            restorePlayPosition();
            savePlaybackState();
        } else {
            android.util.Log.i("VideoPlay", "★ auto_play=false, not starting");
        }

        // 恢复均衡器预设
        if (!"关闭".equals(closeLabel)) {
            applyEqualizerPreset(closeLabel);
        }

        // 首次显示手势引导
        if (settings != null && !settings.isGestureGuideShown()) {
            // The guide is shown 1500 ms later, but the flag is saved at once, so it shows at most
            // once. If the activity is finishing when the delay ends, showGestureGuide returns
            // without showing it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> showGestureGuideLater(), 1500);
            settings.setGestureGuideShown(true);
        }
        savePlaybackState();

    }
    private void showGestureGuideLater() {
        showGestureGuide();
    }

    // ====================== Lifecycle ======================

    @Override
    public void onStart() {
        // Takes audio focus, registers the unplug receiver, restarts subtitle sync if playing, and
        // starts cast device discovery if it is not already running.
        super.onStart();
        preparePlayer();
        registerNoisyReceiver();
        markStarted();
        if(castClient!=null&&!castClient.isDiscovering())castClient.startDiscovery();


    }
    @Override
    public void onResume() {
        super.onResume();
        // Resumes playback after leaving picture-in-picture only within the 500 ms before
        // clearResumePending runs. For example, onResume 100 ms after the exit restarts a video
        // that was playing; at 600 ms, resumePending is already false and the video stays paused.
        if(resumePending && wasPlaying){
            resumePending=false;
            wasPlaying=false;
            if(videoPlayer!=null&&!videoPlayer.isPlaying()){
                if(!hasAudioFocus){
                    preparePlayer();
                }
                videoPlayer.start();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // When the device turns to landscape while the player is in full screen, the controller is
        // asked to enter full screen again.
        if (isLandscape && videoPlayer != null && videoPlayer.isFullScreen()) {
            if (playerController != null) playerController.enterFullScreen();
        }
    }
    private static WeakReference<VideoPlayActivity> instanceRef;
    private static final PlayMode[] PLAY_MODES = PlayMode.values();
    private BroadcastReceiver networkReceiver;
    private RecyclerView recyclerView;
    /** 插拔耳机（AUDIO_BECOMING_NOISY）监听 */
    private BroadcastReceiver networkReceiver2;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private Runnable delayedTask;
    private BottomSheetManager bottomSheetManager;
    private final List<Integer> shuffleQueue = new ArrayList<>();
    private final Set<Integer> shufflePlayed = new HashSet<>();
    /** 默认显示「关闭」 */
    private String timerLabel = "\u5173\u95ed";
    private boolean startedOnce = false;
    private int playCount = 0;
    /**
     * Set to the time picture-in-picture closed and reset to 0 by resetPipExitTime 500 ms later.
     * While it is non-zero, regaining audio focus does not start playback.
     */
    private long focusTime = 0L;

    @Override
    public void onStop() {
        // cancelDelayedTask stores the current position for resume. The playlist and index are
        // saved so a later launch of one of its videos can bring back the list.
        cancelDelayedTask();
        if (playlistPaths != null && !playlistPaths.isEmpty()) {
            settings.savePlaylist(playlistPaths, playlistTitles, currentIndex);
        }
        // 后台播放：控制器开启了后台播放，且当前正在播放（或缓冲中播放）
        boolean backgroundOn = playerController != null
                && playerController.isBackgroundPlay()
                && videoPlayer != null
                && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying());

        // When finishing, or when picture-in-picture has just closed, the player is paused and
        // focus released. Outside picture-in-picture and without background play, the player is
        // suspended until onRestart resumes it. In picture-in-picture or background play, playback
        // continues.
        if (isFinishing() || resumePending) {
            // 结束或待恢复：暂停并放弃音频焦点，重置标记
            if (videoPlayer != null && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                videoPlayer.pause();
            }
            abandonFocus();
            resumePending = false;
            wasPlaying = false;
        } else if (!guideShown && !backgroundOn) {
            // 非引导、非后台播放：放弃音频焦点并挂起播放器
            abandonFocus();
            NiceVideoPlayerManager.instance().suspendNiceVideoPlayer();
        }
        if (castClient != null && !castClient.isDiscovering()) castClient.stopDiscovery();
        releaseRandom();
        // The subtitle loop stops even when playback continues in the background; markStarted in
        // onStart or onRestart restarts it.
        stopSubtitleSync();
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the new Intent. The subtitle extra is
        // read now because the content-URI branch uses it later, inside a callback.
        setIntent(intent);
        String tmpPath = intent.getStringExtra("srt_path");
        String path = resolvePathFromIntent(intent);
        if (path == null) {
            BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_address_empty));
            return;
        }
        if (path.startsWith("content://")) {
            // ===== 分享/打开 content://：递给 resolvePath 解析 =====
            resolvePath(path, new Runnable() {
                @Override public void run() {
                    if (StringUtils.isNullStr(videoUrl)) {
                        BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_address_empty));
                    } else if (!(MediaUtils.isNetworkUrl(videoUrl) || new File(videoUrl).exists())) {
                        BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_file_deleted));
                    } else {
                        // The callback checks videoUrl again because a failed copy leaves it as it
                        // was before.
                        startPlayback(tmpPath, intent);
                    }
                }
            });
            return;
        }
        // ===== 普通路径/网络播放 =====
        if (!MediaUtils.isNetworkUrl(path) && !new File(path).exists()) {
            BaseUtils.popMyToast(VideoPlayActivity.this, getString(R.string.video_file_deleted));
            return;
        }
        videoUrl = path;
        // The new title may be null; normalizeCurrentPath in startPlayback then uses the file
        // name.
        title = intent.getStringExtra("title");
        startPlayback(tmpPath, intent);
    }

    /** 统一播放准备：路径、播放列表、控制面板、播放器、字幕、RecyclerView */
    private void startPlayback(String tmpPath, Intent intent) {
        normalizeCurrentPath();
        // The earlier playlist, position and shuffle history do not belong to the new video.
        playlistPaths = null; playlistTitles = null; currentIndex = -1;
        playedIndices.clear(); selectedIndices.clear();
        loadIntentExtras(intent);
        if (!hasPlaylist()) scanSiblingVideos();
        if (playerController != null) playerController.setHasPlaylist(hasPlaylist());
        configurePlayer();
        stopSubtitleSync();
        videoPlayer.releasePlayer();
        textureView = null;
        playerController.reset();
        videoPlayer.setUp(videoUrl, null);
        playerController.setTitle(title);
        playerController.setImage(R.color.black);
        videoPlayer.setController(playerController);
        // autoPlay is reset here, and loadSubtitles sets it again when cues are found.
        autoPlay = false;
        loadSubtitles(tmpPath);
        setupRecycler();
        videoPlayer.start();
        markStarted();
    }

    /** 注册系统广播接收器 */
    private void bindReceiver() {
        // Lets the PipHelper register its own receiver and keeps a reference to it in
        // networkReceiver.
        if (castHandler != null) {
            castHandler.registerReceiver(this);
            networkReceiver = castHandler.getReceiver();
        }
    }

    /** 注销系统广播接收器 */
    private void stopProgressReporter() {
        // Unregisters through the PipHelper when it exists. Otherwise the stored receiver is
        // unregistered directly, and any failure is ignored.
        if (castHandler != null) {
            castHandler.unregisterReceiver(this);
            networkReceiver = null;
        } else if (networkReceiver != null) {
            try { unregisterReceiver(networkReceiver); } catch (Exception ignored) {}
            networkReceiver = null;
        }
    }

    /** 初始化音频焦点管理 */
    private void initAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Both losses pause the player and update the media session. A gain starts
                // playback only outside picture-in-picture and outside the 500 ms after leaving
                // it, as shown by focusTime being 0.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // 短暂失去焦点
                        hasAudioFocus = false;
                        if (videoPlayer != null && videoPlayer.isPlaying()) videoPlayer.pause();
                        savePlaybackState();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // 永久失去焦点
                        hasAudioFocus = false;
                        if (videoPlayer != null && videoPlayer.isPlaying()) videoPlayer.pause();
                        savePlaybackState();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        // 重新获得焦点：非引导期间且无焦点时间记录时恢复播放
                        hasAudioFocus = true;
                        if (videoPlayer != null && !videoPlayer.isPlaying() && !guideShown && focusTime == 0L) videoPlayer.start();
                        savePlaybackState();
                        break;
                    default:
                        break;
                }
            }
        };
        networkReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Pauses when the audio output is about to switch to the speaker, for example when
                // headphones are unplugged. In picture-in-picture the window actions are refreshed
                // to show the paused state.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        if (guideShown && castHandler != null) castHandler.refreshPipActions(VideoPlayActivity.this);
                    }
                }
            }
        };
    }

    /** 准备播放前，请求音频焦点 */
    private void preparePlayer() {
        // Requests focus both through AudioFocusHelper and directly from AudioManager. Only the
        // direct request changes hasAudioFocus, so a second call while focus is held skips it.
        if (audioFocusHelper != null) audioFocusHelper.requestFocus();
        if (audioManager != null && !hasAudioFocus) {
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    /** 放弃音频焦点 */
    private void abandonFocus() {
        // Gives focus back only when it is held, so calling this twice in a row does no harm.
        if (audioFocusHelper != null) audioFocusHelper.release();
        if (audioManager != null && hasAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            hasAudioFocus = false;
        }
    }

    /** 注册插拔耳机监听 */
    private void registerNoisyReceiver() {
        // Registration exceptions are ignored. It pairs with releaseRandom in onStop, so each
        // start registers the receiver once.
        if (audioFocusHelper != null) audioFocusHelper.register();
        if (networkReceiver2 == null) return;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        try { registerReceiver(networkReceiver2, filter); } catch (Exception ignored) {}
    }

    /** 注销插拔耳机监听 */
    private void releaseRandom() {
        // Unregisters the headphone receiver; onStop and onDestroy both call it, and an exception
        // when it is no longer registered is ignored.
        if (audioFocusHelper != null) audioFocusHelper.unregister();
        if (networkReceiver2 == null) return;
        try { unregisterReceiver(networkReceiver2); } catch (Exception ignored) {}
    }

    public void onPlayError() {
        // May be called from any thread; the work runs on the UI thread.
        runOnUiThread(this::handleError);
    }

    private void handleError() {
        // Steps back through playPrevious. Then, after removing every pending uiHandler task
        // (which also cancels a pending clearResumePending or resetPipExitTime), the
        // picture-in-picture actions are refreshed 300 ms later, once the new item has had time to
        // start.
        playPrevious();
        if (castHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(this::updateReceiverState, 300L);
        }
        closeOverlay();
        savePlaybackState();
    }

    private void updateReceiverState() {
        boolean isPlaying = videoPlayer != null && videoPlayer.isPlaying();
        castHandler.updatePipActions(this, isPlaying);
    }

    public void onPlayComplete() {
        runOnUiThread(this::handleComplete);
    }

    private void handleComplete() {
        // Advances by the current mode, then follows the same 300 ms refresh of the
        // picture-in-picture actions as handleError.
        markCompleted();
        if (castHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(this::notifyPlayingState, 300L);
        }
        closeOverlay();
        savePlaybackState();
    }
    private PlayerSettings playerSettings;
    private ImageView imageView;
    private BottomSheetDialog bottomSheetDialog;
    private BroadcastReceiver broadcastReceiver;
    private boolean completed;
    private boolean started = false;
    private boolean isPaused = false;
    private int errorCount = 0;
    private int maxRetries = 2;



    private void notifyPlayingState() {
        boolean playing = videoPlayer != null && videoPlayer.isPlaying();
        castHandler.updatePipActions(this, playing);
    }

    public void togglePlayFromUi() {
        runOnUiThread(this::togglePlayback);
    }

    /**
     * Pauses or starts the player, requesting focus first when it is not held, and updates the
     * picture-in-picture actions at once. A second refresh 200 ms after a start sends the real
     * play state to the window.
     */
    private void togglePlayback() {
        if (videoPlayer == null) return;
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
            if (castHandler != null) {
                castHandler.updatePipActions(this, false);
            }
        } else {
            // 尚未获得音频焦点时先做准备
            if (!hasAudioFocus) {
                preparePlayer();
            }
            videoPlayer.start();
            if (castHandler != null) {
                castHandler.updatePipActions(this, true);
                // 播放恢复后稍后再刷新一次画中画状态
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler.postDelayed(this::refreshProgress, 200);
            }
        }
        savePlaybackState();

    }

    private void refreshProgress() {
        boolean playing = videoPlayer != null && videoPlayer.isPlaying();
        // Acts only while in picture-in-picture.
        if (castHandler != null && castHandler.getInPip()) {
            castHandler.updatePipActions(this, playing);
        }
    }


    // === 状态同步与媒体会话管理 ===
    private void savePlaybackState() {
        if(castManager==null)return;
        // 获取实时状态
        boolean isPlaying = videoPlayer != null && videoPlayer.isPlaying();
        long position = 0, duration = 0;
        try {
            if (videoPlayer != null) {
                position = videoPlayer.getCurrentPosition();
                duration = videoPlayer.getDuration();
            }
        } catch (Exception ignore) {}

        // 1. 更新媒体会话元数据
        String metaTitle = title != null ? title : "";
        String metaSubtitle = "";
        if (playlistPaths != null && !playlistPaths.isEmpty() && currentIndex >= 0) {
            metaSubtitle = (currentIndex + 1) + "/" + playlistPaths.size();
        }

        castManager.updateMetadata(metaTitle, metaSubtitle, duration);

        // 2. 更新播放状态
        castManager.updatePlaybackState(isPlaying, position, duration);

    }

    // 当前播放进度，获取失败时返回 0
    public long getCurrentPosition() {
        // Returns 0 when there is no player or reading the position throws, so callers always get
        // a number.
        try {
            return videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // 跳转到指定进度
    public void seekToPosition(long position) {
        // Errors from the player are logged and not passed to the caller.
        if (videoPlayer != null) {
            try {
                videoPlayer.seekTo((int)position);
            } catch (Exception e) {
                Log.e("VideoPlayActivity", "seekToPosition failed", e);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes the player suspended in onStop and restarts the subtitle loop if playback is
        // running.
        NiceVideoPlayerManager.instance().resumeNiceVideoPlayer();
        markStarted();
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared first, so getInstance() returns null for the rest of the
        // teardown.
        activityRef = null;
        uiHandler.removeCallbacksAndMessages(null);

        stopProgressReporter();
        releaseRandom();
        abandonFocus();
        dismissPlaylistDialog();
        dismissCastDialog();
        stopSubtitleSync();

        // 再释放管理器
        if (castHandler != null) castHandler.release(this);
        if (dialogManager != null) dialogManager.release();
        if (cacheHelper != null) cacheHelper.release();
        if (screenshotHelper != null) screenshotHelper.release();
        if (audioFocusHelper != null) audioFocusHelper.release();

        // 释放均衡器实例
        if (equalizer != null) {
            equalizer.setEnabled(false);
            equalizer.release();
            equalizer = null;
        }

        // 清理其他引用
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        handler = null;
        listener = null;
        networkReceiver2 = null;

        // 关闭线程池
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }


        // Runs after the executor has stopped or been interrupted, so files copied from content
        // URIs are deleted after any copy that finished in time.
        clearSharedCache();

        if (castManager != null) {
            castManager.unregisterReceiver(this);
            castManager.release();
            castManager = null;
        }
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
        if (castClient != null) {
            castClient.release();
            castClient = null;
        }

        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("saved_url", videoUrl);
        outState.putString("saved_title", title);
        outState.putInt("saved_current_index", currentIndex);

        // 保存播放列表和播放模式
        outState.putStringArrayList("saved_playlist", (playlistPaths == null || playlistPaths instanceof ArrayList) ? (ArrayList<String>) playlistPaths : new ArrayList<>(playlistPaths));
        outState.putStringArrayList("saved_playlist_titles", (playlistTitles == null || playlistTitles instanceof ArrayList) ? (ArrayList<String>) playlistTitles : new ArrayList<>(playlistTitles));
        outState.putInt("saved_play_mode", playMode.ordinal());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The platform calls this after onStart, so the player is already set up from the Intent.
        // A non-empty saved list then replaces the one initData chose, with a copy of the paths
        // standing in when titles are missing.
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> restoredPlaylist = savedInstanceState.getStringArrayList("saved_playlist");
        ArrayList<String> restoredTitles = savedInstanceState.getStringArrayList("saved_playlist_titles");
        if (restoredPlaylist != null && !restoredPlaylist.isEmpty()) {
            this.playlistPaths = restoredPlaylist;
            this.playlistTitles = (restoredTitles != null) ? restoredTitles : new ArrayList<>(restoredPlaylist);
            this.currentIndex = savedInstanceState.getInt("saved_current_index", -1);
        }
        // 恢复播放模式
        int savedModeOrdinal = savedInstanceState.getInt("saved_play_mode", 0);
        this.playMode = playModes[ savedModeOrdinal % playModes.length ];
    }

    // ==== 判断播放列表是否有效 ====
    private boolean hasPlaylist() {
        // A single-item list counts as no playlist, so next, previous and the controller's
        // playlist UI are off for it.
        return playlistPaths != null && playlistPaths.size() > 1;
    }

    // ==== 是否存在上一集（按顺序）====
    private boolean hasPrevious() {
        return hasPlaylist() && currentIndex > 0;
    }

    // ==== 是否存在下一集（按顺序）====
    private boolean hasNext() {
        // For example, with 5 entries, index 3 gives true and index 4 gives false. Index -1, after
        // the playing entry was removed, also gives true.
        return hasPlaylist() && currentIndex < playlistPaths.size() - 1;
    }

    // ==== 视频完成时自动播放下一集（按当前模式）====
    private void markCompleted() {
        // LOOP_ONE replays the same index, SHUFFLE picks a random one, and SEQUENCE moves forward.
        // At the last item, SEQUENCE shows the completed state and stops. With currentIndex -1,
        // SEQUENCE plays index 0.
        if (!hasPlaylist()) return;

        switch (playMode) {
            case LOOP_ONE:
                // 单集循环：重新播放当前集
                playVideoAt(currentIndex, 0);
                break;
            case SHUFFLE:
                // 随机播放
                playRandom(0);
                break;
            case SEQUENCE:
            default:
                // 顺序播放：仅到最后一集时停止
                if (!hasNext()) {
                    if (playerController != null) {
                        playerController.showCompletedState();
                    }
                    return;
                }
                currentIndex = currentIndex + 1;
                playVideoAt(currentIndex, 0);
                break;
        }
    }

    // ==== 播放上一集（遵循当前播放模式）====
    private void playPrevious() {
        if (!hasPlaylist()) return;

        switch (playMode) {
            case LOOP_ONE:
                // 单集循环：重播当前集
                playVideoAt(currentIndex, 0);
                break;
            case SHUFFLE:
                // 随机模式：尝试返回上一次随机索引（从历史记录中移除最后一个）
                if (!playedIndices.isEmpty()) {
                    playedIndices.remove(playedIndices.size() - 1);
                    if (!playedIndices.isEmpty()) {
                        int prev = playedIndices.get( playedIndices.size() - 1);
                        currentIndex = prev;
                        playVideoAt(currentIndex, 0);
                        break;
                    }
                }
                // 若无历史，回退到顺序行为（fall through）
            case SEQUENCE:
            default:
                // 顺序播放：检查是否有上一集
                if (!hasPrevious()) {
                    // Only SEQUENCE, or SHUFFLE with no usable history, reaches this point at
                    // index 0 or below.
                    BaseUtils.popMyToast(this, getString(R.string.already_first_video));
                    return;
                }
                currentIndex = currentIndex - 1;
                playVideoAt(currentIndex, 0);
                break;
        }
    }
    private boolean playbackStarted = false;

    private void playRandom(int failCount) {
        if (!hasPlaylist()) return;
        // For example, with 4 items and {0, 2} already picked, the candidates are [1, 3]. When all
        // items have been picked, both sets are cleared and every index can be drawn again,
        // including the one just played. failCount is passed on, so skipped missing files count
        // toward the 50-failure limit.
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < playlistPaths.size(); i++)
            if (!selectedIndices.contains(i)) candidates.add(i);
        if (candidates.isEmpty()) {
            playedIndices.clear();
            selectedIndices.clear();
            for (int i = 0; i < playlistPaths.size(); i++) candidates.add(i);
        }
        currentIndex = candidates.get(random.nextInt(candidates.size()));
        playedIndices.add(currentIndex);
        selectedIndices.add(currentIndex);
        playVideoAt(currentIndex, failCount);
    }

    /**
     * 强制开始播放指定索引的视频，带连续错误计数，避免死循环
     *
     * @param index        要播放的索引
     * @param failCount    当前已累积的连续失败次数
     */
    private void playVideoAt(int index, int failCount) {
        // failCount values from 0 to 50 are allowed, so at most 51 attempts are made in one chain
        // before the completed state is shown. An index outside the list also ends at the
        // completed state.
        if (failCount > 50) {
            BaseUtils.popMyToast(this, getString(R.string.all_videos_unavailable));
            if (playerController != null) playerController.showCompletedState();
            return;
        }
        if (index < 0 || index >= playlistPaths.size()) {
            if (playerController != null) playerController.showCompletedState();
            return;
        }
        String path = playlistPaths.get(index);
        // Only entries that exist as local files play; any other entry goes to the skip branch
        // below.
        if (new File(path).exists()) {
            currentIndex = index;
            // Saves the resume position of the outgoing video while videoUrl still holds its
            // address; moving this after the assignment below would store the position under the
            // new video's address.
            cancelDelayedTask();
            videoUrl = path;
            title = (playlistTitles != null && index < playlistTitles.size())
                    ? playlistTitles.get(index)
                    : MediaUtils.getFileName(path);
            VideoHistoryVO.addHistoryAsync(new VideoHistoryVO(videoUrl, title), this);
            stopSubtitleSync();
            try {
                if (videoPlayer.isPlaying()) videoPlayer.pause();
            } catch (Exception ignored) {
            }
            // The old player is released before setUp, and the surface cache cleared with it. The
            // A-B loop is reset so it does not carry over to the new video. Passing null to
            // loadSubtitles means only an .srt file beside the new video is tried.
            videoPlayer.releasePlayer();
            textureView = null;
            playerController.resetAbLoop();
            videoPlayer.setUp(videoUrl, null);
            playerController.setTitle(title);
            playerController.setImage(R.color.black);
            videoPlayer.setController(playerController);
            autoPlay = false;
            loadSubtitles((String) null);
            playerController.setHasPlaylist(hasPlaylist());
            setupRecycler();
            videoPlayer.start();
            markStarted();
            savePlaybackState();
        } else {
            BaseUtils.popMyToast(this, getString(R.string.video_file_deleted_skip,
                    MediaUtils.getFileName(path)));
            setupRecycler();

            // 根据播放模式决定下一步
            switch (playMode) {
                case SHUFFLE:
                    // Each playRandom call marks one more index as selected, so each skipped file
                    // narrows the candidates for the current round; failCount ends a new round
                    // over missing files.
                    playRandom(failCount + 1);
                    break;
                case LOOP_ONE:
                    if (index < playlistPaths.size() - 1) {
                        currentIndex = index;
                        playVideoAt(index + 1, failCount + 1);
                    }
                    break;
                case SEQUENCE:
                default:
                    // For example, in a 3-item list where index 2 is missing, the code tries index
                    // 1. If index 1 is also missing, it goes on to 2 again, and the chain
                    // alternates until failCount passes 50. LOOP_ONE moves forward only and stops
                    // without a message at the last index.
                    if (index < playlistPaths.size() - 1) {
                        // 还有下一首
                        currentIndex = index;
                        playVideoAt(index + 1, failCount + 1);
                    } else {
                        // 已经是最后一首，尝试上一首
                        if (index > 0) {
                            currentIndex = index;
                            playVideoAt(index - 1, failCount + 1);
                        }
                    }
                    break;
            }
        }
    }
    private RecyclerView playlistRecycler;

    private void showPlaylistDialog() {
        // When the sheet is already open, only the scroll position is updated.
        if (playlistPaths == null || playlistPaths.isEmpty()) return;
        if (playlistDialog != null && playlistDialog.isShowing()) {
            scrollToCurrent();
            return;
        }

        playlistDialog = new BottomSheetDialog(this, R.style.PlaylistBottomSheetDialog);
        View v = getLayoutInflater().inflate(R.layout.dialog_playlist, null);
        playlistDialog.setContentView(v);
        playlistDialog.setCancelable(true);
        playlistDialog.setCanceledOnTouchOutside(true);
        // Dismissing the sheet shows the controller's bars again.
        playlistDialog.setOnDismissListener(dialog -> {
            if (playerController != null) playerController.setTopBottomVisible(true);
            isSelecting = false;
        });
        // ========= 标题 =========
        TextView tvTitle = v.findViewById(R.id.tv_playlist_title);
        // Shows the position as currentIndex + 1, so index -1 appears as 0.
        tvTitle.setText(getString(R.string.playlist_format, currentIndex + 1, playlistPaths.size()));
        ImageView ivPlayMode = v.findViewById(R.id.iv_play_mode);
        setPlayModeIcon(ivPlayMode);
        ivPlayMode.setOnClickListener(res -> onPlayModeClick(ivPlayMode, res));
        v.findViewById(R.id.iv_close).setOnClickListener(res -> playlistDialog.dismiss());

        playlistRecycler = v.findViewById(R.id.rv_playlist);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(this));
        List<PlaylistAdapter.TrackItem> items = buildVideoItems();
        playlistAdapter = new PlaylistAdapter(this);
        playlistAdapter.setItems(items);
        playlistAdapter.setPlayingPosition(currentIndex);
        playlistAdapter.setListener(new PlaylistAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position) {
                // Choosing another row updates the title at once and plays the item 50 ms later,
                // after the sheet has closed. Choosing the current row only resumes playback if it
                // is paused.
                isSelecting = true;
                dismissPlaylistDialog();
                if (position != currentIndex) {
                    if (playerController != null) {
                        playerController.setTitle(MediaUtils.getFileName(playlistPaths.get(position)));
                        playerController.setTopBottomVisible(true);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> playIndex(position), 50);
                } else {
                    if (videoPlayer != null && !videoPlayer.isPlaying()) videoPlayer.start();
                }
            }

            private void playIndex(int index) {
                playVideoAt(index, 0);
            }

            @Override
            public void onItemLongClick(int pos) {
                showItemOptions(pos);
            }
        });
        playlistRecycler.setAdapter(playlistAdapter);

        // 列表项手势处理
        ItemTouchHelper helper = new ItemTouchHelper(new PlaylistTouchCallback());
        helper.attachToRecyclerView(playlistRecycler);

        setupSearchBar(v);
        updateTotalCount(v);
        TextView empty = v.findViewById(R.id.tv_empty);
        empty.setVisibility(playlistPaths.isEmpty() ? View.VISIBLE : View.GONE);
        playlistRecycler.setVisibility(playlistPaths.isEmpty() ? View.GONE : View.VISIBLE);
        playlistDialog.show();
        expandBottomSheet(playlistDialog);

        // 延迟滚动到播放项
        new Handler(Looper.getMainLooper()).postDelayed(this::scrollToCurrent, 200);
    }

    private void onPlayModeClick(ImageView ivPlayMode, View res) {
        // Moves to the next mode by ordinal: SEQUENCE, then LOOP_ONE, then SHUFFLE, then SEQUENCE
        // again.
        playMode = playModes[(playMode.ordinal() + 1) % playModes.length];
        saveSettings();
        setPlayModeIcon(ivPlayMode);
        if (playerController != null) playerController.updatePlayModeIcon();
    }

    private void setupSearchBar(View root) {
        View bar = root.findViewById(R.id.ll_search_bar);
        EditText etSearch = root.findViewById(R.id.et_search);
        ImageView ivClear = root.findViewById(R.id.iv_clear_search);
        ImageView ivToggle = root.findViewById(R.id.iv_toggle_search);

        // Opening the bar focuses the field and shows the keyboard. Closing it clears the text and
        // the adapter filter, so the full list returns.
        ivToggle.setOnClickListener(v -> {
            if (bar.getVisibility() == View.GONE) {
                bar.setVisibility(View.VISIBLE);
                etSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(etSearch, 0);
            } else {
                bar.setVisibility(View.GONE);
                etSearch.setText("");
                playlistAdapter.setFilter("");
                ivClear.setVisibility(View.GONE);
            }
        });

        // The watcher receives the sheet root, so it can update the filtered/total count after
        // each change.
        etSearch.addTextChangedListener(new InputWatcher(this, playlistAdapter, ivClear, root));

        ivClear.setOnClickListener(v -> etSearch.setText(""));
    }

    private void removeVideo(int pos) {
        // Paths and titles are removed by the same index to keep them aligned. For example, with
        // current 5: removing 2 gives 4, removing 7 leaves 5, and removing 5 gives -1, while that
        // video keeps playing without being in the list.
        if (pos < 0 || pos >= playlistPaths.size()) return;
        playlistPaths.remove(pos);
        playlistTitles.remove(pos);
        if (pos < currentIndex) currentIndex--;
        else if (pos == currentIndex) currentIndex = -1;
        // When the last entry is removed, the sheet closes and the controller is told there is no
        // playlist.
        if (playlistPaths.isEmpty()) {
            dismissPlaylistDialog();
            playerController.setHasPlaylist(false);
        } else {
            // 重新生成并刷新
            playlistAdapter.setItems(buildVideoItems());
            playlistAdapter.setPlayingPosition(currentIndex);
        }
    }

    private void scrollToCurrent() {
        if (playlistRecycler == null || currentIndex < 0 || playlistAdapter == null) return;
        LinearLayoutManager lm = (LinearLayoutManager) playlistRecycler.getLayoutManager();
        // Places the current row one third of the list height below the top.
        if (lm != null) lm.scrollToPositionWithOffset(currentIndex, playlistRecycler.getHeight() / 3);
    }

    private void setupRecycler() {
        // Only updates the highlighted row in an adapter that already exists.
        if (playlistAdapter != null) playlistAdapter.setPlayingPosition(currentIndex);
    }

    private void refreshPlayModeIcon() {
        if (playlistDialog != null && playlistDialog.isShowing()) {
            ImageView iv = playlistDialog.findViewById(R.id.iv_play_mode);
            if (iv != null) setPlayModeIcon(iv);
        }
    }

    private void setPlayModeIcon(ImageView iv) {
        if (iv == null) return;
        switch (playMode) {
            case LOOP_ONE:
                iv.setImageResource(R.drawable.ic_player_mode_loop_one);
                break;
            case SHUFFLE:
                iv.setImageResource(R.drawable.ic_player_mode_shuffle);
                break;
            default:
                iv.setImageResource(R.drawable.ic_player_mode_sequence);
        }
    }

    private void updateTotalCount(View root) {
        TextView tv = root.findViewById(R.id.tv_total_count);
        // Shows the filtered count against the total, for example "3 / 20" when the search matches
        // 3 of 20 entries.
        if (tv != null && playlistAdapter != null) tv.setText(playlistAdapter.getItemCount() + " / " + playlistPaths.size());
    }
    private Handler mainHandler2 = new Handler(Looper.getMainLooper());

    /** 长按列表项时弹出的操作菜单 */
    private void showItemOptions(int index) {
        if (index >= 0 && index < playlistPaths.size()) {
            String itemTitle = playlistTitles.get(index);
            // Delete is option 0 in both arrays, so onItemOptionSelected can treat 0 as delete and
            // 1 as play for either one.
            CharSequence[] options = index == currentIndex
                    ? new CharSequence[]{"删除(当前播放)"}
                    : new CharSequence[]{"删除", "在此播放"};
            new AlertDialog.Builder(this).setTitle(itemTitle)
                    .setItems(options, (dialog, which) -> onItemOptionSelected(index, dialog, which)).show();
        }
    }

    private void onItemOptionSelected(int index, DialogInterface dialog, int which) {
        if (which == 0) {
            removeVideo(index);
            // Checked because removeVideo closes the sheet and sets playlistDialog to null when
            // the last entry goes; the count is then updated through the list view's root.
            if (!playlistPaths.isEmpty()) {
                updateTotalCount(playlistDialog.findViewById(R.id.rv_playlist).getRootView());
            }
        } else if (which == 1 && index != currentIndex) {
            isSelecting = true;
            dismissPlaylistDialog();
            // Plays 50 ms later, after the sheet has closed.
            new Handler(Looper.getMainLooper()).postDelayed(() -> playSelected(index), 50L);
        }
    }

    private void playSelected(int index) {
        playVideoAt(index, 0);
    }

    private void dismissPlaylistDialog() {
        BottomSheetDialog dialog = playlistDialog;
        // Any error while dismissing is ignored. The field is set to null so the next
        // showPlaylistDialog builds a new sheet.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            playlistDialog = null;
        }
    }

    /** 构建本地媒体播放列表（视频） */
    private List<PlaylistAdapter.TrackItem> buildVideoItems() {
        // Marks each entry available by File.exists(), with its size and thumbnail; duration
        // starts at 0 for submitItems to fill in the background. submitItems runs here as a side
        // effect, and callers also set the returned list on the adapter.
        List<PlaylistAdapter.TrackItem> items = new ArrayList<>();
        for (int i = 0; i < playlistPaths.size(); i++) {
            String path = playlistPaths.get(i);
            String title = (playlistTitles != null && i < playlistTitles.size()) ? playlistTitles.get(i) : MediaUtils.getFileName(path);
            PlaylistAdapter.TrackItem ti = new PlaylistAdapter.TrackItem(path, title);
            File f = new File(path);
            if (f.exists()) {
                ti.available = true;
                ti.size = f.length();
                String thumb = SmService.getThumbPath(path);
                if (thumb != null) ti.thumbPath = thumb;
            } else {
                ti.available = false;
            }
            ti.duration = 0;
            ti.playing = (i == currentIndex);
            items.add(ti);
        }
        submitItems(items);
        return items;
    }

    private boolean busy = false;
    private int dialogState = 0;

    /**
     * 一次性提交列表 + 后台异步加载时长
     */
    private void submitItems(List<PlaylistAdapter.TrackItem> items) {
        // During a drag (busy), the submit is retried every 200 ms until clearView resets the
        // flag.
        if (busy) {
            mainHandler.postDelayed(() -> refreshItems(items), 200);
            return;
        }
        // allItems is the list the background loop writes durations into, and the refresh tasks
        // read it.
        allItems = items;
        dialogState = 0;

        Runnable previousTask = delayedTask;
        if (previousTask != null) {
            mainHandler.removeCallbacks(previousTask);
        }

        Runnable refreshDialog = new Runnable() {
            @Override
            public void run() {
                if (playlistAdapter != null && allItems != null) {
                    playlistAdapter.setItems(allItems);
                    playlistAdapter.setPlayingPosition(currentIndex);
                }
                dialogState = 0;
                delayedTask = null;
            }
        };
        delayedTask = refreshDialog;

        Runnable timeoutTask2 = new Runnable() {
            @Override
            public void run() {
                if (delayedTask != null) {
                    mainHandler.removeCallbacks(delayedTask);
                    delayedTask.run();
                }
            }
        };
        // If the scan has not finished within 500 ms, this task pushes the partly filled list once
        // so the sheet is not left waiting.
        mainHandler.postDelayed(timeoutTask2, 500);

        final List<PlaylistAdapter.TrackItem> itemsRef = items;
        final Runnable timeoutRef = timeoutTask2;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < itemsRef.size(); i++) {
                    PlaylistAdapter.TrackItem ti = itemsRef.get(i);
                    // Skips missing files and entries whose duration is already known.
                    if (!ti.available || ti.duration != 0) continue;

                    int dur = MediaUtils.getDuration(ti.filePath);
                    if (dur > 0) {
                        ti.duration = dur;
                        dialogState++;

                        // Pushes a refresh after every fifth duration found. For example, 12
                        // readable files give refreshes after the 5th and 10th, plus the final one
                        // below.
                        if (dialogState % 5 == 0) {
                            Runnable inc = new Runnable() {
                                @Override
                                public void run() {
                                    if (playlistAdapter != null && allItems != null) {
                                        playlistAdapter.setItems(allItems);
                                        playlistAdapter.setPlayingPosition(currentIndex);
                                    }
                                }
                            };
                            mainHandler.post(inc);
                        }

                        try {
                            // Pauses 50 ms after each duration read. An interruption from
                            // shutdownNow ends the loop, and the final refresh still runs.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }

                // The timeout is no longer needed because the final refresh follows.
                mainHandler.removeCallbacks(timeoutRef);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playlistAdapter != null && allItems != null) {
                            playlistAdapter.setItems(allItems);
                            playlistAdapter.setPlayingPosition(currentIndex);
                        }
                        dialogState = 0;
                        delayedTask = null;
                    }
                });
            }
        });
    }

    /** 稍后重新提交列表 */
    private void refreshItems(List<PlaylistAdapter.TrackItem> items) {
        submitItems(items);
    }

    private void clearSharedCache() {
        try {
            // Deletes only the files directly inside cache/shared, where copyUriToCache writes.
            // Failures are ignored.
            File cacheDir = new File(getCacheDir(), "shared");
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 从 Uri 获取本地文件路径
     * scheme 为 null/file 时直接用 getPath()；content 返回 null；其他返回 Uri 字符串
     */
    private String getPathFromUri(Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme)) {
            return null;
        }
        return uri.toString();
    }

    /**
     * 将 content:// Uri 复制到缓存目录并返回本地路径
     * 先尝试 ContentResolver 查 _data 列，查不到再降级 openInputStream 复制
     */
    private String copyUriToCache(Uri uri) {
        if (uri == null) return null;

        // 先尝试直接查 _data 列
        String[] projection = new String[]{MediaStore.Video.Media.DATA};
        // First asks the content resolver for a DATA column, and uses that path when it names an
        // existing file.
        try {
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        if (!StringUtils.isNullStr(path) && new File(path).exists()) {
                            return path;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("VideoPlayActivity", "Exception", e);
        }

        // 查不到本地路径，复制到缓存
        try {
            // The file name comes from the last path segment. Text up to the last colon is cut,
            // folder parts are removed, and "." or ".." falls back to "shared_video"; a name
            // without a dot gets ".mp4". For example, "video:1234" becomes "1234.mp4". A file of
            // the same name is overwritten.
            String name = uri.getLastPathSegment();
            if (name == null) name = "shared_video";
            if (name.contains(":")) {
                name = name.substring(name.lastIndexOf(':') + 1);
            }
            name = new File(name).getName();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) name = "shared_video";
            if (!name.contains(".")) name += ".mp4";

            File cacheDir = new File(getCacheDir(), "shared");
            if (!cacheDir.exists()) cacheDir.mkdirs();

            File outFile = new File(cacheDir, name);
            // The output file must resolve to a location inside cache/shared; otherwise nothing is
            // copied.
            if (!outFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                return null;
            }
            InputStream in = getContentResolver().openInputStream(uri);
            if (in != null) {
                try {
                    FileOutputStream out = new FileOutputStream(outFile);
                    try {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                return outFile.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e("VideoPlayActivity", "Exception", e);
        }
        return null;
    }

    private boolean audioOnly = false;
    private int aspectMode = 0;

    /**
     * 加载保存的设置
     */
    private void loadSettings() {
        // If any read throws, all values are reset together to their defaults, so a partly loaded
        // set of values is never used.
        try {
            int modeIdx = settings.getPlayMode();
            playMode = playModes[modeIdx % playModes.length];
            playerType = settings.getDecodeType();
            aspectMode = settings.getAspectRatio();
            audioOnly = settings.isAudioOnly();
            displayMode = settings.getSpeedIndex();
            subtitleOffset = settings.getSubtitleOffset();
            closeLabel = settings.getEqualizerPreset();
        } catch (Exception e) {
            playMode = PlayMode.SEQUENCE;
            playerType = 0;
            aspectMode = 0;
            audioOnly = false;
            displayMode = 2;
            subtitleOffset = 0;
            closeLabel = "关闭";
        }
    }

    /**
     * 保存当前设置
     */
    private void saveSettings() {
        try {
            // Stores the mode ordinal, player type, aspect mode, audio-only flag, speed index and
            // subtitle offset. Storage failures are ignored.
            settings.saveActivitySettings(playMode.ordinal(), playerType, aspectMode, audioOnly,
                    displayMode, subtitleOffset);
        } catch (Exception ignored) {
        }
    }
    private int popupState = 0;

    private boolean shouldEnterPip(boolean remote_action) {
        // Returns false when there is no PipHelper; otherwise it returns whatever enterPip
        // reports.
        return castHandler != null && castHandler.enterPip(this, remote_action,playerController,subtitleView);
    }

    /**
     * The choice is saved before the URL check, so it is kept even when there is no video to
     * rebuild. The player is released and set up again with the same address at the same position;
     * a paused video is started there and paused right away.
     */
    private void switchPlayerType(int type) {
        if (videoPlayer == null) return;
        playerType = type;
        saveSettings();
        int nicePlayerType = 111;
        switch (type) {
            case 2:
                nicePlayerType = 222;
                break;
            default:
                break;
        }
        if (videoUrl == null || videoUrl.isEmpty()) return;
        long currentPos = videoPlayer.getCurrentPosition();
        boolean isPlaying = videoPlayer.isPlaying();
        videoPlayer.releasePlayer();
        textureView = null;
        videoPlayer.setPlayerType(nicePlayerType);
        videoPlayer.setUp(videoUrl, null);
        videoPlayer.setController(playerController);
        if (isPlaying) {
            videoPlayer.start(currentPos);
        } else {
            videoPlayer.start(currentPos);
            videoPlayer.pause();
        }
    }

    private void applyAspectRatio(int mode) {
        if (videoPlayer == null) return;
        aspectMode = mode;
        // Saved before the surface checks, so the choice is kept even when no surface or size is
        // available yet.
        saveSettings();
        TextureView tv = findVideoTextureView(videoPlayer);
        if (tv == null) return;
        int displayWidth = videoPlayer.getWidth();
        int displayHeight = videoPlayer.getHeight();
        if (displayWidth <= 0 || displayHeight <= 0) return;
        // 获取视频实际分辨率
        int videoWidth = displayWidth;
        int videoHeight = displayHeight;
        try {
            IMediaPlayer ijk = videoPlayer.getInternalMediaPlayer();
            if (ijk != null) {
                videoWidth = ijk.getVideoWidth();
                videoHeight = ijk.getVideoHeight();
            }
        } catch (Exception ignored) { }
        // When the video size is unknown, the display size stands in, which makes videoRatio equal
        // displayRatio, so mode 3 scales by 1.
        if (videoWidth <= 0 || videoHeight <= 0) {
            videoWidth = displayWidth;
            videoHeight = displayHeight;
        }
        float videoRatio = (float) videoWidth / videoHeight;
        float displayRatio = (float) displayWidth / displayHeight;
        switch (mode) {
            case 0: {
                // 原比例: 填充满屏，通过 scale 自适应
                tv.setScaleX(1.0f);
                tv.setScaleY(1.0f);
                tv.setTranslationX(0);
                tv.setTranslationY(0);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tv.setLayoutParams(lp);
                break;
            }
            case 1: { // 16:9
                // For example, on a 2400x1080 surface the ratio is 2.222, above 1.778, so scaleX =
                // 2.222 / 1.778 = 1.25.
                if (displayRatio > 16f / 9f) {
                    tv.setScaleX(displayRatio / (16f / 9f));
                    tv.setScaleY(1.0f);
                } else {
                    tv.setScaleX(1.0f);
                    tv.setScaleY((16f / 9f) / displayRatio);
                }
                break;
            }
            case 2: { // 4:3
                // For example, on a 1080x1920 surface the ratio is 0.5625, below 1.333, so scaleY
                // = 1.333 / 0.5625 ≈ 2.37.
                if (displayRatio > 4f / 3f) {
                    tv.setScaleX(displayRatio / (4f / 3f));
                    tv.setScaleY(1.0f);
                } else {
                    tv.setScaleX(1.0f);
                    tv.setScaleY((4f / 3f) / displayRatio);
                }
                break;
            }
            case 3: { // 填充
                // For example, a 1920x1080 video (1.778) on a 1080x1920 surface (0.5625):
                // videoRatio is larger, so scaleX = 1 / (0.5625 / 1.778) ≈ 3.16.
                if (videoRatio > displayRatio) {
                    tv.setScaleX(1.0f / (displayRatio / videoRatio));
                    tv.setScaleY(1.0f);
                } else {
                    tv.setScaleX(1.0f);
                    tv.setScaleY(1.0f / (videoRatio / displayRatio));
                }
                break;
            }
            case 4: { // 拉伸填充
                tv.setScaleX(1.0f);
                tv.setScaleY(1.0f);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tv.setLayoutParams(lp);
                break;
            }
        }
    }

    /** 在 parent 中查找 TextureView，并缓存结果 */
    private TextureView findVideoTextureView(View parent) {
        // The cached view is reused only while it is attached to a window; otherwise the tree is
        // searched again.
        if (textureView != null && textureView.isAttachedToWindow()) {
            return textureView;
        }
        textureView = findTextureView(parent);
        return textureView;
    }

    private TextureView findTextureView(View root) {
        // Depth-first search that returns the first TextureView in child order, or null when there
        // is none.
        if (root instanceof TextureView) return (TextureView) root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextureView tv = findTextureView(vg.getChildAt(i));
                if (tv != null) return tv;
            }
        }
        return null;
    }

    private void setAudioOnlyMode(boolean enabled) {
        audioOnly = enabled;
        saveSettings();
        ViewGroup vp = videoPlayer;
        if (vp == null) return;

        // INVISIBLE hides the video surface but keeps its layout size. The overlay is inflated
        // once, with the current frame as its cover when the surface is available, and later shown
        // again with only the title refreshed.
        if (enabled) {
            TextureView tv = findVideoTextureView(vp);
            if (tv != null) tv.setVisibility(View.INVISIBLE);

            if (audioOverlayView == null) {
                audioOverlayView = LayoutInflater.from(this)
                        .inflate(R.layout.layout_audio_only_overlay, vp, false);
                ImageView coverIv = audioOverlayView.findViewById(R.id.iv_audio_cover);
                try {
                    TextureView btv = findVideoTextureView(vp);
                    if (btv != null && btv.isAvailable()) {
                        Bitmap bmp = btv.getBitmap();
                        if (bmp != null) coverIv.setImageBitmap(bmp);
                    }
                } catch (Exception ignored) { }
                ((TextView) audioOverlayView.findViewById(R.id.tv_audio_title))
                        .setText(title != null ? title : "");
                ((TextView) audioOverlayView.findViewById(R.id.tv_audio_artist))
                        .setText(R.string.audio_only_playing);
                ((Button) audioOverlayView.findViewById(R.id.btn_watch_video))
                        .setOnClickListener(this::onWatchVideoClicked);
                // Taps on the overlay go to the controller's single-tap handling, while the cover
                // container handles its own taps so they do not reach the overlay.
                audioOverlayView.setOnClickListener(this::onAudioOverlayClicked);
                // 封面所在容器的点击单独处理
                ViewParent coverParent = audioOverlayView.findViewById(R.id.iv_audio_cover).getParent();
                if (coverParent instanceof View) {
                    ((View) coverParent).setOnClickListener(v -> onCoverParentClicked(v));
                }
                vp.addView(audioOverlayView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                audioOverlayView.setVisibility(View.VISIBLE);
                ((TextView) audioOverlayView.findViewById(R.id.tv_audio_title))
                        .setText(title != null ? title : "");
            }
        } else {
            TextureView tv = findVideoTextureView(vp);
            if (tv != null) tv.setVisibility(View.VISIBLE);
            if (audioOverlayView != null) audioOverlayView.setVisibility(View.GONE);
        }
    }

    private void onWatchVideoClicked(View v) {
        // 去看视频：退出音频模式
        MyTxVideoPlayerController controller = playerController;
        if (controller != null) {
            controller.setAudioOnlyMode(false);
        }
        setAudioOnlyMode(false);
    }

    private void onAudioOverlayClicked(View v) {
        // 点击覆盖层：交给控制器处理
        MyTxVideoPlayerController controller = playerController;
        if (controller != null) {
            controller.onSingleTap();
        }
    }

    private void onCoverParentClicked(View v) {
        // 封面容器自己消费点击，不交给覆盖层的单击处理
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig);
        // guideShown and the PipHelper's flag hold the new state. On entering, dialogs and
        // controls are hidden, subtitles are hidden, and playback starts if it was paused.
        guideShown = isInPiP;
        if (castHandler != null) castHandler.setInPip(isInPiP);
        if (isInPiP) {
            // 进入窗口时：关闭弹窗+隐藏控制栏+应用背景+保持播放
            if (castHandler != null) castHandler.blackenBackground(this,videoPlayer);
            MyTxVideoPlayerController controller = playerController;
            if (controller != null) controller.dismissAllDialogs();
            dismissPlaylistDialog();
            dismissCastDialog();
            MyTxVideoPlayerController ctrl = playerController;
            if (ctrl != null) {
                ctrl.setTopBottomVisible(false);
                ctrl.setVisibility(View.GONE);
            }
            if (subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }
            if (videoPlayer != null && !videoPlayer.isPlaying()) {
                videoPlayer.start();
            }
            savePlaybackState();
        } else {
            // 从窗口返回时：标记恢复状态，显示控制栏
            focusTime = System.currentTimeMillis();
            resumePending = true;
            // 重新检测播放状态，仍在播放则暂停
            if (videoPlayer != null && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                // A player that is only buffering records false, so onResume will not restart it.
                wasPlaying = videoPlayer.isPlaying();
                videoPlayer.pause();
            } else {
                wasPlaying = false;
            }
            abandonFocus();
            // 取消所有旧的 handler 消息，防止它们在恢复期间触发暂停
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(this::clearResumePending, 500);
            if (subtitleView != null) subtitleView.setVisibility(View.VISIBLE);
            MyTxVideoPlayerController ctrl = playerController;
            if (ctrl != null) {
                ctrl.setVisibility(View.VISIBLE);
                ctrl.setTopBottomVisible(true);
            }
            updateSubtitleMargin();
            // 延迟重置 focusTime 以保留保护期
            uiHandler.postDelayed(this::resetPipExitTime, 500);
        }
    }

    private void clearResumePending() {
        resumePending = false;
    }

    /** 退出窗口后延迟重置焦点时间 */
    private void resetPipExitTime() {
        focusTime = 0;
    }

    private void applyEqualizerPreset(String presetName) {
        // The previous equalizer is always released first, so "关闭" or an unknown name leaves none
        // running; closeLabel keeps the requested name either way.
        closeLabel = presetName;
        try {
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
            if ("关闭".equals(presetName)) return;

            int sessionId = 0;
            try {
                if (videoPlayer != null) {
                    sessionId = videoPlayer.getAudioSessionId();
                }
            } catch (Exception ignored) { }
            // An equalizer needs the player's audio session. When the session is 0 or cannot be
            // read, no equalizer is created.
            if (sessionId == 0) return;

            equalizer = new Equalizer(0, sessionId);
            short bands = equalizer.getNumberOfBands();

            // 预设均衡值 (单位: dB)
            float[] values;
            switch (presetName) {
                case "人声增强":
                    // 增强中频，弱化低频高频
                    values = new float[]{-1, 3, 4, 3, -1};
                    break;
                case "流行":
                    // 少许中高频抬升
                    values = new float[]{1, 3, 4, 3, 1};
                    break;
                case "摇滚":
                    // U形曲线，加强两端
                    values = new float[]{4, 2, -1, 2, 4};
                    break;
                case "爵士":
                    values = new float[]{2, 1, -1, 1, 3};
                    break;
                case "古典":
                    values = new float[]{3, 2, 0, 2, 4};
                    break;
                default:
                    return;
            }

            // Values in dB are multiplied by 100 to give millibels and clamped to the device
            // range. For example, 4 dB becomes 400 and stays 400 in a range of -1500 to 1500. A
            // device with fewer bands uses the first values; bands beyond five are left unchanged.
            short minLevel = equalizer.getBandLevelRange()[0];
            short maxLevel = equalizer.getBandLevelRange()[1];
            for (short i = 0; i < bands && i < values.length; i++) {
                short level = (short) Math.max(minLevel, Math.min(maxLevel, (short) (values[i] * 100)));
                equalizer.setBandLevel(i, level);
            }
            equalizer.setEnabled(true);
        } catch (Exception ignored) {
            equalizer = null;
        }
    }
    private View rootView;


    @Override
    public void onBackPressed() {
        // Behaviour 0 goes back normally, 1 moves the task to the back, 2 tries picture-in-picture
        // and falls back to moving to the back, and any other value uses the step-by-step handling
        // below.
        switch (settings.getBackKeyBehavior()) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                moveTaskToBack(true);
                break;
            case 2:
                if (castHandler != null && castHandler.isPipSupported()) {
                    shouldEnterPip(true);
                } else {
                    moveTaskToBack(true);
                }
                break;
            default:
                // 后台播放
                if (playerController != null && playerController.isBackgroundPlay() && videoPlayer != null
                        && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                    moveTaskToBack(true);
                    return;
                }
                // 普通返回键：如果手势锁定中，解锁
                if (playerController != null && playerController.isGestureEnabled()) {
                    playerController.toggleLockPanel();
                    return;
                }
                // 正在播放时尝试进入画中画
                if (controlsVisible && videoPlayer != null
                        && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
                    if (shouldEnterPip(false)) {
                        return;
                    }
                }
                // The first press shows a toast unless ComUtil.isFastDoubleClick(2000L) reports a
                // repeat within 2 seconds. When the player is paused, the first press exits at
                // once.
                if (!ComUtil.isFastDoubleClick(2000L) && (videoPlayer == null || videoPlayer.isPlaying())) {
                    BaseUtils.popMyToast(getActivity(), "再按一次返回,退出播放.");
                } else {
                    super.onBackPressed();
                }
                break;
        }

    }


    /**
     * Home 键 → 尝试进入 PiP
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Background play keeps playback going, so no window is requested. Otherwise
        // picture-in-picture is tried only when controlsVisible is set and the video is playing or
        // buffering.
        if (playerController != null && playerController.isBackgroundPlay()) {
            return;
        }
        if (controlsVisible && videoPlayer != null
                && (videoPlayer.isPlaying() || videoPlayer.isBufferingPlaying())) {
            shouldEnterPip(false);
        }
    }


    private void closeOverlay() {
        // In picture-in-picture, shows the current item's title as a toast after an automatic
        // change, preferring the playlist title.
        if (!guideShown) {
            return;
        }
        String hint = title;
        if (playlistTitles != null && currentIndex >= 0 && currentIndex < playlistTitles.size()) {
            hint = playlistTitles.get(currentIndex);
        }
        if (hint != null && !hint.isEmpty()) {
            BaseUtils.popMyToast(this, hint);
        }
    }
    private RecyclerView castDeviceList;
    private void showCastDialog() {
        // When the sheet is already open, this only reloads castDevices; the views change on the
        // next listener callback.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            loadCastDevices();
            return;
        }
        bottomSheet = new BottomSheetDialog(this, R.style.PlaylistBottomSheetDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_cast, null);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);
        bottomSheet.setCanceledOnTouchOutside(true);

        ImageView btnClose = view.findViewById(R.id.iv_cast_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCastDialog();
            }
        });

        castDeviceList = view.findViewById(R.id.rv_cast_devices);
        castDeviceList.setLayoutManager(new LinearLayoutManager(this));
        castAdapter = new CastDeviceAdapter(this);
        castAdapter.setSelectListener(new CastDeviceAdapter.DeviceSelectListener() {
            @Override
            public void onSelect(CastDeviceAdapter.CastDevice device) {
                // 发现状态时 = 已投屏 → 点击断开
                if (castClient != null) {
                    if (castClient.isDiscovering()) {
                        castClient.disconnect();
                    } else {
                        String url = getSelectedUrl();
                        if (url != null) castClient.castUrl(url);
                        castClient.selectDevice(device);
                        BaseUtils.popMyToast(VideoPlayActivity.this, "正在连接: " + device.name);
                    }
                }
            }
        });
        castDeviceList.setAdapter(castAdapter);

        TextView disconnectBtn = view.findViewById(R.id.tv_disconnect_cast);
        // The disconnect button is shown when castClient reports isDiscovering.
        disconnectBtn.setVisibility(castClient != null && castClient.isDiscovering() ? View.VISIBLE : View.GONE);
        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (castClient != null) castClient.disconnect();
                dismissCastDialog();
            }
        });

        bottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the sheet stops discovery and shows the controller's bars again.
                if (castClient != null) castClient.stopDiscovery();
                if (playerController != null) playerController.setTopBottomVisible(true);
            }
        });

        if (castClient != null) {
            castClient.setCastListener(new CastManager.CastListener() {
                // The listener is attached to the view of this sheet, so callbacks update the
                // rows, the disconnect button and the controller's cast indicator for this sheet.
                @Override public void onDevicesChanged(List<CastDeviceAdapter.CastDevice> devices) {
                    castDevices = devices;
                    updateCastViews(view);
                }
                @Override public void onMessage(String msg) {
                    BaseUtils.popMyToast(VideoPlayActivity.this, "已连接投屏: " + msg);
                    if (playerController != null) playerController.setCastConnected(true);
                    TextView btn = view.findViewById(R.id.tv_disconnect_cast);
                    if (btn != null) btn.setVisibility(View.VISIBLE);
                    if (castAdapter != null) castAdapter.setActiveDevice(
                            castClient != null ? castClient.getCurrentDeviceName() : null);
                }
                @Override public void onError(String msg) {
                }
                @Override public void onStopped() {
                    BaseUtils.popMyToast(VideoPlayActivity.this, "已断开投屏");
                    if (playerController != null) playerController.setCastConnected(false);
                    TextView btn = view.findViewById(R.id.tv_disconnect_cast);
                    if (btn != null) btn.setVisibility(View.GONE);
                    if (castAdapter != null) castAdapter.setActiveDevice((String) null);
                }
                @Override public void onDisconnected() {
                    BaseUtils.popMyToast(VideoPlayActivity.this, "投屏连接已断开");
                    if (playerController != null) playerController.setCastConnected(false);
                }
                @Override public void onProgress(long pos, long dur) {}
                @Override public void onVolumeChanged(int v) {}
                @Override public void onStarted() {}
                @Override public void onComplete() {}
            });
            // The listener is set before discovery starts, so the earliest device callbacks
            // already reach it; devices found before the sheet was built are shown at once.
            castClient.startDiscovery();
            loadCastDevices();
            updateCastViews(view);
        }
        bottomSheet.show();
        expandBottomSheet(bottomSheet);
    }

    /**
     * 根据 devices 列表更新扫描占位 / 空提示 / 列表的显示状态
     */
    private void updateCastViews(View view) {
        if (view == null) return;
        View llSearching = view.findViewById(R.id.ll_cast_searching);
        View llEmpty = view.findViewById(R.id.ll_cast_empty);
        View listContainer = view.findViewById(R.id.rv_cast_devices);
        // With no devices, both the searching placeholder and the empty hint are shown and the
        // list is hidden; with devices, only the list is shown.
        boolean hasDevices = !castDevices.isEmpty();

        if (llEmpty != null) llEmpty.setVisibility(hasDevices ? View.GONE : View.VISIBLE);
        if (llSearching != null) llSearching.setVisibility(hasDevices ? View.GONE : View.VISIBLE);
        if (listContainer != null) listContainer.setVisibility(hasDevices ? View.VISIBLE : View.GONE);

        if (castAdapter != null) {
            castAdapter.setDevices(castDevices);
            if (castClient != null && castClient.isDiscovering()) {
                castAdapter.setActiveDevice(castClient.getCurrentDeviceName());
            }
        }
    }

    private void loadCastDevices() {
        if (castClient != null) {
            castDevices = castClient.getDeviceList();
        }
    }

    private void dismissCastDialog() {
        // Any error while dismissing is ignored. The field is set to null, so the check in
        // showCastDialog builds a new sheet next time.
        if (bottomSheet != null) {
            try {
                bottomSheet.dismiss();
            } catch (Exception e) {
            }
            bottomSheet = null;
        }
    }

    private String getSelectedUrl() {
        // Without a playlist, or with currentIndex out of range (including its initial -1), the
        // file that is playing is cast.
        if (playlistPaths != null && currentIndex >= 0 && currentIndex < playlistPaths.size()) {
            return playlistPaths.get(currentIndex);
        }
        return videoUrl;
    }

    private void expandBottomSheet(BottomSheetDialog dialog) {
        try {
            View bottomSheetView = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetView != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheetView);
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // For example, on a 2000 px screen the peek height is 1700 px. The sheet opens
                // expanded, and skipCollapsed lets a downward drag pass over the collapsed state.
                behavior.setPeekHeight((int) (screenHeight * 0.85));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drag up or down reorders the playlist, and swipe left removes an entry. Adapter positions
     * are mapped to list indices through getOriginalIndex because a search filter may hide rows; a
     * negative result rejects the move.
     */
    class PlaylistTouchCallback extends ItemTouchHelper.SimpleCallback {

        PlaylistTouchCallback() { super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT); }

        @Override public boolean onMove(RecyclerView recyclerView,
                RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int fromOrig = playlistAdapter.getOriginalIndex(source.getAdapterPosition());
            int toOrig = playlistAdapter.getOriginalIndex(target.getAdapterPosition());
            if (fromOrig < 0 || toOrig < 0) return false;

            String movedPath = playlistPaths.remove(fromOrig);
            String movedTitle = playlistTitles.remove(fromOrig);
            playlistPaths.add(toOrig, movedPath);
            playlistTitles.add(toOrig, movedTitle);

            // 移动后修正当前播放项的下标
            if (currentIndex == fromOrig) currentIndex = toOrig;
            else if (fromOrig < currentIndex && toOrig >= currentIndex) currentIndex--;
            else if (fromOrig > currentIndex && toOrig <= currentIndex) currentIndex++;

            // buildVideoItems calls submitItems, which waits while busy is true, so durations load
            // once the drag ends.
            playlistAdapter.setItems(buildVideoItems());
            playlistAdapter.setPlayingPosition(currentIndex);
            return true;
        }

        @Override public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
            // The swiped row is mapped to its list index before removal, so the right entry goes
            // while a filter is on.
            int origPos = playlistAdapter.getOriginalIndex(vh.getAdapterPosition());
            removeVideo(origPos);
        }

        @Override public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
            super.onSelectedChanged(vh, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // busy stays true from drag start until clearView, which blocks list resubmits
                // while rows are moving.
                busy = true;
                vh.itemView.setAlpha(0.7f);
            }
        }

        @Override public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
            super.clearView(recyclerView, vh);
            busy = false;
            vh.itemView.setAlpha(1.0f);
        }

        @Override public boolean isLongPressDragEnabled() { return true; }
        @Override public boolean isItemViewSwipeEnabled() { return true; }
    }

    /**
     * Static with weak references, so the watcher attached to the search field does not itself
     * keep the activity, adapter or views from being collected; if either the activity or the
     * adapter is gone, changes are ignored.
     */
    static class InputWatcher implements TextWatcher {

        private final WeakReference<VideoPlayActivity> act;
        private final WeakReference<PlaylistAdapter> adp;
        private final WeakReference<ImageView> clr;
        private final WeakReference<View> emp;

        InputWatcher(VideoPlayActivity host, PlaylistAdapter a, ImageView c, View e) {
            act = new WeakReference<>(host);
            adp = new WeakReference<>(a);
            clr = new WeakReference<>(c);
            emp = new WeakReference<>(e);
        }

        @Override public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
        @Override public void onTextChanged(CharSequence s, int x, int y, int z) {}

        @Override
        public void afterTextChanged(Editable s) {
            final VideoPlayActivity a = act.get();
            if (a == null) return;
            final PlaylistAdapter b = adp.get();
            if (b == null) return;
            final ImageView c = clr.get();
            final View e = emp.get();

            // The query is trimmed, so spaces alone count as an empty filter and hide the clear
            // button.
            final String q = s.toString().trim();
            b.setFilter(q);
            if (c != null) c.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
            if (e != null) a.updateTotalCount(e);
        }
    }

    // 播放中每 100ms 按当前进度刷新一次字幕
    class PlaylistRefresher implements Runnable {
        /**
         * Looks up the cue at position plus subtitleOffset, about ten times a second, and
         * schedules itself again only while subtitles are loaded and the player is playing; once
         * that stops, markStarted must post it again.
         */
        private PlaylistRefresher() {}

        @Override public void run() {
            if (!autoPlay || videoPlayer == null || !videoPlayer.isPlaying()) return;
            long pos = videoPlayer.getCurrentPosition();
            String text = SubtitleParser.lookup(items, pos + subtitleOffset);
            subtitleView.setSubtitleText(text);
            updateSubtitleMargin();
            if (autoPlay && videoPlayer != null && videoPlayer.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    }

    private void cancelDelayedTask() {
        // Stores the resume position only from 3000 ms on and not in the last 5% of a known
        // duration. For example, with a duration of 600,000, position 580,000 is above 570,000 and
        // is not stored, and position 2,500 is not stored either.
        if (videoPlayer == null || StringUtils.isNullStr(videoUrl)) return;
        long pos;
        try { pos = videoPlayer.getCurrentPosition(); } catch (Exception e) { return; }
        if (pos < 3000) return;
        try {
            long duration = videoPlayer.getDuration();
            if (duration > 0 && pos > duration * 0.95) return;
        } catch (Exception e) {  }
        try {
            settings.savePlayPosition(videoUrl, pos);
         } catch (Exception e) {  }
    }


    // ==================== 续播功能 ====================

    private void restorePlayPosition() {
        // A saved position over 3000 ms starts playback, seeks to it and shows a toast. A position
        // beyond a known duration is cleared and the video starts from the beginning. Duration is
        // often 0 before the player is prepared, and the seek then still happens. Any exception
        // falls back to a plain start.
        if (videoPlayer == null || StringUtils.isNullStr(videoUrl)) return;
        try {
            long savedPosition = settings.getPlayPosition(videoUrl);
            Log.i("VideoPlay", "★ restorePlayPosition: savedPosition=" + savedPosition + ", url=" + videoUrl);
            if (savedPosition > 3000) {
                long duration = 0;
                try { duration = videoPlayer.getDuration(); } catch (Exception e) {}
                // 时长未知时也允许续播
                if (duration > 0 && savedPosition > duration) {
                    settings.clearPlayPosition(videoUrl);
                    videoPlayer.start();
                    return;
                }
                videoPlayer.start();
                videoPlayer.seekTo((int) savedPosition);
                Toast t = Toast.makeText(this, "已从 " + formatTime(savedPosition) + " 继续播放", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
                t.show();
            } else {
                videoPlayer.start();
            }
        } catch (Exception e) {
            try { videoPlayer.start(); } catch (Exception e2) {}
        }
    }


    private void clearPlayPosition(String path) {
        // Ignores empty paths and storage errors.
        if (StringUtils.isNullStr(path)) return;
        try {
            settings.clearPlayPosition(path);
        } catch (Exception e) {
         }
    }




    private String formatTime(long ms) {
        // For example, 3,725,000 ms is 3725 s and gives "1:02:05", and 65,000 ms gives "1:05".
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.CHINA, "%d:%02d", m, s);
        }
    }

    private void showGestureGuide() {
        // Adds the guide over the player's parent and fades it in over 400 ms. A tap fades it out
        // over 300 ms and removes it, and after 8000 ms it dismisses itself through performClick
        // if it is still attached.
        if (isFinishing() || isDestroyed()) return;
        try {
            ViewGroup container = videoPlayer != null ? (ViewGroup) videoPlayer.getParent() : null;
            if (container == null) return;

            View guideView = View.inflate(this, R.layout.layout_gesture_guide, null);
            guideView.setOnClickListener(v -> {
                v.animate().alpha(0).setDuration(300).withEndAction(() -> {
                    if (v.getParent() instanceof ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }).start();
            });

            container.addView(guideView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            guideView.setAlpha(0);
            guideView.animate().alpha(1).setDuration(400).start();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (guideView.getParent() != null) {
                    guideView.performClick();
                }
            }, 8000);
        } catch (Exception e) {
         }
    }

    // ==================== 字幕加载 ====================

    private void loadSubtitles(String subtitlePath) {
        // Clears the previous cues and flag first. An explicit file is tried before a sidecar file
        // named after the video. For example, "/v/a.MKV" gives base "/v/a", and the code tries
        // "/v/a.srt" and then "/v/a.SRT". An extension not in the list stays part of the base, so
        // "/v/a.m4v" looks for "/v/a.m4v.srt".
        items = null;
        autoPlay = false;
        if (!StringUtils.isNullStr(subtitlePath)) {
            File f = new File(subtitlePath);
            if (f.exists()) {
                items = SubtitleParser.parse(subtitlePath);
                if (!items.isEmpty()) {
                    autoPlay = true;
                    return;
                }
            }
        }
        if (!StringUtils.isNullStr(videoUrl)) {
            String base = videoUrl;
            for (String ext : new String[]{".mp4", ".avi", ".mkv", ".mov", ".flv", ".wmv", ".3gp", ".ts", ".webm"}) {
                if (base.toLowerCase().endsWith(ext)) {
                    base = base.substring(0, base.length() - ext.length());
                    break;
                }
            }
            String[] extras = {base + ".srt", base + ".SRT"};
            for (String p : extras) {
                if (new File(p).exists()) {
                    items = SubtitleParser.parse(p);
                    if (!items.isEmpty()) {
                        autoPlay = true;
                        return;
                    }
                }
            }
        }
    }

    // ==================== 字幕同步 ====================

    private void markStarted() {
        // Posts the loop only when subtitles are loaded and the player is already playing; the
        // controller's playing callback calls this again when playback really starts.
        if (autoPlay && handler != null && listener != null) {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                handler.post(listener);
            }
        }
    }

    private void stopSubtitleSync() {
        // Cancels the pending loop step and clears the shown text, so stale cues do not stay on
        // screen across a video change.
        if (handler != null && listener != null) {
            handler.removeCallbacks(listener);
        }
        if (subtitleView != null) {
            subtitleView.setSubtitleText(null);
        }
    }

    private void updateSubtitleMargin() {
        if (subtitleView == null || playerController == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
        if (params == null) return;

        // With the bottom bar visible, the margin is the bar height plus 8 dp; otherwise it is 16
        // dp. For example, at density 3 with a 150 px bar, the margin is 174 px; with the bar
        // hidden it is 48 px.
        float density = getResources().getDisplayMetrics().density;
        int hpx = (int) (16 * density);
        int bpx = (int) (8 * density);

        View bottomView = playerController.getBottomView();
        boolean barVisible = bottomView != null
                && bottomView.getVisibility() == View.VISIBLE
                && bottomView.getHeight() > 0;

        if (barVisible) {
            params.bottomMargin = bottomView.getHeight() + bpx;
        } else {
            params.bottomMargin = hpx;
        }
        subtitleView.setLayoutParams(params);
    }

    // ==================== 工具方法 ====================

    private static void ignoreView(View v) { }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without a throws clause where it
     * is called. The return type only lets callers write "throw rethrow$(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T) t; }

    private static void fadeOutAndRemove(View v, View fi) {
        // Fades out over 300 ms and then detaches the view if it is still inside a ViewGroup.
        v.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }).start();
    }

    private static void removeFromParent(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    private static void performClickIfAttached(View v) {
        // Clicks only while the view still has a parent, which is the same check the gesture guide
        // uses for its automatic dismissal.
        if (v.getParent() != null) v.performClick();
    }
}
