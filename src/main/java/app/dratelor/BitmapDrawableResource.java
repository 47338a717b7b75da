/*
 * Wraps a bitmap fetcher so that it yields BitmapDrawables, passing size and cleanup through to
 * the wrapped fetcher.
 */
package app.dratelor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A loaded bitmap seen as a BitmapDrawable on the given resources.
 */
final class BitmapDrawableResource implements DataFetcher<BitmapDrawable> {
    private final Resources resources;
    private final DataFetcher<Bitmap> bitmap;

    private BitmapDrawableResource(Resources resources, DataFetcher<Bitmap> bitmap) {
        this.resources = resources;
        this.bitmap = bitmap;
    }

    static DataFetcher<BitmapDrawable> obtain(Resources resources, DataFetcher<Bitmap> bitmap) {
        // A null bitmap fetcher gives null rather than a wrapper, so callers must check the
        // result.
        return bitmap == null ? null : new BitmapDrawableResource(resources, bitmap);
    }

    @Override
    public void cleanup() {
        bitmap.cleanup();
    }

    @Override
    public Class<BitmapDrawable> getDataClass() {
        return BitmapDrawable.class;
    }

    @Override
    public int getLength() {
        return bitmap.getLength();
    }

    @Override
    public Object getValue() {
        // Each call makes a new drawable around the wrapped value, which must be a Bitmap for the
        // cast to hold.
        return new BitmapDrawable(resources, (Bitmap) bitmap.getValue());
    }
}
