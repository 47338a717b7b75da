package app.dratelor;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Concrete loader for the Uri's FileDescriptor {@link ParcelFileDescriptor}.
 */
public class UriFileDescriptorLoader extends UriLoader {

    /**
     * data is always the ParcelFileDescriptor returned by load, so this cast matches getDataClass.
     */
    @Override
    protected void close(Object data) throws IOException {
        closeDescriptor((ParcelFileDescriptor) data);
    }

    @Override
    protected Object load(Uri uri, ContentResolver contentResolver) throws FileNotFoundException {
        return openDescriptor(uri, contentResolver);
    }

    /**
     * Instantiates a new loader for the given {@link ContentResolver} and {@link Uri}.
     *
     * @param resolver The resolver used to open the Uri.
     * @param uri      The URI to pull data from.
     */
    public UriFileDescriptorLoader(ContentResolver resolver, Uri uri) {
        super(resolver, uri);
    }

    /**
     * Opens the FileDescriptor for the given URI. Subclasses can override to provide their own input source.
     * @throws FileNotFoundException when the file is not found. The caller must catch or rethrow this.
     */
    @SuppressWarnings("WeakerAccess")
    protected ParcelFileDescriptor openDescriptor(@NonNull Uri uri, ContentResolver contentResolver) throws FileNotFoundException {
        // Read-only mode. The provider may return null instead of throwing.
        final AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
        // A null result becomes FileNotFoundException, so load never hands back null.
        if (assetFileDescriptor == null) {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }
        return assetFileDescriptor.getParcelFileDescriptor();
    }

    protected void closeDescriptor(@NonNull ParcelFileDescriptor data) throws IOException {
        data.close();
    }

    /**
     * Must name the same type that load returns and close casts to.
     */
    @NonNull
    @Override
    public Class<ParcelFileDescriptor> getDataClass() {
        return ParcelFileDescriptor.class;
    }
}
