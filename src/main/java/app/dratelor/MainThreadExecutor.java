/*
 * Provides two ways to run work: on a fixed pool of two background threads, or posted to the main
 * thread through a Handler bound to the main Looper. The Handler is created lazily on the first
 * post and then reused.
 */
package app.dratelor;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MainThreadExecutor extends FunctionLongClickListener {
    private final Object lock = new Object();
    @Nullable
    private volatile Handler mainHandler;

    /**
     * At most two background runnables execute at once, and the rest wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public void executeBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public void postToMain(Runnable runnable) {
        // The first check avoids taking the lock once the Handler exists. The second check, inside
        // the lock, stops two racing threads from each creating one.
        if (mainHandler == null) {
            synchronized (lock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(runnable);
    }

    @Override
    public boolean isMainThread() {
        // True only when the calling thread is the thread that owns the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
