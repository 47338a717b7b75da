package app.dratelor;

import android.graphics.Bitmap;

import com.bumptech.glide.util.Util;

final class BitmapUtil {

    /**
     * The bytes the bitmap holds, as Glide counts them.
     */
    static int getBitmapByteSize(Bitmap bitmap) {
        return Util.getBitmapByteSize(bitmap);
    }
}
