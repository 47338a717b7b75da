package app.dratelor;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * How ImageOptions.strategy scales a decoded image down to the requested size.
 */
public class LoadStrategy {
    public static final DownsampleStrategy DEFAULT = DownsampleStrategy.DEFAULT;
}
