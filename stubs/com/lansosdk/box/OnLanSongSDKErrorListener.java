// Stand-in for the LanSong SDK's error callback: an error code.
package com.lansosdk.box;

public interface OnLanSongSDKErrorListener {
    void onLanSongSDKError(int errorCode);
}
