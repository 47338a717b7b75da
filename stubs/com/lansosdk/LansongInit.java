// Stand-in for the start-up of the LanSong SDK: the ffmpeg stand-in needs only its box folder.
package com.lansosdk;

import com.lansosdk.videoeditor.LanSongFileUtil;

public class LansongInit {
    public static void initLanSo() {
        LanSongFileUtil.getCreateFileDir();
    }
}
