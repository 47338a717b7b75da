// Stand-in for the LanSong SDK's callback once a preview's composition size is set.
package com.lansosdk.box;

public interface OnCompositionSizeReadyListener {
    void onSizeReady();
}
