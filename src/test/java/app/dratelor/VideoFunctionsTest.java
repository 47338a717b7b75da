package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lansosdk.videoeditor.VideoEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Scanner;

/** The export jobs as ExportActivity runs them through VideoFunctions and the ffmpeg stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoFunctionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final VideoEditor editor = new VideoEditor();
    private int lastPercent = -1;

    @After
    public void clearCache() {
        VideoFunctions.releaseMediaInfoCache();
    }

    /** A 2.5 s clip: test picture and a tone. */
    private String clip(String name, String size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=15:duration=2.5", "-f", "lavfi", "-i", "sine=duration=2.5",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-y", f.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        return f.getPath();
    }

    private static double probeDuration(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path).start();
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
        assertEquals(0, p.waitFor());
        return Double.parseDouble(out);
    }

    @Test
    public void cutCompressAndMergeWriteTheirOutput() throws Exception {
        String a = clip("a.mp4", "160x120");
        String b = clip("b.mp4", "128x96");
        editor.setOnProgressListener((e, percent) -> lastPercent = percent);

        String cut = VideoFunctions.cutVideo(editor, a, 500, 2000);
        assertEquals(1.5, probeDuration(cut), 0.15);
        assertEquals(100, lastPercent);

        String compressed = VideoFunctions.compressVideo(editor, a, 0.3f);
        assertEquals(2.5, probeDuration(compressed), 0.15);
        assertTrue(new File(compressed).length() < new File(a).length());

        // Same streams join without re-encoding; different sizes fall back to a re-encoding join.
        String same = VideoFunctions.mergeVideos(editor, new String[]{a, a});
        assertEquals(5.0, probeDuration(same), 0.2);
        String mixed = VideoFunctions.mergeVideos(editor, new String[]{a, b});
        assertEquals(5.0, probeDuration(mixed), 0.2);
        assertEquals(160, VideoFunctions.getMediaInfo(mixed).getWidth());
    }

    @Test
    public void missingSourceFails() {
        String missing = new File(tmp.getRoot(), "none.mp4").getPath();
        assertNull(VideoFunctions.cutVideo(editor, missing, 0, 1000));
        assertNull(VideoFunctions.compressVideo(editor, missing, 0.5f));
        assertNull(VideoFunctions.mergeVideos(editor, new String[]{missing, missing}));
    }
}
