package app.dratelor;

import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Options of an ImageLoader request: Glide's request options (placeholder, override, frame,
 * format, centerCrop, lock ...).
 */
public class ImageOptions extends BaseRequestOptions<ImageOptions> {
}
