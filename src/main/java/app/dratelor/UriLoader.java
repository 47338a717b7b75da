package app.dratelor;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the data behind a content Uri; subclasses open and close the concrete kind of data.
 */
public abstract class UriLoader {
    protected final ContentResolver contentResolver;
    protected final Uri uri;

    public UriLoader(ContentResolver contentResolver, Uri uri) {
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    protected abstract Object load(Uri uri, ContentResolver contentResolver) throws FileNotFoundException;

    protected abstract void close(Object data) throws IOException;

    public abstract Class<?> getDataClass();
}
