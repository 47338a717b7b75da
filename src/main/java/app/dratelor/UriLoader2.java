/*
 * Glide model loader that accepts only http and https Uris, turns each into a UrlWithHeaders built
 * from its string form, and passes loading to an inner loader for that type. The Factory gets the
 * inner UrlWithHeaders-to-InputStream loader from Glide's MultiModelLoaderFactory.
 */
package app.dratelor;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UriLoader2<Data> implements ModelLoader<Uri, Data> {
    private static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("http","https")));

    private final ModelLoader<UrlWithHeaders, Data> urlLoader;

    public UriLoader2(ModelLoader<UrlWithHeaders, Data> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
        UrlWithHeaders urlWithHeaders = new UrlWithHeaders(uri.toString());
        return urlLoader.buildLoadData(urlWithHeaders, width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UriLoader2<>(multiFactory.build(UrlWithHeaders.class, InputStream.class));
        }
    }
}
