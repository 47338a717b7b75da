/*
 * Adds, after the superclass's own registrations, a loader factory that lets the image loader turn
 * ModelLoaders.ImageModel inputs into Bitmaps. isReady returns false unconditionally.
 */
package com.daltero.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.Registry;

import app.dratelor.ModelLoaders;
import app.dratelor.ImageLoader;
import app.dratelor.BaseLoader;

@SuppressWarnings("unused")
public class GlideAppModule extends BaseLoader {

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull ImageLoader glide, @NonNull Registry registry) {
        super.registerComponents(context, glide, registry);
        // append places this factory after any loaders already registered for the same model and
        // data types, so those are tried first.
        registry.append(ModelLoaders.ImageModel.class, Bitmap.class, new ModelLoaders.ImageLoaderFactory());
    }
}
