package app.dratelor;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Options of an ImageLoader request: Glide's request options (placeholder, error, centerCrop,
 * frame, diskCacheStrategy ...) under the names the app calls.
 */
public class ImageOptions extends BaseRequestOptions<ImageOptions> {

    public ImageOptions setPlaceholder(int resId) {
        return placeholder(resId);
    }

    /** Target size in pixels. */
    public ImageOptions size(int width, int height) {
        return override(width, height);
    }

    public ImageOptions setSize(int width, int height) {
        return override(width, height);
    }

    /** For a video, the frame at this time (microseconds) is shown. */
    public ImageOptions frameTimeUs(long frameTimeMicros) {
        return frame(frameTimeMicros);
    }

    public ImageOptions setFrameTimeUs(long frameTimeMicros) {
        return frame(frameTimeMicros);
    }

    public ImageOptions context(DecodeFormat format) {
        return format(format);
    }

    public ImageOptions withContext(DecodeFormat format) {
        return format(format);
    }

    public ImageOptions strategy(DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    /** Locks the options, so a shared instance can no longer be changed by a later call. */
    public ImageOptions build() {
        return lock();
    }

    public ImageOptions buildCropped() {
        return centerCrop().lock();
    }
}
