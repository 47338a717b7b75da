// Stand-in for a LanSong SDK picture layer: the picture is kept as a PNG file for ffmpeg.
package com.lansosdk.box;

public class BitmapLayer extends Layer {
    public BitmapLayer(String pngPath, int width, int height, LSOLayerPosition position) {
        super(pngPath, width, height, position);
    }
}
