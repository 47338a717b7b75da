/*
 * Callback that receives a download's Extra data and its new task status.
 */
package app.dratelor;

import com.download.library.DownloadTask;
import com.download.library.Extra;

public interface DownloadStatusListener {


    void onDownloadStatusChanged(Extra extra, @DownloadTask.DownloadTaskStatus int status);
}
