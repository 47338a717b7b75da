package app.dratelor;

import java.io.File;

/**
 * Compares a file on disk with the one a download names, and returns a code for what to do.
 */
public interface Checker {

    int check(String site, File file, String targetFileName, String fileName);

    interface Factory {
        Checker create();
    }
}
