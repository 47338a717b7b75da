/*
 * Tests VideoHistoryFragment over FinalDb. played writes a small file under external storage and
 * saves a VideoHistoryVO row with a chosen last access time. Each test adds the fragment to a bare
 * activity and waits for the adapter to fill, since the list is filled later than commitNow. rows
 * flattens the adapter's items into header titles with counts and video names, so order and
 * grouping are checked as one string.
 */
package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.android.video.VideoPlayActivity;
import com.android.video.local.VideoHistoryVO;
import com.daltero.dratelor.fragment.Ui;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/** The play history tab: the rows the player wrote, newest first under their dates; play one, delete one. */
@RunWith(RobolectricTestRunner.class)
public class VideoHistoryFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String played(String name, long time) throws Exception {
        // The file must exist; the row's href is its absolute path, which is what played returns
        // and the asserts compare.
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);
        VideoHistoryVO vo = new VideoHistoryVO(file.getAbsolutePath(), name);
        vo.setLast_access_time(time);
        FinalDb.create(app).save(vo);
        return file.getAbsolutePath();
    }

    /**
     * Moves the looper clock forward by ms, running anything due by then, such as the end of the
     * undo time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String rows(VideoHistoryAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (Object o : adapter.getItems()) {
            // Headers print as title(count), videos as their name, separated by spaces.
            sb.append(o instanceof VideoHistoryFragment.SectionHeader
                    ? ((VideoHistoryFragment.SectionHeader) o).title + "(" + ((VideoHistoryFragment.SectionHeader) o).count + ")"
                    : ((VideoHistoryVO) o).getName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void historyNewestFirstByDatePlaysWithTheHistoryAsPlaylistAndDeletesOne() throws Exception {
        // Midnight today; yesterday.mp4 is set an hour before it, so it falls under the second
        // header, while the other two are both today.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        String yesterday = played("yesterday.mp4", today.getTimeInMillis() - 3600000);
        // older is 1 ms before newest, so newest-first order within the day puts it second.
        String older = played("older.mp4", now - 1);
        String newest = played("newest.mp4", now);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoHistoryFragment fragment = new VideoHistoryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.getView().findViewById(R.id.vl);
        VideoHistoryAdapter adapter = (VideoHistoryAdapter) rv.getAdapter();
        // Up to 200 rounds of a 10 ms sleep and 10 ms of looper time until rows appear; 100 ms
        // more then lets later posts settle.
        for (int i = 0; i < 200 && adapter.getItemCount() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(100);
        // g6 / g7: the (hidden) titles of "today" and "yesterday".
        assertEquals("g6(2) newest.mp4 older.mp4 g7(1) yesterday.mp4", rows(adapter));

        // A tap plays the video with the history as playlist.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Position 2 is older.mp4, with the header at 0 and newest at 1. The playlist holds only
        // videos, across headers and in list order, so index 1 is older's place among them and not
        // its adapter position.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(older, play.getStringExtra("path"));
        assertEquals(Arrays.asList(newest, older, yesterday), play.getStringArrayListExtra("playlist"));
        assertEquals(1, play.getIntExtra("playlist_index", -1));

        // "删除记录" in a video's menu takes it off the list, and off the table once the undo time is over.
        rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.nw).performClick();
        // Position 4 is yesterday.mp4 (g6, newest, older, g7, yesterday), opened through its nw
        // menu; the row leaves at once while the g7 header still reads (1).
        Ui.tapInDialog("删除记录");
        assertEquals("g6(2) newest.mp4 older.mp4 g7(1)", rows(adapter));
        // 5100 ms passes the undo time; the loop then waits, off the looper, for the row to leave
        // the table.
        idle(5100);
        for (int i = 0; i < 200 && VideoHistoryVO.getAllDatas(app).size() == 3; i++) Thread.sleep(10);
        assertEquals(2, VideoHistoryVO.getAllDatas(app).size());
        // getAllDatas puts newest at index 0 here.
        assertEquals(newest, VideoHistoryVO.getAllDatas(app).get(0).getHref());
    }

    @Test
    public void aPlayedVideoShowsItsCodec() throws Exception {
        // The retriever reports video/hevc for this file, shown as H265; items index 1 is the only
        // video, after its date header.
        ShadowMediaMetadataRetriever.addMetadata(played("a.mp4", System.currentTimeMillis()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC_MIME_TYPE, "video/hevc");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoHistoryFragment fragment = new VideoHistoryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        VideoHistoryAdapter adapter = (VideoHistoryAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.vl)).getAdapter();
        for (int i = 0; i < 200 && adapter.getItemCount() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals("H265", ((VideoHistoryVO) adapter.getItems().get(1)).getCodec());
    }

    @Test
    public void aRecordDeletedJustBeforeLeavingIsStillDeleted() throws Exception {
        played("a.mp4", System.currentTimeMillis());
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        VideoHistoryFragment fragment = new VideoHistoryFragment();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.getView().findViewById(R.id.vl);
        for (int i = 0; i < 200 && rv.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(100);
        // Position 1 is the single video, just under its header.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nw).performClick();
        Ui.tapInDialog("删除记录");
        // the screen is left before the undo time is over
        screen.pause().stop().destroy();
        idle(5100);
        for (int i = 0; i < 200 && VideoHistoryVO.getAllDatas(app).size() == 1; i++) Thread.sleep(10);
        assertEquals(0, VideoHistoryVO.getAllDatas(app).size());
    }
}
