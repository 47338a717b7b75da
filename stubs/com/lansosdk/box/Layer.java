// Stand-in for a LanSong SDK layer over a video: keeps what the code sets on it and writes it as
// an ffmpeg overlay (VideoOneDo2 runs it).
package com.lansosdk.box;

import java.util.Locale;

public class Layer {
    private final String sourcePath;
    private final int width;
    private final int height;
    private final LSOLayerPosition position;
    private Float centerX;
    private Float centerY;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float alpha = 1f;
    private boolean mirrorH;
    private boolean mirrorV;
    private long startUs;
    private long endUs;

    public Layer(String sourcePath, int width, int height, LSOLayerPosition position) {
        this.sourcePath = sourcePath;
        this.width = width;
        this.height = height;
        this.position = position;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public float getLayerWidth() {
        return width;
    }

    /** Centre of the layer, in pixels of the video from its top left corner. */
    public void setPosition(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    /** Degrees, clockwise. */
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /** 0 (clear) to 1 (opaque). */
    public void setAlphaPercent(float percent) {
        alpha = percent;
    }

    public void setLayerMirror(boolean horizontal, boolean vertical) {
        mirrorH = horizontal;
        mirrorV = vertical;
    }

    public void setDisplayTimeRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    /** The ffmpeg filter that lays input {@code input} over the stream labelled {@code base}. */
    public String toOverlay(int input, String base, String out) {
        StringBuilder f = new StringBuilder(String.format(Locale.US, "[%d:v]format=rgba,scale=%d:%d",
                input, Math.max(1, Math.round(width * scaleX)), Math.max(1, Math.round(height * scaleY))));
        if (mirrorH) f.append(",hflip");
        if (mirrorV) f.append(",vflip");
        if (rotation != 0) {
            f.append(String.format(Locale.US, ",rotate=%1$.4f:c=none:ow=rotw(%1$.4f):oh=roth(%1$.4f)",
                    Math.toRadians(rotation)));
        }
        if (alpha < 1f) f.append(String.format(Locale.US, ",colorchannelmixer=aa=%.3f", Math.max(0f, alpha)));
        String x, y;
        if (centerX != null) {
            x = String.format(Locale.US, "%.1f-w/2", centerX);
            y = String.format(Locale.US, "%.1f-h/2", centerY);
        } else {
            String p = position.name();
            x = p.startsWith("LEFT") ? "0" : p.startsWith("RIGHT") ? "W-w" : "(W-w)/2";
            y = p.endsWith("TOP") ? "0" : p.endsWith("BOTTOM") ? "H-h" : "(H-h)/2";
        }
        f.append(String.format(Locale.US, "[l%d];[%s][l%d]overlay=x=%s:y=%s:shortest=1", input, base, input, x, y));
        if (endUs > startUs) {
            f.append(String.format(Locale.US, ":enable='between(t,%.3f,%.3f)'", startUs / 1e6, endUs / 1e6));
        }
        return f.append('[').append(out).append(']').toString();
    }
}
