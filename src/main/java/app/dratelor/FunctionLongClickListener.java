package app.dratelor;

/**
 * Runs work in the background or on the main thread (MainThreadExecutor).
 */
public abstract class FunctionLongClickListener {

    public abstract void executeBackground(Runnable runnable);

    public abstract void postToMain(Runnable runnable);

    public abstract boolean isMainThread();
}
