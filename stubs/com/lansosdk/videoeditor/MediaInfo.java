// Stand-in for the LanSong SDK's MediaInfo: prepare() reads the file's streams with Debian's ffprobe.
package com.lansosdk.videoeditor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MediaInfo implements Serializable {
    public final String filePath;
    public String vCodecName;
    public String vPixelFmt;
    /** Seconds. */
    public float vDuration;
    public float vFrameRate;
    /** Bits a second. */
    public int vBitRate;
    public String aCodecName;
    float aDuration;
    /** Size as shown, after the rotation the file asks for. */
    private int width;
    private int height;

    public MediaInfo(String path) {
        filePath = path;
    }

    public static boolean checkFile(String path) {
        boolean ok = path != null && new File(path).isFile() && new File(path).canRead();
        if (!ok) Log.e("MediaInfo", "file missing or unreadable: " + path);
        return ok;
    }

    /** Runs ffprobe on the file; true when it holds a video or an audio stream. */
    public boolean prepare() {
        if (!checkFile(filePath)) return false;
        Map<String, String> format = new HashMap<>();
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,codec_name,width,height,pix_fmt,avg_frame_rate,r_frame_rate,bit_rate,duration"
                            + ":stream_side_data=rotation:format=duration,bit_rate",
                    "-of", "compact", filePath).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                Map<String, String> v = new HashMap<>();
                for (String field : line.split("\\|")) {
                    int eq = field.indexOf('=');
                    if (eq > 0) v.put(field.substring(0, eq), field.substring(eq + 1));
                }
                if (line.startsWith("format|")) {
                    format = v;
                } else if ("video".equals(v.get("codec_type")) && vCodecName == null) {
                    vCodecName = v.get("codec_name");
                    vPixelFmt = v.get("pix_fmt");
                    width = (int) number(v.get("width"));
                    height = (int) number(v.get("height"));
                    if (Math.abs(Math.round(number(v.get("rotation")))) % 180 == 90) {
                        int w = width;
                        width = height;
                        height = w;
                    }
                    vDuration = (float) number(v.get("duration"));
                    vFrameRate = (float) number(v.get("avg_frame_rate"));
                    if (vFrameRate <= 0) vFrameRate = (float) number(v.get("r_frame_rate"));
                    vBitRate = (int) number(v.get("bit_rate"));
                } else if ("audio".equals(v.get("codec_type")) && aCodecName == null) {
                    aCodecName = v.get("codec_name");
                    aDuration = (float) number(v.get("duration"));
                }
            }
            if (p.waitFor() != 0) return false;
        } catch (Exception e) {
            Log.e("MediaInfo", "ffprobe failed: " + filePath, e);
            return false;
        }
        // A stream may leave its own length or rate out; the container's then stands for it.
        if (vCodecName != null && vDuration <= 0) vDuration = (float) number(format.get("duration"));
        if (vCodecName != null && vBitRate <= 0) vBitRate = (int) number(format.get("bit_rate"));
        if (aCodecName != null && aDuration <= 0) aDuration = (float) number(format.get("duration"));
        return vCodecName != null || aCodecName != null;
    }

    /** A number or a fraction such as 30000/1001; 0 for N/A or nothing. */
    private static double number(String s) {
        try {
            int slash = s.indexOf('/');
            if (slash < 0) return Double.parseDouble(s);
            double den = Double.parseDouble(s.substring(slash + 1));
            return den == 0 ? 0 : Double.parseDouble(s.substring(0, slash)) / den;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHaveAudio() {
        return aCodecName != null;
    }

    public void release() {
    }
}
