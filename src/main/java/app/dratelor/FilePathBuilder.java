package app.dratelor;

import android.os.Environment;

import java.io.File;

final class FilePathBuilder {

    /**
     * The absolute path of a path relative to the external storage root.
     */
    static String build(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath).getAbsolutePath();
    }
}
