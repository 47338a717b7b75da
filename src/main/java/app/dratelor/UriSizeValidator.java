package app.dratelor;

import android.net.Uri;

import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;

/**
 * What UriStreamLoader accepts: thumbnail sizes and MediaStore video Uris, as Glide decides them.
 */
final class UriSizeValidator {

    static boolean isValidSize(int width, int height) {
        return MediaStoreUtil.isThumbnailSize(width, height);
    }

    static boolean isValidUri(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }
}
