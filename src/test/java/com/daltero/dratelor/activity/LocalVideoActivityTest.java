/*
 * Tests for LocalVideoActivity, which lists video files found under external storage for a path,
 * an optional suffix and a title given as intent extras. file() writes files whose header, size
 * and modification time decide whether and where the activity lists them. open builds the activity
 * and idles the main looper so posted work has run before the list is read. row lays the list out
 * to reach one row's view. VIP state is switched through OrderBeanV2.setViPForTest and turned off
 * after each test. The export check compares how many files LanSongFileUtil.getCreateFileDir()
 * holds before and after.
 */
package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.daltero.dratelor.R;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.xvx.sdk.payment.vo.OrderBeanV2;
import com.daltero.dratelor.fragment.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The finder for videos other apps left in their folders: listing, play, and the VIP check before share and export. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoActivityTest {
    /**
     * A cache folder under external storage whose files have no extension; both tests open it with
     * a null suffix.
     */
    static final String DOUYIN = "/Android/data/com.ss.android.ugc.aweme/cache/cache";

    @After
    public void tearDown() {
        // Turns VIP off so a paid state set by one test cannot reach the next.
        OrderBeanV2.setViPForTest(false);
    }

    /** A file under external storage; with a video header ("ftyp" box) when asked. */
    static File file(String path, int size, boolean videoHeader, long modified) throws Exception {
        // Paths are relative to external storage, which TestMyApp mounts and registers before the
        // app starts.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Copies the 12-byte start of an MP4 ftyp box into the zero-filled buffer; ISO-8859-1 maps
        // each character to one byte, so exactly 12 bytes are copied.
        if (videoHeader) System.arraycopy("\0\0\0\u0018ftypmp42".getBytes("ISO-8859-1"), 0, bytes, 0, 12);
        Files.write(file.toPath(), bytes);
        // The modification time sets the list order; the first test relies on newest first.
        file.setLastModified(modified);
        return file;
    }

    static LocalVideoActivity open(String path, String suffix, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalVideoActivity.class)
                .putExtra("path", path).putExtra("suffix", suffix).putExtra("title", title);
        LocalVideoActivity activity = Robolectric.buildActivity(LocalVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<String> names(BaseQuickAdapter adapter) {
        List<String> names = new ArrayList<>();
        // The adapter's data is expected to hold File objects; anything else makes this cast
        // throw.
        for (Object f : adapter.getData()) names.add(((File) f).getName());
        return names;
    }

    static View row(LocalVideoActivity activity, int position) {
        // Reads the activity's rv field directly, so it must stay reachable from this package.
        RecyclerView rv = activity.rv;
        // Measuring and laying out at 720×1280 creates the view holders; without it
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheVideosLeftInTheFoldersItReads() throws Exception {
        // Douyin's cache: no extensions, so files are told by their header (and must be over 50 KB).
        File older = file(DOUYIN + "/v1", 60 * 1024, true, 1_600_000_000_000L);
        File newer = file(DOUYIN + "/sub/v2", 60 * 1024, true, 1_700_000_000_000L);
        // Large enough but with no header, so it must be left out.
        file(DOUYIN + "/data", 60 * 1024, false, 1_700_000_000_000L);
        // Has a header but at 10 KB is under the 50 KB floor, so it must be left out.
        file(DOUYIN + "/small", 10 * 1024, true, 1_700_000_000_000L);
        // A duration of 65000 ms is 65 s, which the row shows as " 00:01:05 ".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(newer.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        LocalVideoActivity activity = open(DOUYIN, null, "抖音小视频");
        BaseQuickAdapter adapter = (BaseQuickAdapter) activity.rv.getAdapter();
        // Only the two qualifying files remain, newer first by modification time.
        assertEquals(Arrays.asList(newer.getName(), older.getName()), names(adapter));
        assertTrue(Ui.texts(row(activity, 0)).contains(" 00:01:05 "));
        assertEquals(View.VISIBLE, activity.vg_tip.getVisibility());

        // WeChat with an extension: its fixed folders, including the video folder of each account folder.
        file("/tencent/MicroMsg/0a1b2c/video/clip.mp4", 1024, false, 1_700_000_000_000L);
        // Ends in mp4 but lies in the account's image folder, so it must not be listed.
        file("/tencent/MicroMsg/0a1b2c/image/pic.mp4", 1024, false, 1_700_000_000_000L);
        // Nothing sits in the given path itself; clip.mp4 is found only through the account
        // folder's video folder.
        activity = open("/tencent/MicroMsg/WeiXin/", "mp4", "微信小视频");
        assertEquals(Arrays.asList("clip.mp4"), names((BaseQuickAdapter) activity.rv.getAdapter()));
        assertEquals(View.GONE, activity.vg_tip.getVisibility());

        // A tap plays the video.
        row(activity, 0).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The played file's name must appear in the started intent's URI form; the URI is also the
        // failure message.
        assertTrue(play.toUri(0), play.toUri(0).contains("clip.mp4"));
    }

    @Test
    public void shareAndExportMeetTheVipCheck() throws Exception {
        File video = file(DOUYIN + "/v1", 60 * 1024, true, 1_700_000_000_000L);
        LocalVideoActivity activity = open(DOUYIN, null, "抖音小视频");
        // A snapshot of the export folder, so the test can show that nothing is copied while
        // unpaid and exactly one file is copied once paid.
        File[] before = new File(LanSongFileUtil.getCreateFileDir()).listFiles();

        // Unpaid: each asks for VIP; nothing is shared or copied.
        row(activity, 0).findViewById(R.id.iv_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The VIP prompt is found by its text among the dialog's views; dismissing it lets the
        // next dialog be the latest one.
        assertTrue(Ui.texts(dialog.getWindow().getDecorView()).contains("分享无水印视频"));
        dialog.dismiss();
        row(activity, 0).findViewById(R.id.iv_export).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(Ui.texts(dialog.getWindow().getDecorView()).contains("导出无水印视频"));
        dialog.dismiss();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Equal counts show that the unpaid export copied nothing.
        assertEquals(before.length, new File(LanSongFileUtil.getCreateFileDir()).listFiles().length);

        // Paid (only the test sets the billing stand-in so): share sends the video, export copies it.
        OrderBeanV2.setViPForTest(true);
        row(activity, 0).findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        row(activity, 0).findViewById(R.id.iv_export).performClick();
        // A successful export shows a dialog with the success text.
        assertTrue(Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("导出成功"));
        File[] after = new File(LanSongFileUtil.getCreateFileDir()).listFiles();
        assertEquals(before.length + 1, after.length);
        boolean copied = false;
        // Some new file must carry the prefix 抖音导出_ and match the source's length byte for byte.
        for (File f : after) copied |= f.getName().startsWith("抖音导出_") && f.length() == video.length();
        assertTrue(copied);
    }
}
