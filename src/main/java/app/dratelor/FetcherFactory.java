package app.dratelor;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;

import java.io.InputStream;

final class FetcherFactory {

    /**
     * Fetches the MediaStore thumbnail of the video at the Uri (Glide's ThumbFetcher).
     */
    static DataFetcher<InputStream> create(Context context, Uri uri) {
        return ThumbFetcher.buildVideoFetcher(context, uri);
    }
}
