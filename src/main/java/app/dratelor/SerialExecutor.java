/*
 * Runs submitted tasks strictly one at a time, in the order submitted, on AsyncTask's shared
 * thread pool.
 */
package app.dratelor;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        public synchronized void execute(final Runnable r) {
            // The wrapper calls scheduleNext in finally, so a task that throws still lets the next
            // queued task start.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts a task only when none is active. Otherwise the running task's finally picks
            // up the new one.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // Clears active when the queue is empty, so the next execute call starts work again.
            if ((active = tasks.poll()) != null) {
                threadPool.execute(active);
            }
        }

        static final Executor threadPool = AsyncTask.THREAD_POOL_EXECUTOR;
    }
