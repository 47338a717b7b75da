/*
 * Tests the search screen against rows put straight into the media table, without any scan. row()
 * writes a file of the given size, builds a POMediaVO from it, sets its modification time and
 * parent path, and inserts it. open() starts the screen with keyword and title extras, and
 * titles() reads the adapter's current list. search() types into the keyword box and presses the
 * button, while action() opens a row's action sheet and picks an entry. The expected lists show
 * which rows match and in what order.
 */
package com.android.video.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.video.VideoPlayActivity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.daltero.dratelor.R;
import com.j256.ormlite.table.TableUtils;
import com.daltero.dratelor.fragment.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search screen: the media rows whose path holds the keyword, and the actions on one row. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchActivityTest {

    @Before
    public void setUp() throws Exception {
        // The database helper outlives each test, so without this, rows from an earlier test would
        // appear in the results.
        TableUtils.clearTable(PODbHelper.getInstance().getConnectionSource(), POMediaVO.class);
    }

    /** A media row for a file of this size under external storage. */
    static POMediaVO row(String path, int size, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        POMediaVO vo = new POMediaVO(file);
        // Set explicitly, so the expected order depends on the given number rather than the file's
        // real timestamp.
        vo.last_modify_time = modified;
        vo.parent_path = file.getParent();
        new PODbHelper<POMediaVO>().insert(vo);
        return vo;
    }

    static VideoSearchActivity open(String keyword) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSearchActivity.class)
                .putExtra("keyword", keyword).putExtra("title", "微信");
        return Robolectric.buildActivity(VideoSearchActivity.class, intent).setup().get();
    }

    static List<String> titles(VideoSearchActivity activity) {
        List<String> titles = new ArrayList<>();
        // The adapter is cast raw, and each item is cast to POMediaVO to read its title.
        for (Object vo : ((BaseQuickAdapter) activity.rv.getAdapter()).getData()) titles.add(((POMediaVO) vo).title);
        return titles;
    }

    static void search(VideoSearchActivity activity, String text) {
        activity.etKeyword.setText(text);
        activity.btnSearch.performClick();
    }

    /** Opens the row's action sheet and taps the action with this title. */
    static void action(VideoSearchActivity activity, int position, String title) {
        RecyclerView rv = activity.rv;
        // Measured and laid out at 720x1280 so that a view holder exists for the position before
        // it is clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        Ui.tapInDialog(title);
    }

    @Test
    public void findsTheRowsWhosePathHoldsTheKeyword() throws Exception {
        // The expected result c.mp4, a.mp4 follows modification times 3000 over 1000. "WeiXin"
        // matches "weixin" despite its case. small.mp4 matches the path but is only 1 KB, and it
        // is expected to be absent.
        row("Video/weixin/a.mp4", 60 * 1024, 1000);
        row("Video/WeiXin/c.mp4", 60 * 1024, 3000);
        row("Video/qq/b.mp4", 60 * 1024, 2000);
        row("Video/weixin/small.mp4", 1024, 4000);

        VideoSearchActivity activity = open("weixin");
        assertEquals("微信", activity.getTitle().toString());
        assertEquals(Arrays.asList("c.mp4", "a.mp4"), titles(activity));

        // A blank keyword keeps the last search; a keyword without hits empties the list.
        search(activity, "  ");
        assertEquals(Arrays.asList("c.mp4", "a.mp4"), titles(activity));
        search(activity, "qq");
        assertEquals(Arrays.asList("b.mp4"), titles(activity));
        search(activity, "nothing");
        assertEquals(0, titles(activity).size());

        // Started without a keyword, nothing is searched.
        assertEquals(0, titles(open(null)).size());
    }

    @Test
    public void playRenameAndDeleteARow() throws Exception {
        POMediaVO vo = row("Video/weixin/a.mp4", 60 * 1024, 1000);
        row("Video/weixin/b.mp4", 60 * 1024, 2000);
        VideoSearchActivity activity = open("weixin");

        // Position 1 is a.mp4, since b.mp4 (time 2000) is listed before it (time 1000).
        action(activity, 1, "播放");
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.toUri(0).contains("a.mp4"));

        // Rename keeps the extension and moves the row to the new path.
        action(activity, 1, "重命名");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText("trip");
        Ui.tapInDialog("确定");
        // The renamed file is expected in the same folder, so only the name changes.
        File renamed = new File(new File(vo.path).getParent(), "trip.mp4");
        assertTrue(renamed.exists());
        // The renamed row keeps position 1, behind b.mp4.
        assertEquals(Arrays.asList("b.mp4", "trip.mp4"), titles(activity));
        // Queries the table itself, showing that the stored path changed and not only the
        // displayed list.
        assertEquals(renamed.getAbsolutePath(), POMediaVO.getSearchFiles("trip").get(0).path);

        // Delete asks first, then removes the file, its row and the list entry.
        action(activity, 1, "删除");
        Ui.tapInDialog("确定");
        // Polls for up to 5 s, idling the main looper every 20 ms, until a single row is left; if
        // time runs out, the assertions after the loop fail.
        long end = System.currentTimeMillis() + 5000;
        while (titles(activity).size() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("b.mp4"), titles(activity));
        assertFalse(renamed.exists());
        assertEquals(0, POMediaVO.getSearchFiles("trip").size());
    }
}
