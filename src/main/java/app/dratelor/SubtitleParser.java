/*
 * Turns an SRT file into a list of PlaylistItem cues, each with a start time, an end time and its
 * text. parse reads the file line by line and gathers each cue's text between its timing line and
 * the next blank line. lookup then finds the cue that covers a play position.
 */
package app.dratelor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SRT subtitles into timed cues and finds the cue for a play position.
 */
public class SubtitleParser {

    /**
     * Groups 1 to 4 hold the start time (hours, minutes, seconds, milliseconds) and groups 5 to 8
     * the end time; a comma or a dot may separate the milliseconds.
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    /** The cues of an SRT file in file order; an unreadable file gives an empty list, never null. */
    public static List<PlaylistItem> parse(String path) {
        List<PlaylistItem> cues = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            // A start of -1 means no cue is open, so index lines and stray text outside a cue are
            // skipped.
            long start = -1, end = -1;
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // Drops a byte order mark so the first timing line of a UTF-8 file still matches.
                line = line.replace("\uFEFF", "").trim();
                Matcher m = TIMING.matcher(line);
                if (m.find()) {
                    start = toMs(m, 1);
                    end = toMs(m, 5);
                    // A timing line starts a new cue and discards any text gathered since the last
                    // timing line.
                    text.setLength(0);
                } else if (line.isEmpty()) {
                    // A timing line with no text lines is dropped, not stored as an empty cue.
                    if (start >= 0 && text.length() > 0) cues.add(new PlaylistItem(start, end, text.toString()));
                    start = -1;
                } else if (start >= 0) {
                    if (text.length() > 0) text.append('\n');
                    text.append(line.replaceAll("<[^>]*>", ""));
                }
            }
            // Stores the last cue when the file ends without a blank line after it.
            if (start >= 0 && text.length() > 0) cues.add(new PlaylistItem(start, end, text.toString()));
        } catch (IOException e) {
            android.util.Log.w("SubtitleParser", "cannot read " + path, e);
        }
        return cues;
    }

    private static long toMs(Matcher m, int group) {
        // Pads the fraction on the right, so "01:02:03,4" reads as 400 ms and gives 3600000 +
        // 120000 + 3000 + 400 = 3723400.
        String ms = m.group(group + 3);
        while (ms.length() < 3) ms += "0";
        return Long.parseLong(m.group(group)) * 3600000L + Long.parseLong(m.group(group + 1)) * 60000L
                + Long.parseLong(m.group(group + 2)) * 1000L + Long.parseLong(ms);
    }

    /** The text of the cue showing at positionMs, or null when none shows (or cues is null). */
    public static String lookup(List<PlaylistItem> cues, long positionMs) {
        if (cues == null) return null;
        for (PlaylistItem cue : cues) {
            // The end is exclusive, and the first matching cue in list order wins when cues
            // overlap.
            if (positionMs >= cue.start && positionMs < cue.end) return cue.text;
        }
        return null;
    }
}
