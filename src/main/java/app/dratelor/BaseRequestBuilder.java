package app.dratelor;

/**
 * Base of ImageRequestBuilder: SELF is the concrete builder, T the type it loads.
 */
public class BaseRequestBuilder<SELF, T> {
}
