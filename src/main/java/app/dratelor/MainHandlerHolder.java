package app.dratelor;

import android.os.Looper;

/**
 * Lazily creates a single handler bound to the main looper.
 */
public final class MainHandlerHolder {

    /**
     * volatile makes other threads see a fully constructed handler once the field is non-null.
     */
    private static volatile MainHandler handler;

    public static MainHandler getHandler() {
        if (handler == null) {
            // The second check inside the lock stops two racing threads from each creating a
            // handler.
            synchronized (MainHandlerHolder.class) {
                if (handler == null) {
                    handler = new MainHandler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }

}
