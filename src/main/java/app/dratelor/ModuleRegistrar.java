package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Registry;

/**
 * An image module that adds its components to Glide's registry; ImageLoader calls it once,
 * before the first load.
 */
public interface ModuleRegistrar {
    void registerComponents(@NonNull Context context, @NonNull ImageLoader imageLoader, @NonNull Registry registry);
}
