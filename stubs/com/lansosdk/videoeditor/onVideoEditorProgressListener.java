// Stand-in for the LanSong SDK's VideoEditor progress callback: percent done of the running job.
package com.lansosdk.videoeditor;

public interface onVideoEditorProgressListener {
    void onProgress(VideoEditor editor, int percent);
}
