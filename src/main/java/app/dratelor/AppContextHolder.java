package app.dratelor;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Shared values for RequestOptions.
 */
public class AppContextHolder {
    /** List thumbnails decode at half the memory of full colour. */
    public static final DecodeFormat context = DecodeFormat.PREFER_RGB_565;
    public static final DecodeFormat DEFAULT = DecodeFormat.DEFAULT;
    public static final DiskCacheStrategy diskCache = DiskCacheStrategy.RESOURCE;
    public static final int placeholderImage = R.drawable.j1;
}
