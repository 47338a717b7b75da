package app.dratelor;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * An animated GIF loaded by ImageLoader.asGif(): it draws the decoded GIF and starts and stops
 * its animation.
 */
public class GifImageDrawable extends LayerDrawable implements Animatable {

    public GifImageDrawable(GifDrawable gif) {
        super(new Drawable[]{gif});
    }

    private Animatable gif() {
        return (Animatable) getDrawable(0);
    }

    @Override
    public void start() {
        gif().start();
    }

    @Override
    public void stop() {
        gif().stop();
    }

    @Override
    public boolean isRunning() {
        return gif().isRunning();
    }
}
