/*
 * Runs the video list fragment under Robolectric against a real media table that holds three rows,
 * written before each test. The scan service is bound by hand, and the fragment is added to a bare
 * activity. Each test acts through the fragment's views and reads the result from the list
 * adapter's media, its item count and the texts shown. Loading happens off the main thread, so the
 * helpers poll with short real sleeps while idling the paused main looper. Where the fragment
 * posts delayed work, they advance the looper's clock instead.
 */
package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.video.VideoPlayActivity;
import com.android.video.local.PODbHelper;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.SortOption;
import com.daltero.dratelor.fragment.Ui;
import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The "video files" tab: the library's videos listed, sorted, searched, played and deleted. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchFragmentTest {
    /**
     * The Robolectric application, used both to register the service binding and to read the
     * activities the fragment starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;
    private View root;
    /**
     * Read back from the fragment's list in showTheTab; every test checks titles and counts
     * through it.
     */
    private VideoListAdapter adapter;

    /** A video file in the storage and its row, as the scan writes them. */
    private static void row(String dir, String name, long size, int durationMs, int width, int height) throws Exception {
        // Placed under the emulated external storage, so the row's parent_path ends in the given
        // folder name; the dir: search later matches on that name.
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        // Sixteen bytes only make the file exist; size, length and resolution come from the fields
        // set below, not from the content.
        Files.write(file.toPath(), new byte[16]);
        POMediaVO vo = new POMediaVO(file);
        // title_key holds the lowercased pinyin of the name's first character, for "beach.mp4" the
        // one of "b".
        vo.title_key = PinyinUtils.getPinyin(name.substring(0, 1)).toLowerCase();
        vo.parent_path = file.getParent();
        vo.file_size = size;
        vo.duration = durationMs;
        vo.width = width;
        vo.height = height;
        // The row goes in through the app's own database helper, so the fragment's query finds it.
        new PODbHelper<POMediaVO>().insert(vo);
    }

    @Before
    public void showTheTab() throws Exception {
        // The database helper is one for the process, so rows of an earlier test are dropped.
        TableUtils.clearTable(PODbHelper.getInstance().getConnectionSource(), POMediaVO.class);
        // Sizes are shifts: 2 << 20 is 2097152 bytes (2 MiB), 500 << 10 is 512000 bytes and 20 <<
        // 20 is 20 MiB. The lengths are 10 min, 30 s and 5 s; every size and length search below
        // rests on these numbers.
        row("Movies", "beach.mp4", 2 << 20, 600000, 1920, 1080);
        row("DCIM", "cat.mkv", 500 << 10, 30000, 1280, 720);
        row("Movies", "ad.mp4", 20 << 20, 5000, 1280, 720);
        // Robolectric does not start a service on bindService. Registering the created service's
        // binder for its component lets the fragment's bind connect to it.
        SmService service = Robolectric.buildService(SmService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmService.class), service.onBind(null));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoSearchFragment fragment = new VideoSearchFragment();
        // commitNow attaches the fragment and builds its view at once, so getView is not null on
        // the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        root = fragment.getView();
        adapter = (VideoListAdapter) ((RecyclerView) root.findViewById(R.id.v2)).getAdapter();
        // The three rows load in the background, so the list may still be empty at this point.
        waitForList(3);
    }

    private void waitForList(int count) throws InterruptedException {
        // The deadline is in wall-clock time, 10 s, because the loading runs on other threads that
        // the looper's fake clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (adapter.getItemCount() != count) {
            assertTrue("list of " + count + " not shown", System.currentTimeMillis() < end);
            // The short sleep lets the background work progress; idle then runs what it posted to
            // the main thread, such as the new list.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /** Lets the list lay out its rows again. */
    private static void settle() {
        // Advancing the main looper by 100 ms runs posted and delayed layout work, so view holders
        // exist before a test looks them up by position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles come in adapter order, which is the order shown on screen.
        for (POMediaVO vo : adapter.getMedias()) titles.add(vo.title);
        return titles;
    }

    private void search(String query) {
        ((EditText) root.findViewById(R.id.iq)).setText(query);
        // The text change may post its filtering with a delay. Advancing 400 ms runs any task due
        // by then, and each assertion after a search relies on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void sortBy(String label, String firstTitle) throws InterruptedException {
        root.findViewById(R.id.m_).performClick();
        Ui.tapInDialog(label);
        // The re-sort finishes off the main thread, so the list is polled within a 10 s wall-clock
        // deadline.
        long end = System.currentTimeMillis() + 10000;
        // Only the head of the list is awaited; the caller asserts the full order.
        while (!titles().get(0).equals(firstTitle)) {
            assertTrue("not sorted by " + label, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsSortsAndSearchesTheLibrary() throws Exception {
        // The default order is by name, A to Z: ad, beach, cat.
        assertEquals(List.of("ad.mp4", "beach.mp4", "cat.mkv"), titles());
        // The summary line shows the count 3 and the sort label "名称 A→Z" (name A to Z).
        assertEquals("3个视频 | ≥50.00KB | 名称 A→Z", ((TextView) root.findViewById(R.id.wj)).getText().toString());

        // By size, largest first: ad at 20 MiB, beach at 2 MiB, cat at 512000 bytes.
        sortBy("大小 从大到小", "ad.mp4");
        assertEquals(List.of("ad.mp4", "beach.mp4", "cat.mkv"), titles());
        // By length, longest first: beach at 600000 ms, cat at 30000 ms, ad at 5000 ms.
        sortBy("时长 从长到短", "beach.mp4");
        assertEquals(List.of("beach.mp4", "cat.mkv", "ad.mp4"), titles());
        assertTrue(((TextView) root.findViewById(R.id.wj)).getText().toString().endsWith("时长 从长到短"));

        // ">1mb" keeps the two files over 1 MiB, beach (2 MiB) and ad (20 MiB), still in the
        // length order picked above.
        search(">1mb");
        assertEquals(List.of("beach.mp4", "ad.mp4"), titles());
        // The result text starts with the query in quotes and the count 2.
        assertTrue(((TextView) root.findViewById(R.id.a0a)).getText().toString().startsWith("搜索\">1mb\"找到 2 个结果"));

        search("zzzz");
        // A query that matches no row empties the list, shows the view checked next and sets
        // "未找到相关视频" (no matching videos).
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ie).getVisibility());
        assertEquals("未找到相关视频", ((TextView) root.findViewById(R.id.zu)).getText().toString());

        // After this click and 400 ms of looper time, all three rows are back and the empty view
        // is gone.
        root.findViewById(R.id.lx).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(3, adapter.getItemCount());
        assertEquals(View.GONE, root.findViewById(R.id.ie).getVisibility());
    }

    @Test
    public void searchSyntaxFiltersByFolderTypeResolutionAndExcludedWords() {
        // dir:movies keeps the two files under Movies, in name order.
        search("dir:movies");
        assertEquals(List.of("ad.mp4", "beach.mp4"), titles());
        // mime:matroska matches only the .mkv file.
        search("mime:matroska");
        assertEquals(List.of("cat.mkv"), titles());
        // 1080p matches beach, the only 1920×1080 row.
        search("1080p");
        assertEquals(List.of("beach.mp4"), titles());
        // A word with a leading minus drops matches: mp4 alone gives ad and beach, and -beach
        // removes beach.
        search("mp4 -beach");
        assertEquals(List.of("ad.mp4"), titles());
        // Terms combine: under 1 MiB leaves cat (512000 bytes), which is also the 720-high row
        // that 720p asks for.
        search("<1mb 720p");
        assertEquals(List.of("cat.mkv"), titles());
        // a number with a length unit is a length, not a size
        search("<10s mp4");
        // Under 10 s is only ad at 5 s; cat at 30 s falls out.
        assertEquals(List.of("ad.mp4"), titles());
        // Under 5 min keeps ad (5 s) and cat (30 s) and drops beach (10 min).
        search("<5min");
        assertEquals(List.of("ad.mp4", "cat.mkv"), titles());
    }

    @Test
    public void aMonthDayOrRegexSearchFindsItsVideos() {
        // the day the rows were written, as a user types it: "12-5" or "3-17"
        String day = new java.text.SimpleDateFormat("M-d").format(new java.util.Date(adapter.getMedias().get(0).last_modify_time));
        search(day);
        assertEquals(List.of("ad.mp4", "beach.mp4", "cat.mkv"), titles());
        // re: takes a regular expression on the title, and ^b matches only beach.mp4.
        search("re:^b");
        assertEquals(List.of("beach.mp4"), titles());
    }

    @Test
    public void leavingTheTabWithTheFilterPanelOpenDoesNotCrash() {
        // Focus on the search field is what makes the checked view visible; the fragment is then
        // removed in that state.
        root.findViewById(R.id.iq).requestFocus();
        settle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.q8).getVisibility());
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().getFragments().get(0)).commitNow();
        // The test passes if running 300 ms of looper work after the removal throws nothing; no
        // assertion follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aTapPlaysTheListAndSelectedVideosAreDeleted() throws Exception {
        RecyclerView list = root.findViewById(R.id.v2);
        // Position 1 in name order is beach.mp4.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        // Robolectric records started activities instead of launching them. The intent carries the
        // tapped path and all three paths as the playlist.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(adapter.getMedias().get(1).path, play.getStringExtra("path"));
        assertEquals(3, play.getStringArrayListExtra("playlist").size());

        // The files are taken before the delete, since the adapter's media change afterwards.
        File ad = new File(adapter.getMedias().get(0).path);
        File beach = new File(adapter.getMedias().get(1).path);
        // A long press on ad starts selection, and a plain tap on beach adds it, giving "已选2项" (2
        // selected).
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        settle();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("已选2项", ((TextView) root.findViewById(R.id.a0c)).getText().toString());
        root.findViewById(R.id.ci).performClick();
        Ui.tapInDialog("删除");
        // The delete runs off the main thread, so the test waits for a list of one.
        waitForList(1);
        assertEquals(List.of("cat.mkv"), titles());
        // Both files are gone from storage, and their rows from the table, leaving one row.
        assertFalse(ad.exists() || beach.exists());
        assertEquals(1, POMediaVO.getAllSortFiles().size());
        assertEquals(View.GONE, root.findViewById(R.id.xg).getVisibility());
    }

    @Test
    public void aDragUnderTheCustomOrderIsKeptInTheDatabase() throws Exception {
        RecyclerView list = root.findViewById(R.id.v2);
        // the list's touch helper and the callback the fragment gave it
        ItemTouchHelper.Callback touch = null;
        // ItemTouchHelper attaches itself as an item decoration, so it is found among the list's
        // decorations, and its private mCallback is read by reflection.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                touch = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
            }
        }
        // Drag on long press is off under the default sort.
        assertFalse(touch.isLongPressDragEnabled());

        // the custom order lists the rows as first written; a drag (the helper's calls) takes the first to the end
        root.findViewById(R.id.m_).performClick();
        Ui.tapInDialog(SortOption.CUSTOM.label);
        // Picking the custom order turns long-press drag on at once, before the list is reordered.
        assertTrue(touch.isLongPressDragEnabled());
        long end = System.currentTimeMillis() + 10000;
        // The custom order is insertion order: beach, cat, ad.
        while (!titles().equals(List.of("beach.mp4", "cat.mkv", "ad.mp4"))) {
            assertTrue("not in the custom order: " + titles(), System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // onMove from position 0 to 2 moves beach to the end, giving cat, ad, beach in the adapter
        // right away. clearView then ends the drag, as the helper does on release.
        assertTrue(touch.onMove(list, first, list.findViewHolderForAdapterPosition(2)));
        touch.clearView(list, first);
        assertEquals(List.of("cat.mkv", "ad.mp4", "beach.mp4"), titles());

        List<String> kept = new ArrayList<>();
        // kept starts empty, so the loop reads at least once. The custom-order query is polled
        // until it equals the shown titles, under the same deadline set before the sort.
        while (!kept.equals(titles())) {
            assertTrue("order not kept: " + kept, System.currentTimeMillis() < end);
            Thread.sleep(10);
            kept.clear();
            for (POMediaVO vo : POMediaVO.getAllSortFiles(SortOption.CUSTOM)) kept.add(vo.title);
        }
    }
}
