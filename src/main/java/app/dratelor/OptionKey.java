package app.dratelor;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

/**
 * Load options read by the loaders.
 */
final class OptionKey {

    /**
     * The video frame option of Glide's VideoDecoder (-1: no frame chosen).
     */
    static final Option<Long> TIMEOUT = VideoDecoder.TARGET_FRAME;
}
