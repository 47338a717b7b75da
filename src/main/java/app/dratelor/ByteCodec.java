package app.dratelor;

import android.content.res.Resources;

import com.bumptech.glide.util.Preconditions;

/**
 * Null checks on the values the image pieces keep: each returns its argument, and throws on null.
 */
final class ByteCodec {

    static Resources create(Resources resources) {
        return Preconditions.checkNotNull(resources);
    }

    static byte[] encode(byte[] data) {
        return Preconditions.checkNotNull(data);
    }

    static <T> T wrap(T value) {
        return Preconditions.checkNotNull(value);
    }
}
