// Stand-in for the LanSong SDK's preview playback callback: position in µs and percent played.
package com.lansosdk.box;

public interface OnLanSongSDKPlayProgressListener {
    void onLanSongSDKPlayProgress(long ptsUs, int percent);
}
