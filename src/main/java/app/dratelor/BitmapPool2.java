package app.dratelor;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * The bitmap pool these pieces take: Glide's BitmapPool (put, get) under the name they use.
 */
public interface BitmapPool2 extends BitmapPool {
}
