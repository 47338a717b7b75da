/*
 * Tests that run ExportActivity end to end on real media, which means ffmpeg and ffprobe must be
 * on the PATH. clip asks ffmpeg for a short test video with a tone. Each test fills an
 * ExportParameterBean whose title string resource selects the operation. run builds the activity,
 * and waitFor turns the main looper until the activity finishes or a new dialog shows, for at most
 * two minutes. On success the activity starts SucExportActivity with the output path under
 * "dstVideo" or "dstAudio"; on failure a dialog offers retries, which the last test walks through.
 */
package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;
import com.lansosdk.videoeditor.MediaInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import app.dratelor.ActivityLogManager;

/** Exports through ExportActivity on short clips that ffmpeg makes; ffprobe checks each output. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    /**
     * A fresh folder per test for the generated clips; the outputs are checked from paths the
     * activity returns.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 2.5 s clip: test picture and a tone. */
    static String clip(File dir, String name, String size) throws Exception {
        File f = new File(dir, name);
        // Makes a 15 fps test pattern at the given size plus a sine tone, both 2.5 s, encoded as
        // H.264 (ultrafast, yuv420p) with AAC; -y overwrites, and inheritIO passes ffmpeg's errors
        // to the test output.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=15:duration=2.5", "-f", "lavfi", "-i", "sine=duration=2.5",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-y", f.getPath())
                .inheritIO().start();
        // A non-zero exit fails the test here, before anything is exported.
        assertEquals(0, p.waitFor());
        return f.getPath();
    }

    /** ffprobe's value of one entry, e.g. "format=duration". */
    static String probe(String path, String entry) throws Exception {
        // csv=p=0 prints only the value without the section name, e.g. "2.500000" for
        // format=duration, or "720,1280" for two stream entries.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", path).start();
        // The "\\A" delimiter makes Scanner read the whole output as one token; it is read before
        // waitFor so a full pipe cannot stall ffprobe, and next() throws if nothing was printed.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
        assertEquals(0, p.waitFor());
        return out;
    }

    static double duration(String path) throws Exception {
        // A value that is not a number, such as "N/A", throws NumberFormatException here.
        return Double.parseDouble(probe(path, "format=duration"));
    }

    /** Runs ExportActivity until it finishes or shows a new dialog. */
    static ExportActivity run(Intent intent) throws Exception {
        // The dialog showing before this run is recorded, so a dialog left over from an earlier
        // run is not taken for this run's.
        Dialog before = ShadowDialog.getLatestDialog();
        return waitFor(Robolectric.buildActivity(ExportActivity.class, intent).setup().get(), before);
    }

    static ExportActivity run(ExportParameterBean bean) throws Exception {
        return run(new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("exportParameterBean", bean));
    }

    static ExportActivity waitFor(ExportActivity activity, Dialog before) throws Exception {
        // A two-minute limit; on timeout the activity is returned anyway and the caller's
        // assertions fail.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            // Idling runs whatever the export posted to the main thread, and the sleep lets work
            // on other threads move on between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Stops as soon as the activity finishes or a different dialog is showing, such as the
            // failure dialog.
            if (activity.isFinishing() || (d != null && d != before && d.isShowing())) break;
            Thread.sleep(50);
        }
        return activity;
    }

    private ExportParameterBean bean(int title, String src) {
        MediaInfo info = new MediaInfo(src);
        // The result of prepare is not looked at, so a bean is built even for a missing file,
        // which the failure test depends on.
        info.prepare();
        ExportParameterBean bean = new ExportParameterBean();
        // Each test picks the operation through this string resource id.
        bean.setTitle(title);
        bean.setMediaInfo(info);
        return bean;
    }

    /** The result screen's intent after a successful export. */
    private static Intent exported(ExportParameterBean bean) throws Exception {
        ExportActivity activity = run(bean);
        // Finishing plus a start of SucExportActivity is how a successful export is told apart
        // from one that stopped at a dialog.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SucExportActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static List<TextView> texts(View view) {
        List<TextView> list = new ArrayList<>();
        // Views that are not VISIBLE are skipped, so text() only finds what a user could see;
        // buttons are TextViews and are collected too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) list.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return list;
    }

    static TextView text(Dialog dialog, String start) {
        // Walks the dialog's decor view depth first and returns the first visible text that starts
        // with the prefix, or null.
        for (TextView t : texts(dialog.getWindow().getDecorView())) {
            if (t.getText().toString().startsWith(start)) return t;
        }
        return null;
    }

    @Test
    public void cutCompressSpeedGifAndExtractMusicWriteTheirOutput() throws Exception {
        String src = clip(tmp.getRoot(), "src.mp4", "160x120");

        ExportParameterBean cut = bean(R.string.cut_duration, src);
        // Cutting 500 to 2000 ms should give 1.5 s, checked within 0.15 s.
        cut.setTimeBegin(500);
        cut.setTimeEnd(2000);
        ExportActivity cutScreen = run(cut);
        // The progress label must read 100% once the cut has finished.
        assertEquals("100%", ((TextView) cutScreen.findViewById(R.id.tv_progress)).getText().toString());
        Intent result = shadowOf(cutScreen).getNextStartedActivity();
        assertEquals(1.5, duration(result.getStringExtra("dstVideo")), 0.15);

        ExportParameterBean compress = bean(R.string.compress, src);
        // At rate 0.3 the length stays 2.5 s while the file must come out smaller than the source.
        compress.setCompressRate(0.3f);
        String compressed = exported(compress).getStringExtra("dstVideo");
        assertEquals(2.5, duration(compressed), 0.15);
        assertTrue(new File(compressed).length() < new File(src).length());

        ExportParameterBean speed = bean(R.string.speed, src);
        // Speed 2 halves the 2.5 s clip to 1.25 s.
        speed.setSpeed(2f);
        assertEquals(1.25, duration(exported(speed).getStringExtra("dstVideo")), 0.15);

        ExportParameterBean gif = bean(R.string.video_to_gif, src);
        // An 80-pixel-wide GIF at 10 fps, taken from 0.5 s for 1 s, so ffprobe should report
        // format gif and about 1.0 s.
        gif.setGifWidth(80);
        gif.setGifFps(10);
        gif.setGifStartS(0.5f);
        gif.setGifDurationS(1f);
        String gifPath = exported(gif).getStringExtra("dstVideo");
        assertEquals("gif", probe(gifPath, "format=format_name"));
        assertEquals(1.0, duration(gifPath), 0.15);

        Intent music = exported(bean(R.string.extract_bgm, src));
        // Extracting music returns only an audio path, with no video extra.
        assertNull(music.getStringExtra("dstVideo"));
        String audio = music.getStringExtra("dstAudio");
        assertEquals("audio", probe(audio, "stream=codec_type"));
        assertEquals(2.5, duration(audio), 0.15);

        // Each export is logged for the recent-activity list.
        int logged = 0;
        // Counts "export" entries in the activity log; the five exports above are cut, compress,
        // speed, GIF and music.
        for (ActivityLogManager.LogEntry e : new ActivityLogManager(RuntimeEnvironment.getApplication()).getAll()) {
            if ("export".equals(e.type)) logged++;
        }
        assertEquals(5, logged);
        // and counted against the free exports (5 by default).
        assertEquals(0, app.dratelor.VipManager.getFreeExportCount());
    }

    @Test
    public void cuttingAPortraitVideoOverFullHdKeepsItUpright() throws Exception {
        // 1088×1936 is taller than 1080×1920 on both sides; the output must be 720×1280, still
        // portrait, with width and height not swapped.
        ExportParameterBean cut = bean(R.string.cut_duration, clip(tmp.getRoot(), "tall.mp4", "1088x1936"));
        // Only the first second is cut, which keeps the large encode short.
        cut.setTimeEnd(1000);
        String out = exported(cut).getStringExtra("dstVideo");
        assertEquals("720,1280", probe(out, "stream=width,height"));
    }

    /** The mean colour of the 8×8 pixels at the centre of the frame at the given second. */
    private static int[] centre(String path, double second) throws Exception {
        // -ss before -i seeks the input; crop 8:8:76:56 takes the block whose centre is (80, 60),
        // the middle of a 160×120 frame, and scale to 1×1 with area filtering averages it into one
        // rgb24 pixel.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-ss", String.valueOf(second), "-i", path,
                "-frames:v", "1", "-vf", "crop=8:8:76:56,scale=1:1:flags=area", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = new byte[3];
        try (InputStream in = p.getInputStream()) {
            // A single read must return all three bytes at once.
            assertEquals(3, in.read(rgb));
        }
        assertEquals(0, p.waitFor());
        // & 0xFF turns Java's signed bytes into 0 to 255.
        return new int[]{rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF};
    }

    /** Text shows from its start for its duration (the editor hands over a start and a duration). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textShowsFromItsStartForItsDuration() throws Exception {
        String src = clip(tmp.getRoot(), "src.mp4", "160x120");
        ExportParameterBean text = bean(R.string.add_text, src);
        // A blank text is all background: a red box over the centre.
        text.setTextContent(" ");
        text.setTextSize(40);
        text.setTextPosition(4);
        text.setTextBackground(true);
        text.setTextBgColor(0xFFFF0000);
        text.setTextX(-1);
        text.setTextY(-1);
        // Starting at 0.5 s for 1 s puts the text on screen from 0.5 to 1.5 s, so 1.2 s falls
        // inside and 2.2 s after.
        text.setTextStartS(0.5f);
        text.setTextDurationS(1f);
        String out = exported(text).getStringExtra("dstVideo");

        int[] shown = centre(out, 1.2);
        // Red means a high red channel with green and blue both low.
        assertTrue(shown[0] > 200 && shown[1] < 60 && shown[2] < 60);
        int[] after = centre(out, 2.2);
        int[] plain = centre(src, 2.2);
        // After the text has ended, the centre must match the source's centre at the same time
        // within 40 per channel, which allows for re-encoding.
        for (int i = 0; i < 3; i++) assertEquals(plain[i], after[i], 40);
    }

    @Test
    public void missingInputEndsInTheFailureDialogAfterTwoRetries() throws Exception {
        // This path lies in the temp folder but the file is never created.
        ExportParameterBean bean = bean(R.string.cut_duration, new File(tmp.getRoot(), "gone.mp4").getPath());
        bean.setTimeEnd(1000);
        ExportActivity activity = run(bean);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertShows(dialog, "源视频文件不存在");

        // The retry button shows how many tries are left, first 2 and then 1; each click reruns
        // the export and waits for the next dialog.
        for (int left = 2; left >= 1; left--) {
            text(dialog, "重试 (" + left + "次)").performClick();
            waitFor(activity, dialog);
            dialog = ShadowDialog.getLatestDialog();
        }
        // After both retries the message ends with the retry count and no retry button is left.
        assertShows(dialog, "源视频文件不存在或已被移动，请重新选择视频\n\n已重试2次");
        assertNull(text(dialog, "重试"));
        text(dialog, "关闭").performClick();
        assertTrue(activity.isFinishing());
        // Closing finishes the activity without starting the result screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Fails with the missing prefix in its message when no visible text in the dialog starts with
     * it.
     */
    private static void assertShows(Dialog dialog, String start) {
        assertTrue(dialog.isShowing());
        assertTrue("no text " + start, text(dialog, start) != null);
    }
}
