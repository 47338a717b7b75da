package app.dratelor;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

interface BitmapPool {

    @Nullable Bitmap getBitmap();

    /**
     * Returns a {@link Bitmap} from the pool that matches the given arguments, if any.
     */
    @Nullable Bitmap get(int width, int height, Bitmap.Config config);

    /**
     * Hands the given {@link Bitmap} to the pool.
     */
    void put(Bitmap bitmap);

    /**
     * Returns the size of the given {@link Bitmap}.
     */
    int getSize(Bitmap bitmap);


    String getKey(int width, int height, Bitmap.Config config);
    String getKey(Bitmap bitmap);
}
