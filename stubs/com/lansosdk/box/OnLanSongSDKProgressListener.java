// Stand-in for the LanSong SDK's job progress callback: position in µs and percent done.
package com.lansosdk.box;

public interface OnLanSongSDKProgressListener {
    void onLanSongSDKProgress(long ptsUs, int percent);
}
