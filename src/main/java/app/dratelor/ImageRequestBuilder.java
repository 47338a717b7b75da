/*
 * Final, memberless subclass that passes itself as BaseRequestBuilder's first type argument.
 */
package app.dratelor;

public final class ImageRequestBuilder<TranscodeType>
        extends BaseRequestBuilder<ImageRequestBuilder<TranscodeType>, TranscodeType> {
}
