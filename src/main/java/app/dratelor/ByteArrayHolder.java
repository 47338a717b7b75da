/*
 * Exposes a byte array as a DataFetcher; the constructor stores whatever ByteCodec.encode returns
 * for the given bytes, and cleanup does nothing.
 */
package app.dratelor;

import android.support.annotation.NonNull;

public class ByteArrayHolder implements DataFetcher<byte[]> {
    private final byte[] data;

    public ByteArrayHolder(byte[] data) {
        // getBytes, getValue and getLength all read this encoded result, not the array that was
        // passed in.
        this.data = ByteCodec.encode(data);
    }

    @NonNull
    public byte[] getBytes() {
        return data;
    }

    @Override
    public void cleanup() {
        
    }

    @Override
    @NonNull
    public Class<byte[]> getDataClass() {
        return byte[].class;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @NonNull
    @Override
    public Object getValue() {
        return getBytes();
    }
}
