// Stand-in for the LanSong SDK's callback while a preview loads its videos.
package com.lansosdk.box;

import java.util.List;

public interface OnLanSongSDKAddVideoProgressListener {
    void onAddVideoProgress(int percent, int current, int total);

    void onAddVideoCompleted(List<Layer> layers, boolean success);
}
