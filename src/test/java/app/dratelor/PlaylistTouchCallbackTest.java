package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.android.video.local.PODbHelper;
import com.android.video.local.POMediaVO;
import com.android.video.local.SortOption;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The custom order of the "video files" list: a row dragged under it keeps its place in the database. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTouchCallbackTest {

    @Test
    public void aDragUnderTheCustomOrderIsKeptInTheDatabase() throws Exception {
        TableUtils.clearTable(PODbHelper.getInstance().getConnectionSource(), POMediaVO.class);
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            POMediaVO vo = new POMediaVO("/sdcard/Movies/" + name);
            vo.file_size = 1 << 20;
            new PODbHelper<POMediaVO>().insert(vo);
        }
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        VideoListAdapter adapter = new VideoListAdapter(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        MediaSortController controller = new MediaSortController(activity, adapter, executor, new Handler(Looper.getMainLooper()));
        PlaylistTouchCallback callback = new PlaylistTouchCallback(adapter, controller, new ItemActionHelper(activity),
                new PlaylistTouchCallback.SwipeListener() {
                    @Override public void onSwipeLeft(POMediaVO media, int position) {}
                    @Override public void onSwipeRight(POMediaVO media, int position) {}
                });
        adapter.updateMedias(POMediaVO.getAllSortFiles(SortOption.NAME_ASC), null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);

        assertFalse(callback.isLongPressDragEnabled());
        controller.setSortOption(SortOption.CUSTOM);
        assertTrue(callback.isLongPressDragEnabled());
        assertEquals(ItemTouchHelper.UP | ItemTouchHelper.DOWN, callback.getDragDirs(list, first));
        assertTrue(callback.onMove(list, first, list.findViewHolderForAdapterPosition(2)));
        callback.clearView(list, first);
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        List<String> order = new ArrayList<>();
        for (POMediaVO vo : POMediaVO.getAllSortFiles(SortOption.CUSTOM)) order.add(vo.title);
        assertEquals(List.of("b.mp4", "c.mp4", "a.mp4"), order);
    }
}
