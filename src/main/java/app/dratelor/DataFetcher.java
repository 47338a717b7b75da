package app.dratelor;

/**
 * A loaded value held for the image pipeline: its class, its size in bytes, and its release.
 */
public interface DataFetcher<T> {

    void cleanup();

    Class<T> getDataClass();

    int getLength();

    Object getValue();
}
