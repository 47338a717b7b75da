package app.dratelor;

import com.bumptech.glide.load.Key;

/**
 * A cache key: Glide's Key (updateDiskCacheKey, CHARSET) under the name these files use.
 */
public interface CacheKey extends Key {
}
