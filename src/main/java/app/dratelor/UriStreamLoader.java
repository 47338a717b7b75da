/*
 * Glide model loader that produces InputStream load data for Uris. The Factory creates a new
 * loader on each build call. handles accepts a Uri when UriSizeValidator approves it.
 * buildLoadData then pairs a UriFetcher, used as the cache key, with a fetcher from
 * FetcherFactory.
 */
package app.dratelor;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * A simple model loader for loading data for {@link Uri}s.
 */
public class UriStreamLoader implements ModelLoader<Uri, InputStream> {
  private final Context appContext;

  public UriStreamLoader(Context context) {
    this.appContext = context.getApplicationContext();
  }

  @Override
  public @Nullable LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height,
      @NonNull Options options) {
    // Returns null, meaning no load, unless the size is valid and the TIMEOUT option is exactly
    // -1.
    return UriSizeValidator.isValidSize(width, height) && isNoTimeout(options)
        ? new LoadData<>(new UriFetcher(uri), FetcherFactory.create(appContext, uri)) : null;
  }

  private boolean isNoTimeout(Options options) {
    Long connectTimeout = options.get(OptionKey.TIMEOUT);
    // An absent TIMEOUT option counts as false, as does any value other than -1.
    return connectTimeout != null && connectTimeout.longValue() == -1;
  }

  @Override
  public boolean handles(@NonNull Uri uri) {
    return UriSizeValidator.isValidUri(uri);
  }

  /**
   * A simple ModelLoaderFactory for Uris.
   */
  public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
    private final Context appContext;

    public Factory(Context context) {
      this.appContext = context;
    }

    @Override
    public @NonNull ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory factory) {
      return new UriStreamLoader(appContext);
    }
  }
}
