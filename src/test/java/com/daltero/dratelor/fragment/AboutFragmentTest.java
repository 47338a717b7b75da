/*
 * Writes three files into the parent folder of MyVideoApp.thumbsDir, opens the me tab of a full
 * MainActivity and drives its clean sheet with only the temp-file category switched on. The
 * sheet's size line must total the two temp files. The clean must delete them and keep the plain
 * mp4. The toast must repeat that size through about_cleaned_format.
 */
package com.daltero.dratelor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.widget.TextView;

import com.android.video.local.MyVideoApp;
import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The "me" tab's smart clean sheet: temp files found, their size shown, deleted, and the bytes freed reported. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /**
     * Writes a file of exactly size zero bytes, so the sizes the sheet adds up are known exactly.
     */
    private static File put(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void cleanSheetDeletesTempFilesAndReportsTheirSize() throws Exception {
        File videoDir = new File(MyVideoApp.thumbsDir).getParentFile();
        videoDir.mkdirs();
        File tmp = put(videoDir, "export_tmp.mp4", 3000);
        File temp = put(videoDir, "cut.temp", 2000);
        File kept = put(videoDir, "kept.mp4", 500);

        Ui.bindScanService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(3);
        Ui.settle();
        main.findViewById(R.id.item_clear_cache).performClick();
        Ui.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // export_tmp.mp4 at 3000 bytes plus cut.temp at 2000 bytes gives 5000, and kept.mp4's 500
        // bytes are not counted. formatFileSize builds the expected text in the same locale format
        // the app uses.
        String size = Formatter.formatFileSize(main, 5000);
        assertEquals(size, ((TextView) sheet.findViewById(R.id.tv_clean_temp_size)).getText().toString());

        // only the temp files this time
        ((SwitchCompat) sheet.findViewById(R.id.switch_thumbnail)).setChecked(false);
        ((SwitchCompat) sheet.findViewById(R.id.switch_large)).setChecked(false);
        sheet.findViewById(R.id.tv_clean_now).performClick();
        Ui.settle();
        assertFalse(tmp.exists() || temp.exists());
        assertTrue(kept.exists());
        assertEquals(main.getString(R.string.about_cleaned_format, size), Ui.toast());
    }
}
