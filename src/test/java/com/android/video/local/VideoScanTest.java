/*
 * Checks the media scan under Robolectric. Each test empties the media table, then opens the
 * library tab so that it asks for a scan. runRequestedScan() takes the scan request the app made,
 * hosts that service itself and pumps the main looper until the rows are complete. video() writes
 * a file and registers its duration, size and first frame with the metadata shadow, so the scan
 * can read them. The second test instead checks that a change notification on the external video
 * URI leads to an incremental scan request.
 */
package com.android.video.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dratelor.MediaChangeObserver;
import app.dratelor.ScanManager;

/** The scan: video files in the storage folders become rows of the media database, with metadata and thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class VideoScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // The database helper is one for the process, so rows of an earlier test are dropped.
        TableUtils.clearTable(PODbHelper.getInstance().getConnectionSource(), POMediaVO.class);
        // Granted before the tab opens, because the tab starts its scan only once storage may be
        // read; the isScanning check after openTheLibrary depends on it.
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        // The files tab binds the scan service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmService.class),
                Robolectric.buildService(SmService.class).create().get().onBind(null));
        // setup() drives the activity to resumed, so the fragment that openTheLibrary adds later
        // is committed onto a live host.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Opens the library's tab host (tab 0 of the main screen), which starts the scan once it may read the storage. */
    private void openTheLibrary() {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VideoSegTabFragment()).commitNow();
        // Runs the work the fragment posts to the main thread while attaching, so the scan request
        // exists before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 60 KB file (above the 50 KB minimum size) whose metadata and first frame the media shadows give. */
    static File video(String path, int durationMs, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // 60 * 1024 = 61440 bytes of zeros; only the size matters, since the shadows answer
        // metadata by path and not by content.
        Files.write(file.toPath(), new byte[60 * 1024]);
        // The shadow keys metadata and frames by this data source, so it must be built from the
        // same absolute path the scan opens.
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        // The 64x48 frame at time 0 is what the scan can save as the thumbnail that the test later
        // requires to be non-empty.
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** Hosts the scan the app asked for, as the system would, until it posts its end and its rows are complete. */
    static void runRequestedScan(Application app) throws Exception {
        // Robolectric records startService calls instead of running them; this pops the oldest
        // one, which must name the scan service or the assertion fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SmService.class.getName(), intent.getComponent().getClassName());
        ServiceController<SmService> service = Robolectric.buildService(SmService.class, intent).create();
        List<Integer> states = new ArrayList<>();
        // The listener only records state codes; the test treats 2 as the end and requires 0 to be
        // the first state reported.
        service.get().addListener((state, vo) -> states.add(state));
        service.startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // The loop waits for both state 2 and rows whose metadata is filled, so the assertions
        // never see a row still lacking a duration or thumbnail. It idles the main looper every 20
        // ms and fails after 20 s.
        while (!states.contains(2) || !metadataComplete()) {
            assertTrue("scan did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, (int) states.get(0));
    }

    /**
     * Also returns true on an empty table, so with no rows the wait rests on state 2 alone.
     */
    private static boolean metadataComplete() {
        for (POMediaVO vo : POMediaVO.getAllSortFiles()) if (vo.duration == 0 || vo.thumb_path == null) return false;
        return true;
    }

    @Test
    public void scanStoresVideosWithMetadataAndThumbnailsAndDropsFilesGoneFromDisk() throws Exception {
        File trip = video("Movies/trip.mp4", 65000, 1920, 1080);
        File family = video("DCIM/Camera/家庭.mkv", 3000, 1280, 720);
        // The file under a dot-folder, and the .txt file of the same size, make the expected count
        // of 2 prove that both kinds are skipped.
        video(".private/hidden.mp4", 1000, 640, 480);
        Files.write(new File(trip.getParentFile(), "notes.txt").toPath(), new byte[60 * 1024]);

        openTheLibrary();
        // Checked after the request but before the service runs, so the flag must already be set
        // by the request itself.
        assertTrue(ScanManager.isScanning());
        runRequestedScan(app);
        assertFalse(ScanManager.isScanning());
        assertTrue(ScanManager.isLoaded());

        List<POMediaVO> rows = POMediaVO.getAllSortFiles();
        assertEquals(2, rows.size());
        POMediaVO first = rows.get(0);
        assertEquals(family.getAbsolutePath(), first.path);
        assertEquals("jia1", first.title_key);
        POMediaVO second = rows.get(1);
        assertEquals("trip.mp4", second.title);
        assertEquals(trip.getParent(), second.parent_path);
        assertEquals(65000, second.duration);
        assertEquals(1920, second.width);
        assertEquals(1080, second.height);
        // The expected thumbnail is named by the MD5 hex of the video's absolute path, inside the
        // app's thumbnails folder.
        File thumb = new File(MyVideoApp.thumbsDir, SmService.md5Hex(trip.getAbsolutePath()));
        assertEquals(thumb.getAbsolutePath(), second.thumb_path);
        assertTrue(thumb.length() > 0);

        // A full scan (the files tab's rescan button) drops the rows (and thumbnails) of files gone from disk.
        assertTrue(family.delete());
        // Only makes another start request; the runRequestedScan call that follows pops that
        // request and runs it.
        ScanManager.rescan(activity);
        runRequestedScan(app);
        rows = POMediaVO.getAllSortFiles();
        assertEquals(1, rows.size());
        assertEquals(trip.getAbsolutePath(), rows.get(0).path);
        // first was read before the rescan, so its thumb_path still names the thumbnail that must
        // now be gone.
        assertFalse(new File(first.thumb_path).exists());
    }

    @Test
    public void monitoringStartsAnIncrementalScanWhenTheVideosChange() {
        // Unregistered first, so the observer found below can only come from opening the tab.
        MediaChangeObserver.unregister(app);
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        openTheLibrary();
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(videos).isEmpty());
        // the tab's own first scan (asked for again as the tab resumes)
        Intent started = shadowOf(app).getNextStartedService();
        // Drains every start request made so far, requiring each one to be a full scan, so the
        // next popped intent can only come from the change notification.
        do {
            assertFalse(started.getBooleanExtra("incremental", false));
        } while ((started = shadowOf(app).getNextStartedService()) != null);
        app.getContentResolver().notifyChange(videos, null);
        // Advances the main looper's clock by 600 ms, so any delayed reaction to the notification
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent incremental = shadowOf(app).getNextStartedService();
        assertEquals(SmService.class.getName(), incremental.getComponent().getClassName());
        assertTrue(incremental.getBooleanExtra("incremental", false));
    }
}
