/*
 * Glide bitmap transformation that scales an image down to fit inside the target size with
 * TransformationUtils.centerInside. It is keyed so that every instance counts as the same
 * transformation in the memory and disk caches.
 */
package app.dratelor;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * A {@link BitmapTransformation} that applies {@link TransformationUtils#centerInside}.
 */
public class CenterInsideTransformation extends BitmapTransformation {
  /**
   * The bytes fed into the disk cache key, encoded once with CHARSET.
   */
  private static final byte[] ID_BYTES =
      "com.bumptech.glide.load.resource.bitmap.CenterInside".getBytes(CHARSET);

  @Override
  protected Bitmap transform(
      @NonNull BitmapPool pool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
    return TransformationUtils.centerInside(pool, bitmap, outWidth, outHeight);
  }

  @Override
  public boolean equals(Object o) {
    // All instances are equal, and hashCode returns a constant string hash, so equal objects share
    // a hash as the equals contract requires.
    return o instanceof CenterInsideTransformation;
  }

  @Override
  public int hashCode() {
    return "com.bumptech.glide.load.resource.bitmap.CenterInside".hashCode();
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
  }
}
