package app.dratelor;

import android.graphics.Bitmap;

/**
 * A transformation of a bitmap to an output size; as a CacheKey it feeds the disk cache key.
 */
public abstract class BitmapTransformation implements CacheKey {

    protected abstract Bitmap transform(BitmapPool2 pool, Bitmap toTransform, int outWidth, int outHeight);
}
