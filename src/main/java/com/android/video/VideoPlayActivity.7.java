package com.android.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.TextureView;
import android.widget.ImageView;
import com.android.video.local.SmService;
import com.android.video.subtitle.SubtitleView;
import com.nil.sdk.utils.StringUtils;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.dratelor.PlaylistAdapter;
import app.dratelor.MediaUtils;
import app.dratelor.AudioFocusHelper;

public class VideoPlayActivity extends XBaseAppCompatActivity {
    private static WeakReference<VideoPlayActivity> activityRef;
    private static final PlayMode[] playModes = PlayMode.values();
    private SubtitleView subtitleView;
    private String title;
    private PlayerSettings settings;
    private String videoUrl;
    private int currentIndex = -1;
    private List<String> playlistPaths;
    private List<String> playlistTitles;
    private List<PlaylistAdapter.TrackItem> allItems;
    private AudioFocusHelper audioFocusHelper;
    private Equalizer equalizer;
    private ImageView coverImage;
    private Runnable delayedTask;
    private BottomSheetDialog playlistDialog;
    private boolean isSelecting = false;
    private PlayMode playMode = PlayMode.SEQUENCE;
    private PlaylistAdapter playlistAdapter;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler2 = new Handler(Looper.getMainLooper());
    private List<PlaylistAdapter.TrackItem> displayItems = null;

    public enum PlayMode {
        SEQUENCE, LOOP_ONE, SHUFFLE
    }

    /** 长按列表项时弹出的操作菜单 */
    private void showItemOptions(int index) {
        // Ignores stale indexes, for example after the list has shrunk.
        if (index >= 0 && index < playlistPaths.size()) {
            String itemTitle = playlistTitles.get(index);
            // The current item only offers deletion, so which == 1 can only come from another
            // item.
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
            // After the last item is removed, the count view is not updated.
            if (!playlistPaths.isEmpty()) {
                updateTotalCount(playlistDialog.findViewById(R.id.rv_playlist).getRootView());
            }
        } else if (which == 1 && index != currentIndex) {
            // Set before dismissing, so dismissal handling can tell a selection from a plain
            // close.
            isSelecting = true;
            dismissPlaylistDialog();
            // The 50 ms delay lets the dialog close before playback of the chosen item starts.
            new Handler(Looper.getMainLooper()).postDelayed(() -> playSelected(index), 50L);
        }
    }

    private void playSelected(int index) {
        playVideoAt(index, 0);
    }

    private void dismissPlaylistDialog() {
        BottomSheetDialog dialog = playlistDialog;
        if (dialog != null) {
            try {
                // Exceptions from dismiss are ignored. The field is cleared either way.
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            playlistDialog = null;
        }
    }

    /** 构建本地媒体播放列表（视频） */
    private List<PlaylistAdapter.TrackItem> buildVideoItems() {
        List<PlaylistAdapter.TrackItem> items = new ArrayList<>();
        for (int i = 0; i < playlistPaths.size(); i++) {
            String path = playlistPaths.get(i);
            // Falls back to the file's display name when the title list is missing or shorter than
            // the path list.
            String title = (playlistTitles != null && i < playlistTitles.size()) ? playlistTitles.get(i) : MediaUtils.getDisplayName(path);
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
            // currentIndex of -1 marks no item as playing.
            ti.playing = (i == currentIndex);
            items.add(ti);
        }
        // Starts the background duration load. The returned list holds the same objects that load
        // fills in.
        submitItems(items);
        return items;
    }

    private boolean busy = false;
    private int dialogState = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 一次性提交列表 + 后台异步加载时长
     */
    private void submitItems(List<PlaylistAdapter.TrackItem> items) {
        // While busy, the list is resubmitted 200 ms later through refreshItems and is not stored
        // now, so several calls made while busy each queue their own retry.
        if (busy) {
            mainHandler.postDelayed(() -> refreshItems(items), 200);
            return;
        }
        allItems = items;
        dialogState = 0;

        // Cancels the refresh still queued from an earlier submission, so it cannot run after this
        // one.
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

        // Fallback so the dialog shows the list within 500 ms even if duration loading is slow. It
        // runs whatever delayedTask is current at that moment.
        Runnable timeoutTask2 = new Runnable() {
            @Override
            public void run() {
                if (delayedTask != null) {
                    mainHandler.removeCallbacks(delayedTask);
                    delayedTask.run();
                }
            }
        };
        mainHandler.postDelayed(timeoutTask2, 500);

        final List<PlaylistAdapter.TrackItem> itemsRef = items;
        final Runnable timeoutRef = timeoutTask2;
        // The executor has a single thread, so loads from repeated submissions run one after
        // another, never in parallel.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < itemsRef.size(); i++) {
                    PlaylistAdapter.TrackItem ti = itemsRef.get(i);
                    // Missing files and items that already have a duration are skipped.
                    // buildVideoItems resets duration to 0, so every available item is probed.
                    if (!ti.available || ti.duration != 0) continue;

                    int dur = MediaUtils.getDurationMs(ti.filePath);
                    if (dur > 0) {
                        ti.duration = dur;
                        // Counts loaded durations. Every fifth one pushes an interim refresh. With
                        // 12 found, the list refreshes after the 5th and 10th, then once more at
                        // the end.
                        dialogState++;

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
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interrupt stops probing, but the final refresh below is still
                            // posted.
                            break;
                        }
                    }
                }

