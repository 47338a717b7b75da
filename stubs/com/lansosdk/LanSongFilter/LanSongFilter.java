// Stand-in for a LanSong SDK picture filter: an ffmpeg filter, mixed with the original picture at
// the intensity set.
package com.lansosdk.LanSongFilter;

import java.util.Locale;

public class LanSongFilter {
    private final String ffmpegFilter;
    private float intensity = 1f;

    public LanSongFilter(String ffmpegFilter) {
        this.ffmpegFilter = ffmpegFilter;
    }

    /** 0 (original picture) to 1 (full filter); VideoFunctions sets it by reflection. */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /** The ffmpeg filter graph from the stream labelled {@code in} to {@code out}. */
    public String toFilterGraph(String in, String out) {
        if (intensity >= 1f) return "[" + in + "]" + ffmpegFilter + "[" + out + "]";
        return String.format(Locale.US, "[%s]format=yuv420p,split[fo][fi];[fi]%s,format=yuv420p[ff];"
                + "[fo][ff]blend=all_expr='A*%.3f+B*%.3f'[%s]", in, ffmpegFilter, 1f - intensity, intensity, out);
    }
}
