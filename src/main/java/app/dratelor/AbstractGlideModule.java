/*
 * Gives a base ModuleRegistrar whose registerComponents is empty, leaving subclasses to override
 * it when they register components.
 */
package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Registry;

public abstract class AbstractGlideModule implements ModuleRegistrar {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull ImageLoader imageLoader, @NonNull Registry registry) {
    }
}
