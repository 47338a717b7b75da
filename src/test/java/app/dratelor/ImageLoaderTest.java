package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void imageFileLandsInImageView() throws Exception {
        File png = new File(app.getCacheDir(), "thumb.png");
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageView view = new ImageView(app);

        ImageLoader.with(view).load(png).options(new ImageOptions().size(6, 4).build()).into(view);

        for (int i = 0; i < 250 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(6, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // GlideAppModule added its loader to Glide's registry before this first load.
        assertFalse(Glide.get(app).getRegistry().getModelLoaders(new ModelLoaders.ImageModel("a.mp4")).isEmpty());
    }

    @Test
    public void placeholderWithoutLoadIsShown() {
        ImageView view = new ImageView(app);
        ImageLoader.with(app).placeholder(R.drawable.j1).into(view);
        assertNotNull(view.getDrawable());
    }
}
