/*
 * Queues work for the main thread: postTask posts a Runnable to a main-looper Handler, which later
 * calls the overridable onExecute with the same arguments.
 */
package app.dratelor;

import android.os.Handler;
import android.os.Looper;

public class MainThreadTask {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onExecute(Integer... integers) {
    }

    protected void postTask(Integer... integers) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MainThreadTask.this.onExecute(integers);
            }
        });
    }
}
