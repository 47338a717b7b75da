// Stand-in for the LanSong SDK's preset layer positions (a 3×3 grid over the video).
package com.lansosdk.box;

public enum LSOLayerPosition {
    LEFT_TOP, TOP, RIGHT_TOP, LEFT, CENTER, RIGHT, LEFT_BOTTOM, BOTTOM, RIGHT_BOTTOM
}
