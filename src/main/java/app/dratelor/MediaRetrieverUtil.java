package app.dratelor;

import android.media.MediaMetadataRetriever;

public class MediaRetrieverUtil {

    /**
     * Releases the retriever. A null retriever is ignored and a failing release is swallowed, so
     * callers can call this from a finally block.
     */
    public static void release(MediaMetadataRetriever retriever) {
        if (retriever == null) return;
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    public static void releaseRetriever(MediaMetadataRetriever retriever) {
        release(retriever);
    }
}
