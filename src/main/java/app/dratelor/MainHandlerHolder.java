package app.dratelor;

import android.os.Handler;
import android.os.Looper;

/**
 * Lazily creates a single handler bound to the main looper.
 */
public final class MainHandlerHolder {

    /**
     * volatile makes other threads see a fully constructed handler once the field is non-null.
     */
    private static volatile Handler handler;

    public static Handler getHandler() {
        if (handler == null) {
            // The second check inside the lock stops two racing threads from each creating a
            // handler.
            synchronized (MainHandlerHolder.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }

}
