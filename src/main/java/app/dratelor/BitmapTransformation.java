package app.dratelor;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * A transformation of a bitmap to an output size; as a Key it feeds the disk cache key.
 */
public abstract class BitmapTransformation implements Key {

    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);
}
