/*
 * Glide cache key that wraps a URL, given either as a URL or as a string, together with request
 * headers. The encoded URL, the URL object, the digest bytes and the hash are each computed on
 * first use and kept in fields. equals and hashCode compare the string URL plus the headers.
 * updateDiskCacheKey feeds only the string URL's bytes to the digest, so keys that differ only in
 * headers get the same disk cache key.
 */
package app.dratelor;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.model.Headers;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

/**
 * A wrapper class for {@link URL} and {@link Headers} objects that implements
 * {@link Key} interface.
 */
public class UrlWithHeaders implements Key {

    @Nullable
    private final URL originalUrl;
    @Nullable
    private final String stringUrl;
    @Nullable
    private URL cachedUrl;
    @Nullable
    private String encodedUrl;
    @Nullable
    private volatile byte[] cachedBytes;
    private final Headers headers;
    private int hash;

    /**
     * Construct a url with the default headers.
     */
    public UrlWithHeaders(URL url) {
        this(url, Headers.DEFAULT);
    }

    /**
     * Construct a url with the default headers.
     */
    public UrlWithHeaders(String url) {
        this(url, Headers.DEFAULT);
    }

    /**
     * Construct a url with headers.
     */
    public UrlWithHeaders(URL url, Headers headers) {
        this.originalUrl = ByteCodec.wrap(url);
        this.stringUrl = null;
        this.headers = ByteCodec.wrap(headers);
    }

    /**
     * Construct a url with headers.
     */
    public UrlWithHeaders(String url, Headers headers) {
        originalUrl = null;
        this.stringUrl = ByteCodec.wrap(url);
        this.headers = ByteCodec.wrap(headers);
    }

    public URL toURL() throws MalformedURLException {
        return buildUrl();
    }

    private URL buildUrl() throws MalformedURLException {
        if (cachedUrl == null) {
            URL temp = new URL(getEncodedUrl());
            cachedUrl = temp;
        }
        return cachedUrl;
    }

    private String getEncodedUrl() {
        // The string form is used when it is non-empty; otherwise the URL object's text is used.
        // Uri.encode leaves the listed characters as they are and percent-encodes the rest. So a
        // space becomes %20, while an existing %20 keeps its '%'.
        if (TextUtils.isEmpty(encodedUrl)) {
            String element = this.stringUrl;
            if (TextUtils.isEmpty(element)) {
                element = ByteCodec.wrap(originalUrl).toString();
            }
            encodedUrl = Uri.encode(element, "@#&=*+-_.,:!?()/~'%;$");
        }

        return encodedUrl;
    }

    public Map<String, String> getHeaders() {
        return headers.getHeaders();
    }

    public String getStringUrl() {
        String result = stringUrl;
        // The URL constructors leave stringUrl null, so in that case the text comes from
        // originalUrl.
        if (result == null) {
            result = ByteCodec.wrap(originalUrl).toString();
        }
        return result;
    }

    @Override
    public String toString() {
        return getStringUrl();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        byte[] localBytes = getCacheKeyBytes();
        messageDigest.update(localBytes);
    }

    private byte[] getCacheKeyBytes() {
        if (cachedBytes == null) {
            // Built from the unencoded string URL in Key's CHARSET, not from the encoded form.
            cachedBytes = getStringUrl().getBytes(CHARSET);
        }
        return cachedBytes;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof UrlWithHeaders) {
            UrlWithHeaders element = (UrlWithHeaders) o;

            if (getStringUrl().equals(element.getStringUrl())) {
                if (headers.equals(element.headers)) {
                    result = true;
                }
            }

            return result;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Zero marks the hash as not yet computed. If url hash * 31 + headers hash happens to come
        // out as 0, it is simply recomputed on each call.
        if (hash == 0) {
            int multiplier = getStringUrl().hashCode();
            hash = multiplier;
            int addend = headers.hashCode();
            hash = (hash * 31 + addend);
        }

        return hash;
    }
}
