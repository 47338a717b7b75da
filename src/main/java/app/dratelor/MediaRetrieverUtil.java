package app.dratelor;

import android.media.MediaMetadataRetriever;

public class MediaRetrieverUtil {

    /**
     * Releases the retriever. A failing release is swallowed, so callers can call this from a
     * finally block.
     */
    public static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
