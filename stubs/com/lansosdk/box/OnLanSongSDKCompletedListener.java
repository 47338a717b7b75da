// Stand-in for the LanSong SDK's job-finished callback: the output file's path.
package com.lansosdk.box;

public interface OnLanSongSDKCompletedListener {
    void onLanSongSDKCompleted(String path);
}