                // The loop is done, so the 500 ms fallback is dropped and the final refresh runs
                // instead.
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
            File cacheDir = new File(getCacheDir(), "shared");
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Only direct children are deleted. Failures are ignored.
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
        // content Uris give null here, so the caller has to use copyUriToCache for them.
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
        try {
            // Only a _data path that exists on disk is returned. Otherwise the stream is copied
            // below.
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
            String name = uri.getLastPathSegment();
            if (name == null) name = "shared_video";
            // Keeps the part after the last colon. "video:123" becomes "123", then "123.mp4"
            // below.
            if (name.contains(":")) {
                name = name.substring(name.lastIndexOf(':') + 1);
            }
            // Drops any directory part, so "Movies/a.mp4" becomes "a.mp4".
            name = new File(name).getName();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) name = "shared_video";
            if (!name.contains(".")) name += ".mp4";

            File cacheDir = new File(getCacheDir(), "shared");
            if (!cacheDir.exists()) cacheDir.mkdirs();

            File outFile = new File(cacheDir, name);
            // The resolved file must sit directly inside cacheDir. Otherwise nothing is written
            // and null is returned.
            if (!outFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                return null;
            }
            InputStream in = getContentResolver().openInputStream(uri);
            if (in != null) {
                try {
                    // An existing cached file with the same name is overwritten.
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

    private TextureView textureView = null;

    private boolean audioOnly = false;
    private String closeLabel = "关闭";
    private int playerType = 0;
    private int aspectMode = 0;
    private int displayMode = 2;

    private long subtitleOffset = 0;

    /**
     * 加载保存的设置
     */
    private void loadSettings() {
        try {
            int modeIdx = settings.getPlayMode();
            // The modulo wraps large stored values: 4 % 3 = 1 gives LOOP_ONE. A negative value
            // throws and falls into the catch.
            playMode = playModes[modeIdx % playModes.length];
            playerType = settings.getDecodeType();
            aspectMode = settings.getAspectRatio();
            audioOnly = settings.isAudioOnly();
            displayMode = settings.getSpeedIndex();
            subtitleOffset = settings.getSubtitleOffset();
            closeLabel = settings.getEqualizerPreset();
        } catch (Exception e) {
            // Any failure resets every field, including ones that were already read.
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
            // Stores the ordinal, which loadSettings maps back through playModes.
            settings.saveActivitySettings(playMode.ordinal(), playerType, aspectMode, audioOnly,
                    displayMode, subtitleOffset);
        } catch (Exception ignored) {
        }
    }

}
