/*
 * Runs the folder list fragment, the tab host and the folder activity under Robolectric. The media
 * table holds three rows: two videos in Movies, one with a real thumbnail file, and one in
 * DCIM/Camera. Tests act through the views and read the adapter's items as space-joined names, in
 * which a row of type 400 prints as up. They cover folder counts and sizes, thumbnail loading
 * through Glide, and opening and searching a folder. They also cover rename and delete through a
 * video's menu, paging to a folder from the tab host, and the grid layout's menu button.
 */
package com.android.video.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daltero.dratelor.R;
import com.j256.ormlite.table.TableUtils;
import com.daltero.dratelor.fragment.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import app.dratelor.MediaListAdapter;
import app.dratelor.ModelLoaders;
import app.dratelor.TabPagerAdapter;
import app.dratelor.VideoConfig;

/** The folders tab and the folder screen: folders from the media database, a folder's videos, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class VideoDirFragmentTest {
    /**
     * Set in writeRows; the tests compare paths under it.
     */
    private File movies;
    private File beach;
    /**
     * Named by md5Hex of beach's absolute path in the thumbnails folder; the folder screen test
     * expects it to go with the video.
     */
    private File beachThumb;

    /** A video file in the storage and its row, as the scan writes them. */
    private static POMediaVO row(File file, String thumb, long modified) throws Exception {
        // Parent folders are made first, since Files.write does not create them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);
        POMediaVO vo = new POMediaVO(file);
        vo.parent_path = file.getParent();
        // 1 << 20 is 1048576 bytes, so the two Movies videos total 2 MiB, shown as 2.00MB; 60000
        // ms shows as 00:01:00.
        vo.file_size = 1 << 20;
        vo.duration = 60000;
        vo.thumb_path = thumb;
        vo.last_modify_time = modified;
        new PODbHelper<POMediaVO>().insert(vo);
        return vo;
    }

    @Before
    public void writeRows() throws Exception {
        // The database helper is one for the process, so rows of an earlier test are dropped.
        TableUtils.clearTable(PODbHelper.getInstance().getConnectionSource(), POMediaVO.class);
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        beach = new File(movies, "beach.mp4");
        beachThumb = new File(MyVideoApp.thumbsDir, SmService.md5Hex(beach.getAbsolutePath()));
        beachThumb.getParentFile().mkdirs();
        // A 6×4 PNG written with the JVM's ImageIO; the row later shows it decoded and cropped to
        // 112×112.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", beachThumb);
        row(beach, beachThumb.getAbsolutePath(), 3000);
        // Only beach gets a thumbnail path; the other two rows pass null.
        row(new File(movies, "cat.mp4"), null, 2000);
        row(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), null, 1000);
    }

    @After
    public void tearDown() {
        // Glide keeps one instance for the process, and tearing it down lets the next test build a
        // fresh one.
        Glide.tearDown();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String names(MediaListAdapter adapter, boolean dirs) {
        StringBuilder sb = new StringBuilder();
        for (POMediaVO vo : adapter.getItems()) {
            // Rows of type 400 print "up"; others print their folder name when dirs is true, and
            // their file name otherwise.
            sb.append(vo.type == 400 ? "up" : new File(dirs ? vo.parent_path : vo.path).getName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void foldersWithCountsOpenToTheirVideosAreSearchedAndRenamedOrDeleted() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoDirFragment fragment = new VideoDirFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the due work of the folder load.
        idle(10);
        RecyclerView rv = fragment.getView().findViewById(R.id.rv);
        MediaListAdapter adapter = (MediaListAdapter) rv.getAdapter();

        // One row per folder, sorted by name, with its video count.
        assertEquals("Camera Movies", names(adapter, true));
        // getDirInfos is keyed by absolute folder path.
        assertEquals(2, adapter.getDirInfos().get(movies.getAbsolutePath()).fileCount);
        // Row 1 is Movies: 2 items and 2 × 1048576 bytes, shown as 2.00MB.
        assertEquals("2 项 · 2.00MB", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.a2p)).getText().toString());
        // The folder's thumbnail file lands in its row through ImageLoader (Glide, with the app's GlideAppModule in).
        ImageView folderThumb = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.z2);
        // Up to 250 rounds, each a 20 ms real sleep and 10 ms of looper time, until the drawable
        // is a bitmap 112 wide instead of the placeholder.
        for (int i = 0; i < 250 && !(folderThumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) folderThumb.getDrawable()).getBitmap().getWidth() == 112); i++) {
            idle(10);
            Thread.sleep(20);
        }
        // the image decoded and cropped to the row's 112×112 request (the placeholder is 24×24)
        Bitmap shown = ((BitmapDrawable) folderThumb.getDrawable()).getBitmap();
        assertEquals("112x112", shown.getWidth() + "x" + shown.getHeight());
        // Glide's registry lists at least one loader for ImageModel.
        assertFalse(Glide.get(activity).getRegistry().getModelLoaders(new ModelLoaders.ImageModel("a.mp4")).isEmpty());

        // A tap opens the folder: a "go up" row, then its videos.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // 300 ms lets the folder open.
        idle(300);
        assertEquals("up beach.mp4 cat.mp4", names(adapter, false));
        // the row's duration: 60000 ms
        assertEquals("00:01:00", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.a2l)).getText().toString().trim());
        ((EditText) fragment.getView().findViewById(R.id.et_search)).setText("cat");
        // After 400 ms the search "cat" leaves one video; the empty query after it restores both.
        idle(400);
        assertEquals("up cat.mp4", names(adapter, false));
        ((EditText) fragment.getView().findViewById(R.id.et_search)).setText("");
        idle(400);

        // Rename through the video's menu: an empty name is refused, a new one renames file and row.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nw).performClick();
        // Picks rename ("重命名") from the video's menu.
        Ui.tapInDialog("重命名");
        Dialog input = ShadowDialog.getLatestDialog();
        EditText name = input.findViewById(R.id.et);
        // The field starts with the name without its extension.
        assertEquals("beach", name.getText().toString());
        name.setText("");
        // An empty name leaves the dialog open and beach on disk.
        input.findViewById(R.id.tv_ok).performClick();
        assertTrue(input.isShowing());
        assertTrue(beach.exists());
        name.setText("trip");
        // "trip" renames beach.mp4 to trip.mp4 in the same folder, keeping the extension.
        input.findViewById(R.id.tv_ok).performClick();
        idle(100);
        File trip = new File(movies, "trip.mp4");
        assertFalse(beach.exists());
        assertTrue(trip.exists());
        List<POMediaVO> rows = POMediaVO.getDirFiles(movies.getAbsolutePath());
        assertEquals(2, rows.size());
        // The order from getDirFiles is not relied on, so the renamed row is picked by title.
        POMediaVO renamed = rows.get(0).title.equals("trip.mp4") ? rows.get(0) : rows.get(1);
        assertEquals(trip.getAbsolutePath(), renamed.path);

        // Delete through the menu: file, MediaStore row and row go.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nw).performClick();
        // Delete ("删除"), then confirm ("确定").
        Ui.tapInDialog("删除");
        Ui.tapInDialog("确定");
        assertFalse(trip.exists());
        List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(activity.getContentResolver()).getDeleteStatements();
        // The last delete statement on the content resolver has the renamed file's path as its
        // first selection argument.
        assertEquals(trip.getAbsolutePath(), deletes.get(deletes.size() - 1).getSelectionArgs()[0]);
        assertEquals(1, POMediaVO.getDirFiles(movies.getAbsolutePath()).size());
        assertEquals("up cat.mp4", names(adapter, false));

        // "Go up" shows the folders again.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // 300 ms lets the folder list load again.
        idle(300);
        assertEquals("Camera Movies", names(adapter, true));
    }

    @Test
    public void tabZeroHostsTheThreeTabsAndOpensAFolderInTheFoldersTab() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        // The files tab binds the scan service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmService.class),
                Robolectric.buildService(SmService.class).create().get().onBind(null));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoSegTabFragment host = new VideoSegTabFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        idle(100);
        ViewPager pager = host.getView().findViewById(R.id.view_pager);
        // The pager holds three pages.
        assertEquals(3, pager.getAdapter().getCount());

        // As the files tab does for a video's folder: tab 1 opens with the folder's videos.
        host.showDirectory(movies.getAbsolutePath());
        idle(400);
        // After 400 ms the pager shows page 1, and that page lists the Movies videos.
        assertEquals(1, pager.getCurrentItem());
        VideoDirFragment dirs = (VideoDirFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals("up beach.mp4 cat.mp4", names((MediaListAdapter) ((RecyclerView) dirs.getView().findViewById(R.id.rv)).getAdapter(), false));
    }

    @Test
    public void folderScreenListsOneFolderAndDeletesAVideoWithItsThumbnail() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // start3 only starts an activity; its intent is read back and built.
        VideoDirActivity.start3(host, movies.getAbsolutePath());
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        VideoDirActivity activity = Robolectric.buildActivity(VideoDirActivity.class, intent).setup().get();
        idle(10);
        assertEquals("视频目录", activity.getTitle().toString());
        // adapter and rv are read as fields of the activity.
        MediaListAdapter adapter = activity.adapter;
        assertEquals("up beach.mp4 cat.mp4", names(adapter, false));

        // A tap on a video opens its menu; "删除" asks, then deletes on a worker.
        activity.rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Ui.tapInDialog("删除");
        Ui.tapInDialog("确定");
        // Up to 200 rounds of a 10 ms sleep and 10 ms of looper time, until the count leaves 3
        // (the up row plus two videos).
        for (int i = 0; i < 200 && adapter.getItemCount() == 3; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertFalse(beach.exists());
        // The thumbnail file is deleted along with the video.
        assertFalse(beachThumb.exists());
        assertEquals(1, POMediaVO.getDirFiles(movies.getAbsolutePath()).size());
        assertEquals("up cat.mp4", names(adapter, false));
    }

    @Test
    public void inGridModeAFolderVideoShowsItsMenuButton() {
        // Grid mode is set before the fragment is added.
        VideoConfig.setGridMode(true);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoDirFragment fragment = new VideoDirFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle(10);
        RecyclerView rv = fragment.getView().findViewById(R.id.rv);
        // Position 1 in name order is Movies.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(300);
        assertEquals("up beach.mp4 cat.mp4", names((MediaListAdapter) rv.getAdapter(), false));
        // the grid's video row: its "more" button opens the video's menu
        View more = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nw);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The menu dialog holds the rename entry.
        assertTrue(Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "重命名") != null);
    }
}
