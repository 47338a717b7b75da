/*
 * Fills the works folder from LanSongFileUtil.getCreateFileDir with files of set sizes and
 * modification times, opens MainActivity on tab 2 and reads the works list from the adapter's
 * data. The same list is then checked after a size sort, after a rename that first refuses an
 * empty name, and after a delete confirmed in a dialog. Storage permissions, including
 * MANAGE_EXTERNAL_STORAGE, are granted before the screen is built.
 */
package com.daltero.dratelor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.nil.sdk.utils.AskPermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The works tab: the files in the works folder, sorted, renamed (an empty name refused) and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoFragmentTest {

    private static void put(File dir, String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        // The modification time is set after writing, since the write itself leaves it at the
        // current time and the newest-first order would not be under the test's control.
        f.setLastModified(modified);
    }

    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter's File data rather than from the visible rows, so the order
        // is checked regardless of layout.
        for (Object f : ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData()) names.add(((File) f).getName());
        return names;
    }

    private static void openMenu(RecyclerView rv, int position) {
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        Ui.settle();
    }

    @Test
    public void listsSortsRenamesAndDeletesTheWorks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AskPermissionUtil.storagePermissions);
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        File dir = new File(LanSongFileUtil.getCreateFileDir());
        // Files left by earlier runs are removed, so only this test's five files decide the list.
        for (File old : dir.listFiles()) old.delete();
        long now = System.currentTimeMillis();
        // The ages are 1,000,000 ms for a_song, 2,000,000 for b_clip and 3,000,000 for c_note, so
        // newest first gives a_song, b_clip, c_note.
        put(dir, "b_clip.mp4", 3000, now - 2_000_000);
        put(dir, "a_song.mp3", 1000, now - 1_000_000);
        put(dir, "c_note.txt", 2000, now - 3_000_000);
        put(dir, ".draft.mp4", 10, now);
        put(dir, "voice.wav", 10, now);

        Ui.bindScanService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(2);
        Ui.settle();
        // tab 0 has views with the same ids: the works tab's own views are looked up
        View works = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyVideoFragment).findFirst().get().getView();
        RecyclerView rv = works.findViewById(R.id.rv);
        // newest first; hidden and wav files are not works
        assertEquals(List.of("a_song.mp3", "b_clip.mp4", "c_note.txt"), names(rv));

        works.findViewById(R.id.iv_sort).performClick();
        Ui.tapInDialog("文件大小（从大到小）");
        // By size, 3000 > 2000 > 1000 bytes gives b_clip, c_note, a_song.
        assertEquals(List.of("b_clip.mp4", "c_note.txt", "a_song.mp3"), names(rv));

        openMenu(rv, 1);
        Ui.tapInDialog("重命名");
        Dialog input = ShadowDialog.getLatestDialog();
        EditText name = input.findViewById(R.id.et);
        // Position 1 after the size sort is c_note.txt. The rename box offers the name without its
        // extension, and the extension is kept, so entering notes yields notes.txt in the same
        // place.
        assertEquals("c_note", name.getText().toString());
        name.setText("");
        input.findViewById(R.id.tv_ok).performClick();
        // An empty name is refused with this toast. The dialog stays open and the file keeps its
        // name.
        assertEquals("请输入文件名!", Ui.toast());
        assertTrue(input.isShowing());
        assertTrue(new File(dir, "c_note.txt").exists());
        name.setText("notes");
        input.findViewById(R.id.tv_ok).performClick();
        Ui.settle();
        assertFalse(input.isShowing());
        assertFalse(new File(dir, "c_note.txt").exists());
        assertEquals(List.of("b_clip.mp4", "notes.txt", "a_song.mp3"), names(rv));

        openMenu(rv, 0);
        Ui.tapInDialog("删除");
        Ui.tapInDialog("确定");
        assertFalse(new File(dir, "b_clip.mp4").exists());
        assertEquals(List.of("notes.txt", "a_song.mp3"), names(rv));
        // Deleting b_clip, at position 0, leaves two works, and the count line reads 2个作品.
        assertEquals("2个作品", ((android.widget.TextView) works.findViewById(R.id.tv_count)).getText().toString());
    }
}
