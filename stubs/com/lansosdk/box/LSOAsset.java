// Stand-in for a LanSong SDK media asset: a file path.
package com.lansosdk.box;

public class LSOAsset {
    private final String path;

    public LSOAsset(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
