// Stand-in for a LanSong SDK video asset that a preview plays.
package com.lansosdk.box;

public class LSOVideoAsset extends LSOAsset {
    public LSOVideoAsset(String path) {
        super(path);
    }
}
