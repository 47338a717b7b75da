package app.dratelor;

import android.util.Log;

final class ErrorLogger {

    /**
     * Logs a caught error with its stack trace.
     */
    static void log(Throwable throwable) {
        Log.e("ErrorLogger", String.valueOf(throwable), throwable);
    }
}
