/*
 * Builds a multi-line text report about a media file, with Chinese labels. getMediaInfo first
 * writes file-system facts. It then opens a MediaMetadataRetriever for container, duration,
 * resolution, bitrate and rotation, and releases it before getTrackInfo opens a separate
 * MediaExtractor for per-track details and counts. Each stage catches and logs its own exceptions,
 * so a failing stage only leaves out its lines and a report is still returned. The name helpers
 * map MIME strings and codec constants to display names by ordered substring tests, where the
 * first match wins.
 */
package app.dratelor;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 安全的视频文件信息提取工具类
 */
public class MediaInfoHelper {

    /**
     * Returns the whole report as one string, built in a fixed order: file facts, then retriever
     * fields, then the track section.
     */
    public static String getMediaInfo(final String filePath) {
        // A null or blank path yields a fixed message instead of a report. A path to a missing
        // file still proceeds, because File.length() and lastModified() return 0 for it, so the
        // size and time are formed from 0.
        if (filePath == null || filePath.trim().isEmpty()) {
            return "文件路径不合法";
        }

        final StringBuilder info = new StringBuilder();
        final File f = new File(filePath);

        // ========== 文件信息 ==========
        info.append("文件名称：").append(f.getName()).append("\n");
        info.append("文件大小：").append(MediaUtils.formatSize(f.length())).append("\n");
        // A new formatter is created on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. Locale.CHINA fixes the output regardless of the device locale.
        info.append("修改时间：").append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA).format(new Date(f.lastModified()))).append("\n");
        info.append("完整路径：").append(f.getAbsolutePath()).append("\n\n");

        // ========== 使用 MediaMetadataRetriever 安全提取 ==========
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // setDataSource throws on unreadable or unsupported input. The catch then skips every
        // retriever field, but the track section below still runs because it uses its own
        // extractor.
        try {
            mmr.setDataSource(filePath);
            resolveMediaMetadata(info, mmr);
        } catch (Exception e) {
            LogUtils.dTag("MediaInfoHelper", "MMR extract error: " + e.getMessage());
        } finally {
            // Handed to MediaRetrieverUtil.release in finally, so this happens whether extraction
            // succeeded or threw.
            MediaRetrieverUtil.release(mmr);
        }
        // ========== 使用 MediaExtractor 安全提取 ==========
        final String trackInfo = getTrackInfo(filePath);
        // getTrackInfo returns an empty string when the extractor fails before writing anything,
        // and then nothing is appended.
        if (trackInfo != null && !trackInfo.isEmpty()) {
            info.append(trackInfo);
        }
        return info.toString();
    }

    /**
     * Appends container, duration, resolution, bitrate and rotation, in that order. Fields whose
     * metadata is missing or unparsable are left out.
     */
    private static void resolveMediaMetadata(StringBuilder sb, MediaMetadataRetriever mmr) {
        // 容器格式
        String mime = safeExtractMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        // A missing MIME type shows as "未知" rather than leaving the line out.
        sb.append("容器格式：").append(getContainerFormat(mime)).append("\n");

        // 时长
        String durStr = safeExtractMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The value is in milliseconds: for example, "83456" prints as 1:23.456. Non-numeric text
        // drops the line silently.
        if (durStr != null && !durStr.isEmpty()) {
            try {
                long durationMs = Long.parseLong(durStr);
                sb.append("时长：").append(formatDuration(durationMs)).append("\n");
            } catch (NumberFormatException ignored) {
            }
        }

        // 分辨率
        String widthStr = safeExtractMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightStr = safeExtractMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // parseIntSafe gives -1 for a missing value, so a file with no video dimensions prints
        // "-1x-1" rather than skipping the line.
        int w = parseIntSafe(widthStr);
        int h = parseIntSafe(heightStr);
        // 旋转角度
        int rotation = -1;
        // The rotation key needs API 17. Below that, rotation stays -1, which every later check
        // treats as unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String rotStr = safeExtractMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = parseIntSafe(rotStr);
        }
        // For 90 or 270 degrees, width and height are swapped so the text matches display
        // orientation: a 1920x1080 stream with rotation 90 prints 1080x1920. A rotation of 180
        // keeps the order.
        boolean isRotated = (rotation == 90 || rotation == 270);
        String resolution = isRotated ? (h + "x" + w) : (w + "x" + h);
        sb.append("分辨率：").append(resolution);
        // Both 0 and -1 suppress the suffix. A rotation of 180 appends " (180°旋转)".
        if (rotation != 0 && rotation != -1) {
            sb.append(" (").append(rotation).append("°旋转)");
        }
        sb.append("\n");

        // 总码率
        String bitrateStr = safeExtractMetadata(mmr, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrateStr != null && !bitrateStr.isEmpty()) {
            try {
                long bitrate = Long.parseLong(bitrateStr);
                // Strict thresholds: 2500000 prints "2.50 Mbps", 128000 prints "128 Kbps", and
                // exactly 1000000 falls into the Kbps branch as "1000 Kbps". Values of 1000 or
                // less print raw bps.
                if (bitrate > 1000000) {
                    sb.append("总码率：").append(String.format(Locale.CHINA, "%.2f", bitrate / 1000000.0)).append(" Mbps\n");
                } else if (bitrate > 1000) {
                    sb.append("总码率：").append(String.format(Locale.CHINA, "%.0f", bitrate / 1000.0)).append(" Kbps\n");
                } else {
                    sb.append("总码率：").append(bitrate).append(" bps\n");
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // 旋转元数据
        if (rotation != 0 && rotation != -1) {
            // Written under the same condition as the resolution suffix, so a rotated file shows
            // its angle both there and on this line.
            sb.append("内置旋转：").append(rotation).append("°\n");
        }
    }

    //轨道信息（MediaExtractor）
    private static String getTrackInfo(String filePath) {
        // Returned even if a later call throws, so lines already appended before the failure stay
        // in the output.
        final StringBuilder sb = new StringBuilder();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            int videoTrackIdx = -1;
            int audioTrackIdx = -1;
            int videoCount = 0, audioCount = 0, subCount = 0;
            // The first pass only classifies tracks. It remembers the first video and first audio
            // index and counts each kind. A track without a MIME type counts only toward the total
            // printed at the end.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (mime.startsWith("video/")) {
                    if (videoTrackIdx == -1) videoTrackIdx = i;
                    videoCount++;
                } else if (mime.startsWith("audio/")) {
                    if (audioTrackIdx == -1) audioTrackIdx = i;
                    audioCount++;
                } else if (mime.startsWith("text/") || mime.contains("subtitle")) {
                    subCount++;
                }
            }
            // 视频流目录
            if (videoTrackIdx != -1) {
                // The format is read again for the first video track alone. Further video tracks
                // are only counted.
                MediaFormat vf = extractor.getTrackFormat(videoTrackIdx);
                String vMime = vf.getString(MediaFormat.KEY_MIME);
                sb.append("\n");
                sb.append("—— 视频流 ——\n");
                // 视频编码（从 MIME 推断）
                sb.append("视频编码：").append(getVideoCodecName(vMime)).append("\n");

                // Profile/Level（H.264，API 23+）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MediaFormat.MIMETYPE_VIDEO_AVC.equals(vMime)) {
                    StringBuilder profileInfo = new StringBuilder();
                    if (vf.containsKey(MediaFormat.KEY_PROFILE)) {
                        profileInfo.append(getAvcProfileName(vf.getInteger(MediaFormat.KEY_PROFILE)));
                    }
                    if (vf.containsKey(MediaFormat.KEY_LEVEL)) {
                        if (profileInfo.length() > 0) profileInfo.append(" ");
                        profileInfo.append("Level ").append(getAvcLevelName(vf.getInteger(MediaFormat.KEY_LEVEL)));
                    }
                    if (profileInfo.length() > 0) {
                        sb.append("Profile/Level：").append(profileInfo).append("\n");
                    }
                }

                // 帧率
                if (vf.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    float fps;
                    try {
                        // The frame rate may be stored as a float or an int, and getFloat throws
                        // ClassCastException on an int entry. The fallback then reads it as an
                        // int, so 30 prints as "30.00 fps".
                        fps = vf.getFloat(MediaFormat.KEY_FRAME_RATE);
                    } catch (ClassCastException e) {
                        fps = vf.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                    sb.append("帧率：").append(String.format(Locale.CHINA, "%.2f", fps)).append(" fps\n");
                }

                // 位深（API 29+）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Raw key names are tried in turn with -1 as the default, and only a positive
                    // depth is printed.
                    int colorDepth = vf.getInteger("color-depth", -1);
                    if (colorDepth == -1) {
                        colorDepth = vf.getInteger("bits-per-sample", -1);
                    }
                    if (colorDepth > 0) {
                        sb.append("位深：").append(colorDepth).append(" bit\n");
                    }
                }
                //HDR检测
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // HDR 检测：通过 COLOR_TRANSFER 判断
                    int colorTransfer = vf.getInteger(MediaFormat.KEY_COLOR_TRANSFER, -1);
                    // Only the HLG and ST2084 transfers count as HDR. BT.2020 is appended when
                    // present, giving for example "HDR10 (PQ) / BT.2020". A missing key (-1) or
                    // any other transfer prints no HDR line.
                    if (colorTransfer == MediaFormat.COLOR_TRANSFER_HLG || colorTransfer == MediaFormat.COLOR_TRANSFER_ST2084) {
                        String hdrType = colorTransfer == MediaFormat.COLOR_TRANSFER_HLG ? "HLG" : "HDR10 (PQ)";
                        int colorStandard = vf.getInteger(MediaFormat.KEY_COLOR_STANDARD, -1);
                        if (colorStandard == MediaFormat.COLOR_STANDARD_BT2020) {
                            hdrType += " / BT.2020";
                        }
                        sb.append("HDR：").append(hdrType).append("\n");
                    }
                }
            }

            // 音频流目录
            if (audioTrackIdx != -1) {
                MediaFormat af = extractor.getTrackFormat(audioTrackIdx);
                String aMime = af.getString(MediaFormat.KEY_MIME);
                sb.append("\n");
                sb.append("—— 音频流 ——\n");
                sb.append("音频编码：").append(getAudioCodecName(aMime)).append("\n");
                if (af.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    int channels = af.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Only the first audio track's channels are shown. The star reflects the total
                    // audio track count, not this track.
                    sb.append("声道：").append(getChannelLayout(channels)).append(audioCount > 1 ? " ★ 多音轨" : "").append("\n");
                }
                if (af.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    int sampleRate = af.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    sb.append("采样率：").append(sampleRate).append(" Hz\n");
                }
                if (af.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    int audioBitrate = af.getInteger(MediaFormat.KEY_BIT_RATE);
                    if (audioBitrate > 0) {
                        // Integer division truncates, so 127999 bps prints "127 Kbps". A zero or
                        // negative bitrate is skipped.
                        sb.append("音频码率：").append(audioBitrate / 1000).append(" Kbps\n");
                    }
                }
            }

            // 轨道统计
            sb.append("\n");
            // The summary is written whenever the data source opened, even with zero tracks,
            // giving four lines of zero counts.
            sb.append("—— 轨道信息 ——\n");
            sb.append("视频轨道：").append(videoCount).append("\n");
            sb.append("音频轨道：").append(audioCount).append(audioCount > 1 ? " ★ 多音轨" : "").append("\n");
            sb.append("字幕轨道：").append(subCount).append(subCount > 0 ? " ★ 内嵌字幕" : "").append("\n");
            sb.append("总轨道数：").append(extractor.getTrackCount()).append("\n");

        } catch (Exception e) {
            LogUtils.dTag("MediaInfoHelper", "MediaExtractor error: " + e.getMessage());
        } finally {
            try {
                // release is wrapped so that an exception from it cannot replace the string being
                // returned.
                extractor.release();
            } catch (Exception ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * 安全提取元数据，出现异常时返回 null
     */
    private static String safeExtractMetadata(MediaMetadataRetriever mmr, int key) {
        try {
            // Any exception from the retriever becomes null, which callers treat the same as a
            // missing key.
            return mmr.extractMetadata(key);
        } catch (Exception e) {
            return null;
        }
    }

    private static int parseIntSafe(String val) {
        // -1 marks a missing or unparsable value. Rotation logic relies on it to mean unknown, and
        // resolution prints it as-is.
        if (val == null || val.isEmpty()) return -1;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Fractions below a millisecond are truncated, and hours appear only from one hour up: 3723004
     * ms gives "1:02:03.004". Minutes are not zero-padded when there are no hours, so 83456 ms
     * gives "1:23.456".
     */
    private static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        long ms = millis % 1000;
        if (h > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d.%03d", h, m, s, ms);
        }
        return String.format(Locale.CHINA, "%d:%02d.%03d", m, s, ms);
    }

    /**
     * Tests run in order and the first substring match wins: "video/mp2ts" reaches TS before the
     * "mpeg" test. Unmatched types have their video/ or audio/ prefix stripped and are uppercased,
     * so "video/x-foo" shows "X-FOO".
     */
    private static String getContainerFormat(String mime) {
        if (mime == null || mime.isEmpty()) return "未知";
        String lower = mime.toLowerCase();
        if (lower.contains("mp4")) return "MP4";
        if (lower.contains("matroska") || lower.contains("mkv")) return "MKV";
        if (lower.contains("webm")) return "WebM";
        if (lower.contains("avi")) return "AVI";
        if (lower.contains("mp2ts")) return "TS";
        if (lower.contains("mpeg") || lower.contains("mp2")) return "MPEG";
        if (lower.contains("quicktime") || lower.contains("mov")) return "MOV";
        if (lower.contains("flv")) return "FLV";
        if (lower.contains("wmv") || lower.contains("msvideo")) return "WMV/AVI";
        if (lower.contains("ts")) return "TS";
        if (lower.contains("ogg")) return "OGG";
        if (lower.contains("3gp")) return "3GP";
        return mime.replace("video/", "").replace("audio/", "").toUpperCase();
    }

    private static String getVideoCodecName(String mime) {
        if (mime == null) return "未知";
        String lower = mime.toLowerCase();
        // The same first-match rule applies. An unmatched MIME loses its video/ prefix and is
        // uppercased.
        if (lower.contains("avc") || lower.contains("h264")) return "H.264 / AVC";
        if (lower.contains("hevc") || lower.contains("h265")) return "H.265 / HEVC";
        if (lower.contains("vp8")) return "VP8";
        if (lower.contains("vp9")) return "VP9";
        if (lower.contains("av1")) return "AV1";
        if (lower.contains("mpeg4")) return "MPEG-4 Visual";
        if (lower.contains("mpeg2")) return "MPEG-2";
        return mime.replace("video/", "").toUpperCase();
    }

    /**
     * Also recognises the hvc1 and mp4v tags. Unlike the MIME mappers, it returns the input
     * unchanged when nothing matches.
     */
    private static String getMetadataVideoCodec(String codec) {
        if (codec == null || codec.isEmpty()) return "未知";
        String lower = codec.toLowerCase();
        if (lower.contains("avc1") || lower.contains("avc") || lower.contains("h264")) return "H.264 / AVC";
        if (lower.contains("hevc") || lower.contains("hvc1") || lower.contains("h265")) return "H.265 / HEVC";
        if (lower.contains("vp8")) return "VP8";
        if (lower.contains("vp9")) return "VP9";
        if (lower.contains("av1")) return "AV1";
        if (lower.contains("mpeg4") || lower.contains("mp4v")) return "MPEG-4 Visual";
        if (lower.contains("mpeg2")) return "MPEG-2";
        return codec;
    }

    private static String getAudioCodecName(String mime) {
        if (mime == null) return "未知";
        String lower = mime.toLowerCase();
        if (lower.contains("aac") || lower.contains("mp4a")) return "AAC";
        // "mpeg" maps to MP3, so "audio/mpeg" gives MP3. This test comes after the AAC test, so
        // "audio/mp4a-latm" still gives AAC.
        if (lower.contains("mp3") || lower.contains("mpeg")) return "MP3";
        if (lower.contains("opus")) return "Opus";
        if (lower.contains("vorbis")) return "Vorbis";
        if (lower.contains("flac")) return "FLAC";
        // "eac3" 包含 "ac3"，须先判断
        if (lower.contains("eac3")) return "E-AC-3 (DD+)";
        if (lower.contains("ac3")) return "AC-3";
        if (lower.contains("dts")) return "DTS";
        if (lower.contains("pcm")) return "PCM";
        if (lower.contains("amr")) return "AMR";
        if (lower.contains("wma")) return "WMA";
        return mime.replace("audio/", "").toUpperCase();
    }

    private static String getH264Profile(String profileStr) {
        if (profileStr == null) return "";
        String lower = profileStr.toLowerCase();
        // Matches either the numeric code or the name as a substring, with the first test winning.
        // Null gives an empty string, and anything unmatched is returned unchanged.
        if (lower.contains("66") || lower.contains("baseline")) return "Baseline";
        if (lower.contains("77") || lower.contains("main")) return "Main";
        if (lower.contains("100") || lower.contains("high")) return "High";
        return profileStr;
    }

    private static String getAvcProfileName(int profile) {
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                return "Baseline";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                return "Main";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                return "High";
            default:
                // Only Baseline, Main and High have names. Any other profile constant prints as
                // its raw integer.
                return String.valueOf(profile);
        }
    }

    private static String getAvcLevelName(int level) {
        // AVC level constants are single bits, in this order starting from AVCLevel1.
        final String[] names = {"1", "1b", "1.1", "1.2", "1.3", "2", "2.1", "2.2", "3", "3.1", "3.2",
                "4", "4.1", "4.2", "5", "5.1", "5.2", "6", "6.1", "6.2"};
        int idx = Integer.numberOfTrailingZeros(level);
        // A value with exactly one bit set maps by bit position: AVCLevel31 is bit 9 and gives
        // "3.1". Zero, multi-bit values or bits beyond the table print as the raw number.
        return Integer.bitCount(level) == 1 && idx < names.length ? names[idx] : String.valueOf(level);
    }

    private static String getChannelLayout(int channels) {
        switch (channels) {
            case 1:
                return "单声道 (Mono)";
            case 2:
                return "立体声 (Stereo)";
            case 6:
                return "5.1 环绕声";
            case 8:
                return "7.1 环绕声";
            default:
                // Layouts are inferred from the count alone: 6 is shown as 5.1 and 8 as 7.1. Other
                // counts print as "N 声道".
                return channels + " 声道";
        }
    }

}
