package app.dratelor;

/**
 * One timed subtitle cue, as SubtitleParser reads it from an SRT file: shown from start to end
 * (ms, end exclusive).
 */
public class PlaylistItem {
    public final long start;
    public final long end;
    public final String text;

    public PlaylistItem(long start, long end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
