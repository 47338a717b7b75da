/*
 * Wraps a Glide RequestManager in a fluent builder. with() picks the manager from a Context or a
 * View. Then asGif, asBitmap, load, placeholder and options each replace the held RequestBuilder,
 * and into() starts the request. The static registered field remembers which Glide Registry has
 * already had the app module's components added, so registration runs again only when Glide hands
 * out a different registry.
 */
package app.dratelor;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.daltero.util.GlideAppModule;

/**
 * Loads images into views through Glide: ImageLoader.with(view).load(file).options(o).into(view).
 * The app's GlideAppModule registers its components once, before the first load.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ImageLoader {
    // Shared by all loaders; it is only read and written inside start(), which is synchronized.
    private static Registry registered;

    private final RequestManager manager;
    private RequestBuilder request;

    private ImageLoader(RequestManager manager) {
        this.manager = manager;
        // Without a load() the request has no model and shows its placeholder.
        this.request = manager.load((Object) null);
    }

    public static ImageLoader with(Context context) {
        return start(context, Glide.with(context));
    }

    public static ImageLoader with(View view) {
        return start(view.getContext(), Glide.with(view));
    }

    private static synchronized ImageLoader start(Context context, RequestManager manager) {
        ImageLoader loader = new ImageLoader(manager);
        Registry registry = Glide.get(context).getRegistry();
        // Compared by identity, so a rebuilt Glide with a new registry gets the components
        // registered into it again.
        if (registered != registry) {
            registered = registry;
            new GlideAppModule().registerComponents(context.getApplicationContext(), loader, registry);
        }
        return loader;
    }

    // This replaces the whole request, so call asGif or asBitmap before load, placeholder or
    // options, or their settings are dropped.
    public ImageLoader asGif() {
        request = manager.asGif();
        return this;
    }

    public ImageLoader asBitmap() {
        request = manager.asBitmap();
        return this;
    }

    /** A File, a path or URL String, a drawable id, a ModelLoaders.ImageModel, or null. */
    public ImageLoader load(Object model) {
        // RequestBuilder calls return the builder to use next, so the field is reassigned at each
        // step to keep the chain.
        request = request.load(model);
        return this;
    }

    public ImageLoader placeholder(int resId) {
        request = (RequestBuilder) request.placeholder(resId);
        return this;
    }

    public ImageLoader options(RequestOptions options) {
        request = request.apply(options);
        return this;
    }

    public void into(ImageView view) {
        request.into(view);
    }

    public <T> void into(ResourceTarget<T> target) {
        request.into(target);
    }

    public void clear(ImageView view) {
        manager.clear(view);
    }
}
