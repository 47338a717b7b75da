/*
 * Glide transcoder that turns a Bitmap DataFetcher into a BitmapDrawable one, built by
 * BitmapDrawableResource.obtain with the Resources kept at construction.
 */
package app.dratelor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public BitmapDrawableTranscoder(@NonNull Resources resources) {
        // The stored Resources is whatever ByteCodec.create returns for the given instance.
        this.resources = ByteCodec.create(resources);
    }

    @Nullable
    @Override
    public DataFetcher<BitmapDrawable> transcode(@NonNull DataFetcher<Bitmap> toTranscode, @NonNull Options options) {
        return BitmapDrawableResource.obtain(resources, toTranscode);
    }
}
