/*
 * A Glide cache key built only from a Uri's text, so two equal Uris share cached entries, both in
 * memory and on disk.
 */
package app.dratelor;

import android.net.Uri;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * The cache key of a Uri.
 */
final class UriFetcher implements Key {
    private final Uri uri;

    UriFetcher(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // CHARSET comes from Glide's Key interface, so the disk key's bytes are the Uri string in
        // that encoding.
        messageDigest.update(uri.toString().getBytes(CHARSET));
    }

    /**
     * equals and hashCode both follow the Uri, matching the disk key above.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof UriFetcher && uri.equals(((UriFetcher) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
