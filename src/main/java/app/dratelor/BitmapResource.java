/*
 * Wraps a non-null Bitmap as a Glide Resource tied to a BitmapPool. obtain turns a null bitmap
 * into a null resource, get and getSize expose the bitmap and its byte count, and recycle hands
 * the bitmap back to the pool instead of freeing it.
 */
package app.dratelor;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

public class BitmapResource implements Resource, Preparable {
    private final Bitmap bitmap;

    private final BitmapPool bitmapPool;
    
	/**
	 * Lets callers pass a decode result that may be null without the constructor's null check
	 * throwing; null in gives null out.
	 */
	@Nullable
	public static BitmapResource obtain(@Nullable Bitmap bitmap,
			@NonNull BitmapPool bitmapPool) {
		if (bitmap == null) {
			return null;
		} else {
			return new BitmapResource(bitmap, bitmapPool);
		}
	}

    /**
     * @param bitmap     The Bitmap to wrap.
     * @param bitmapPool The non-null pool to return the Bitmap to when
     *                   {@link #recycle()} is called.
     */
    public BitmapResource(@NonNull Bitmap bitmap, @NonNull BitmapPool bitmapPool) {
        this.bitmap = Preconditions.checkNotNull(bitmap, "Bitmap must not be null");
        this.bitmapPool = Preconditions.checkNotNull(bitmapPool, "BitmapPool must not be null");
    }

    @NonNull
    @Override
    public Class<Bitmap> getResourceClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public Bitmap get() {
        return bitmap;
    }

    @Override
    public int getSize() {
        return  Util.getBitmapByteSize(bitmap);
    }

    @Override
    public void recycle() {
        // Once the bitmap is back in the pool it may be handed out for reuse, so callers should
        // drop any reference they got from get() before this.
        bitmapPool.put(bitmap);
    }

	@Override
	public void prepareToDraw() {
		bitmap.prepareToDraw();
	}
}
