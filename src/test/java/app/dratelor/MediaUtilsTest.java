package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deleteRemovesFileThumbnailAndMediaStoreRow() throws Exception {
        File video = new File(app.getFilesDir(), "clip.mp4");
        File thumb = new File(app.getCacheDir(), "clip-thumb");
        Files.write(video.toPath(), new byte[]{1});
        Files.write(thumb.toPath(), new byte[]{2});

        assertTrue(MediaUtils.deleteWithThumb(video, thumb.getPath(), app));

        assertFalse(video.exists());
        assertFalse(thumb.exists());
        ShadowContentResolver.DeleteStatement statement = shadowOf(app.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(video.getAbsolutePath(), statement.getSelectionArgs()[0]);
    }

    @Test
    public void typesAndDurationText() {
        assertTrue(MediaUtils.isVideoFile("/sdcard/DCIM/CLIP.MKV"));
        assertFalse(MediaUtils.isVideoFile((String) null));
        assertTrue(MediaUtils.isAudioFile(new File("song.mp3")));
        // Milliseconds in, while DurationFormatter takes microseconds.
        assertEquals("01:02:05", MediaUtils.formatDuration(3725000));
    }
}
