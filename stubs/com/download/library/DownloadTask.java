// Stand-in for the Downloader library (not served by any registry): a download task, used here as a type only.
package com.download.library;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DownloadTask {

    /** Marks an int that holds a task status. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadTaskStatus {
    }
}
