// Stand-in for the LanSong SDK's AudioEditor: sound jobs run by Debian's ffmpeg.
package com.lansosdk.videoeditor;

import java.util.ArrayList;
import java.util.Arrays;

public class AudioEditor {
    private final VideoEditor editor = new VideoEditor();

    /**
     * The video with its sound replaced by the given audio file, which repeats to fill the video
     * when shorter and is cut at the video's end; null when either file can't be read.
     */
    public String executeVideoReplaceAudio(String video, String audio) {
        MediaInfo info = new MediaInfo(video);
        if (!info.prepare() || info.vCodecName == null || !new MediaInfo(audio).prepare()) return null;
        String out = LanSongFileUtil.createMp4FileInBox();
        ArrayList<String> a = new ArrayList<>(Arrays.asList("-i", video, "-stream_loop", "-1", "-i", audio,
                "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac",
                "-t", String.format(java.util.Locale.US, "%.3f", info.vDuration), "-y", out));
        if (editor.run(a, (long) (info.vDuration * 1e6)) == 0 && LanSongFileUtil.fileExist(out)) return out;
        LanSongFileUtil.deleteFile(out);
        return null;
    }
}
