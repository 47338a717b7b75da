package app.dratelor;

import android.util.Log;

final class DebugLog {

    /**
     * Logs a named value under the tag.
     */
    static void log(String tag, String name, boolean value) {
        Log.d(tag, name + ": " + value);
    }
}
