package app.dratelor;

import com.bumptech.glide.load.Options;

/**
 * Turns a loaded value of type Z into one of type R.
 */
public interface ResourceTranscoder<Z, R> {

    DataFetcher<R> transcode(DataFetcher<Z> toTranscode, Options options);
}
