/*
 * Checks SucExportActivity on a clip written by ExportActivityTest.clip. It covers the two info
 * lines, the button that sends the user to the main screen's works tab, and a delete that happens
 * only after the confirmation dialog's positive button. The open helper builds each screen from
 * the title and dstVideo extras. A second screen on the same file is used for the delete.
 */
package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/** The export result: what it shows of the output, the works list button and the delete. */
@RunWith(RobolectricTestRunner.class)
public class SucExportActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SucExportActivity open(String video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SucExportActivity.class)
                .putExtra("title", "压缩").putExtra("dstVideo", video);
        return Robolectric.buildActivity(SucExportActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheOutputOpensTheMainScreenAndDeletesAfterConfirmation() throws Exception {
        String video = ExportActivityTest.clip(tmp.getRoot(), "out.mp4", "160x120");
        SucExportActivity screen = open(video);
        // The expected size is the file length in KB with three decimals and a US decimal point,
        // so a 2560-byte file would read 2.500KB. It follows the duration after two spaces.
        String size = String.format(Locale.US, "%.3fKB", new File(video).length() / 1024.0);
        assertEquals("2.5秒  " + size, ((TextView) screen.findViewById(R.id.tv_video_info_1)).getText().toString());
        assertEquals("视频位置：" + video, ((TextView) screen.findViewById(R.id.tv_video_info_2)).getText().toString());

        screen.findViewById(R.id.btn_video_list).performClick();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Tab index 2 is the works tab, the one MyVideoFragmentTest reaches with selectTab(2).
        assertEquals(2, main.getIntExtra("select_tab", -1));

        // Two seconds pass on the main looper before a fresh screen on the same video is opened
        // for the delete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen = open(video);
        screen.findViewById(R.id.btn_video_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing delete only shows the dialog, so the file must still be there until the
        // positive button is pressed.
        assertTrue(new File(video).exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(video).exists());
        assertTrue(screen.isFinishing());
    }
}
