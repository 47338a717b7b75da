// Stand-in for the LanSong SDK's preview layer of videos joined end to end: total length and one
// frame a second for the timeline (renders nothing itself).
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

public class LSOConcatVideoLayer extends Layer {
    private final long durationUs;
    private final List<Bitmap> thumbnails;

    public LSOConcatVideoLayer(long durationUs, List<Bitmap> thumbnails) {
        super(null, 0, 0, LSOLayerPosition.CENTER);
        this.durationUs = durationUs;
        this.thumbnails = thumbnails;
    }

    public long getDisplayDurationUs() {
        return durationUs;
    }

    public List<Bitmap> getDisplayThumbnailList() {
        return thumbnails;
    }
}
