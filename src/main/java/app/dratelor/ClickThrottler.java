package app.dratelor;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Drops repeated taps: each key may fire once per second.
 */
public class ClickThrottler {
    private static final long INTERVAL_MS = 1000;
    private static final Map<String, Long> lastTimes = new HashMap<>();

    /**
     * True when the same key fired less than a second ago. Otherwise the time is recorded and
     * false is returned, so the caller goes on.
     */
    public static synchronized boolean isThrottled(String key) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastTimes.get(key);
        if (last != null && now - last < INTERVAL_MS) {
            return true;
        }
        lastTimes.put(key, now);
        return false;
    }
}
