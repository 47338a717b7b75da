/*
 * Formats a duration given in microseconds as an HH:MM:SS string, and treats zero or negative
 * input as 00:00:00.
 */
package app.dratelor;

import android.annotation.SuppressLint;

public class DurationFormatter {

    /**
     * @param duration 微秒
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long duration) {
        if (duration <= 0) {
            return "00:00:00";
        }
        // Divides by one million and truncates to whole seconds, so 3,725,000,000 microseconds
        // gives 3725 s: 3725 % 60 = 5 s, 62 % 60 = 2 min and 1 h, printed as 01:02:05.
        int total = (int) (duration / 1000 / 1000);
        int second = total % 60;
        int minute = (total / 60) % 60;
        int hour = (total / 60 / 60) % 60;

        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
