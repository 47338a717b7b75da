// Stand-in for the LanSong SDK's VideoEditor, an ffmpeg front end: each job builds its ffmpeg
// command and runs Debian's ffmpeg, writing to a new file in the box folder (LanSongFileUtil).
package com.lansosdk.videoeditor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VideoEditor {
    private static final String TAG = "VideoEditor";
    /** ffmpeg always encodes and decodes in software here, so these two only keep what is set. */
    public static boolean isForceSoftWareEncoder = false;
    public static boolean isForceSoftWareDecoder = false;
    private static Boolean nv21;

    /** Video bit rate of the encodes, bits a second; 0 leaves it to the encoder. */
    public int encodeBitRate = 0;
    private onVideoEditorProgressListener listener;
    private volatile boolean cancelled;
    private volatile Process process;

    public void setOnProgressListener(onVideoEditorProgressListener listener) {
        this.listener = listener;
    }

    public void setEncodeBitRate(int bitRate) {
        encodeBitRate = bitRate;
    }

    /** Stops the job that is running; the job then returns its failure. */
    public void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) p.destroy();
    }

    public static int make16Closest(int value) {
        return Math.round(value / 16f) * 16;
    }

    /** Whether the encoder takes NV21 pictures, as ffmpeg's libx264 says. */
    public static synchronized boolean isSupportNV21ColorFormat() {
        if (nv21 == null) {
            nv21 = false;
            try {
                Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-h", "encoder=libx264")
                        .redirectErrorStream(true).start();
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.contains("pixel formats") && line.contains(" nv21")) nv21 = true;
                }
                p.waitFor();
            } catch (Exception e) {
                Log.e(TAG, "ffmpeg not found", e);
            }
        }
        return nv21;
    }

    // ---- jobs ----

    public String executeCutVideoExact(String src, float startS, float durationS) {
        return executeCutVideoExact(src, startS, durationS, 0, 0);
    }

    /** Cuts durationS seconds from startS, frame-exact; a width and height above 0 also scale it. */
    public String executeCutVideoExact(String src, float startS, float durationS, int width, int height) {
        List<String> a = args("-ss", seconds(startS), "-i", src, "-t", seconds(durationS));
        if (width > 0 && height > 0) a.addAll(Arrays.asList("-vf", "scale=" + width + ":" + height));
        return encode(src, a, (long) (durationS * 1e6));
    }

    public String executeCropVideoFrame(String src, int cropWidth, int cropHeight, int x, int y) {
        return filter(src, "crop=" + cropWidth + ":" + cropHeight + ":" + x + ":" + y);
    }

    public String executeScaleVideoFrame(String src, int width, int height) {
        return filter(src, "scale=" + width + ":" + height);
    }

    /** Blurs the given area away (ffmpeg delogo), kept inside the picture. */
    public String executeDeleteLogo(String src, int x, int y, int width, int height) {
        MediaInfo info = info(src);
        if (info == null) return null;
        int x0 = clamp(x, 1, info.getWidth() - 3), y0 = clamp(y, 1, info.getHeight() - 3);
        int w = clamp(width, 1, info.getWidth() - 1 - x0), h = clamp(height, 1, info.getHeight() - 1 - y0);
        return filter(src, "delogo=x=" + x0 + ":y=" + y0 + ":w=" + w + ":h=" + h);
    }

    /** Lays a picture file over the video at x, y (its top left corner). */
    public String executeOverLayVideoFrame(String src, String picture, int x, int y) {
        List<String> a = args("-i", src, "-i", picture, "-filter_complex",
                "[0:v][1:v]overlay=" + x + ":" + y + "[v]", "-map", "[v]", "-map", "0:a?");
        return encode(src, a, durationUs(src));
    }

    public String executeVideoRotate90Clockwise(String src) {
        return filter(src, "transpose=1");
    }

    public String executeVideoRotate90CounterClockwise(String src) {
        return filter(src, "transpose=2");
    }

    public String executeVideoRotateHorizontally(String src) {
        return filter(src, "hflip");
    }

    public String executeVideoRotateVertically(String src) {
        return filter(src, "vflip");
    }

    public String executeVideoReverse(String src) {
        MediaInfo info = info(src);
        if (info == null) return null;
        List<String> a = args("-i", src, "-vf", "reverse");
        if (info.isHaveAudio()) a.addAll(Arrays.asList("-af", "areverse"));
        return encode(src, a, (long) (info.vDuration * 1e6));
    }

    /** Plays the video speed times as fast, sound included (atempo takes 0.5 to 100 a step). */
    public String executeAdjustVideoSpeed(String src, float speed) {
        MediaInfo info = info(src);
        if (info == null || speed <= 0) return null;
        List<String> a = args("-i", src, "-vf", String.format(Locale.US, "setpts=PTS/%.4f", speed));
        if (info.isHaveAudio()) {
            StringBuilder tempo = new StringBuilder();
            float left = speed;
            for (; left < 0.5f; left /= 0.5f) tempo.append("atempo=0.5,");
            a.addAll(Arrays.asList("-af", tempo.append(String.format(Locale.US, "atempo=%.4f", left)).toString()));
        }
        return encode(src, a, (long) (info.vDuration / speed * 1e6));
    }

    /** Re-encodes at the given share of the source's video bit rate. */
    public String executeVideoCompress(String src, float percent) {
        MediaInfo info = info(src);
        if (info == null) return null;
        int saved = encodeBitRate;
        encodeBitRate = Math.max(1000, (int) (info.vBitRate * percent));
        try {
            return encode(src, args("-i", src), (long) (info.vDuration * 1e6));
        } finally {
            encodeBitRate = saved;
        }
    }

    public String executeGetVideoTrack(String src) {
        MediaInfo info = info(src);
        if (info == null || info.vCodecName == null) return null;
        return output(LanSongFileUtil.createMp4FileInBox(), args("-i", src, "-map", "0:v:0", "-c", "copy"),
                (long) (info.vDuration * 1e6));
    }

    /** The sound track alone: AAC as .m4a and MP3 as .mp3 without re-encoding, others re-encoded to AAC. */
    public String executeGetAudioTrack(String src) {
        MediaInfo info = info(src);
        if (info == null || !info.isHaveAudio()) return null;
        boolean mp3 = "mp3".equals(info.aCodecName);
        boolean copy = mp3 || "aac".equals(info.aCodecName);
        return output(LanSongFileUtil.createFileInBox(mp3 ? "mp3" : "m4a"),
                args("-i", src, "-map", "0:a:0", "-c:a", copy ? "copy" : "aac"), (long) (info.aDuration * 1e6));
    }

    /** Joins files without re-encoding; null unless all have the same streams (codec and size). */
    public String executeConcatMP4(String[] paths) {
        if (paths == null || paths.length == 0) return null;
        long totalUs = 0;
        MediaInfo first = null;
        StringBuilder list = new StringBuilder();
        for (String path : paths) {
            MediaInfo info = info(path);
            if (info == null) return null;
            if (first == null) first = info;
            if (!same(first.vCodecName, info.vCodecName) || !same(first.aCodecName, info.aCodecName)
                    || first.getWidth() != info.getWidth() || first.getHeight() != info.getHeight()) {
                Log.w(TAG, "executeConcatMP4: streams differ: " + path);
                return null;
            }
            totalUs += (long) (Math.max(info.vDuration, info.aDuration) * 1e6);
            list.append("file '").append(new File(path).getAbsolutePath().replace("'", "'\\''")).append("'\n");
        }
        File listFile = null;
        try {
            listFile = File.createTempFile("concat", ".txt");
            try (Writer w = new FileWriter(listFile)) {
                w.write(list.toString());
            }
            return output(LanSongFileUtil.createMp4FileInBox(),
                    args("-f", "concat", "-safe", "0", "-i", listFile.getPath(), "-c", "copy"), totalUs);
        } catch (Exception e) {
            Log.e(TAG, "executeConcatMP4", e);
            return null;
        } finally {
            if (listFile != null) listFile.delete();
        }
    }

    /**
     * Joins files of any format by re-encoding them to the first one's size; with hasAudio the sound
     * is kept, silence standing in for files that have none.
     */
    public String executeConcatDiffentMp4(ArrayList<String> paths, boolean hasAudio) {
        if (paths == null || paths.isEmpty()) return null;
        List<String> a = args();
        StringBuilder graph = new StringBuilder(), join = new StringBuilder();
        int w = 0, h = 0, extra = paths.size();
        long totalUs = 0;
        for (int i = 0; i < paths.size(); i++) {
            MediaInfo info = info(paths.get(i));
            if (info == null || info.vCodecName == null) return null;
            if (i == 0) {
                w = info.getWidth() / 2 * 2;
                h = info.getHeight() / 2 * 2;
            }
            totalUs += (long) (info.vDuration * 1e6);
            a.addAll(Arrays.asList("-i", paths.get(i)));
            graph.append(String.format(Locale.US, "[%d:v]scale=%d:%d:force_original_aspect_ratio=decrease,"
                    + "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30,format=yuv420p[v%d];", i, w, h, w, h, i));
            join.append("[v").append(i).append(']');
            if (hasAudio) {
                String audio = i + ":a";
                if (!info.isHaveAudio()) {
                    a.addAll(Arrays.asList("-f", "lavfi", "-t", seconds(info.vDuration), "-i", "anullsrc=r=44100:cl=stereo"));
                    audio = extra++ + ":a";
                }
                graph.append(String.format(Locale.US,
                        "[%s]aresample=44100,aformat=sample_fmts=fltp:channel_layouts=stereo[a%d];", audio, i));
                join.append("[a").append(i).append(']');
            }
        }
        graph.append(join).append(String.format(Locale.US, "concat=n=%d:v=1:a=%d[v]", paths.size(), hasAudio ? 1 : 0));
        a.addAll(Arrays.asList("-filter_complex", hasAudio ? graph + "[a]" : graph.toString(), "-map", "[v]"));
        if (hasAudio) a.addAll(Arrays.asList("-map", "[a]"));
        return encode(paths.get(0), a, totalUs);
    }

    /** Runs the given ffmpeg command, LanSong's own decoder name standing for ffmpeg's choice, to a new .mp4. */
    public String executeAutoSwitch(List<String> command) {
        List<String> a = args();
        for (int i = 0; i < command.size(); i++) {
            if ("-vcodec".equals(command.get(i)) && i + 1 < command.size() && command.get(i + 1).startsWith("lanso")) {
                i++;
            } else {
                a.add(command.get(i));
            }
        }
        return output(LanSongFileUtil.createMp4FileInBox(), videoCodec(a), durationUs(valueAfter(a, "-i")));
    }

    /** Runs an ffmpeg command (its arguments after "ffmpeg"); returns ffmpeg's exit code, 0 for success. */
    public int executeVideoEditor(String[] command) {
        List<String> a = new ArrayList<>(Arrays.asList(command));
        long totalUs;
        try {
            totalUs = (long) (Double.parseDouble(valueAfter(a, "-t")) * 1e6);
        } catch (RuntimeException e) {
            totalUs = durationUs(valueAfter(a, "-i"));
        }
        return run(a, totalUs);
    }

    // ---- ffmpeg ----

    private static List<String> args(String... args) {
        return new ArrayList<>(Arrays.asList(args));
    }

    private static String seconds(float s) {
        return String.format(Locale.US, "%.3f", s);
    }

    /** The argument after the first {@code option}, or null. */
    private static String valueAfter(List<String> args, String option) {
        int i = args.indexOf(option);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : null;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static MediaInfo info(String path) {
        MediaInfo info = new MediaInfo(path);
        return info.prepare() ? info : null;
    }

    private static long durationUs(String path) {
        MediaInfo info = info(path);
        return info == null ? 0 : (long) (Math.max(info.vDuration, info.aDuration) * 1e6);
    }

    /** One video filter over the whole file, sound kept. */
    private String filter(String src, String videoFilter) {
        return encode(src, args("-i", src, "-vf", videoFilter), durationUs(src));
    }

    private List<String> videoCodec(List<String> a) {
        a.addAll(Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"));
        if (encodeBitRate > 0) a.addAll(Arrays.asList("-b:v", String.valueOf(encodeBitRate)));
        return a;
    }

    /** Encodes to a new .mp4 (H.264, AAC); null when src is unreadable or ffmpeg fails. */
    private String encode(String src, List<String> a, long totalUs) {
        if (!MediaInfo.checkFile(src)) return null;
        videoCodec(a).addAll(Arrays.asList("-c:a", "aac"));
        return output(LanSongFileUtil.createMp4FileInBox(), a, totalUs);
    }

    private String output(String out, List<String> a, long totalUs) {
        a.addAll(Arrays.asList("-y", out));
        if (run(a, totalUs) == 0 && new File(out).length() > 0) return out;
        LanSongFileUtil.deleteFile(out);
        return null;
    }

    /** Runs ffmpeg with these arguments, telling the listener the percent done of totalUs. */
    int run(List<String> args, long totalUs) {
        cancelled = false;
        List<String> cmd = args("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "error", "-nostats", "-progress", "pipe:1");
        cmd.addAll(args);
        StringBuilder log = new StringBuilder();
        int code = -1;
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            process = p;
            if (cancelled) p.destroy();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int last = -1;
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("out_time_us=") && totalUs > 0 && listener != null) {
                    long us;
                    try {
                        us = Long.parseLong(line.substring(12));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    int percent = (int) Math.max(0, Math.min(99, us * 100 / totalUs));
                    if (percent != last) listener.onProgress(this, last = percent);
                } else if (!line.matches("[a-z0-9_]+=.*")) {
                    log.append(line).append('\n');
                }
            }
            code = p.waitFor();
        } catch (Exception e) {
            log.append(e);
        } finally {
            process = null;
        }
        if (code == 0 && !cancelled) {
            if (listener != null) listener.onProgress(this, 100);
            return 0;
        }
        Log.e(TAG, (cancelled ? "cancelled: " : "ffmpeg failed (" + code + "): ") + String.join(" ", cmd) + "\n" + log);
        return code == 0 ? -1 : code;
    }
}
