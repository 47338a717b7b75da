/*
 * Static helpers that decide from a MediaInfo whether a video needs re-encoding (HEVC 10-bit, HEVC
 * on a device without NV21 support, or AV1), describe the reason, and run a blocking transcode.
 * transcode first checks that the source exists and can be probed. It then builds an argument list
 * that forces yuv420p with copied audio, sets a clamped bitrate, and forces software decoding and
 * encoding through VideoEditor's static flags, which are restored afterwards. The result is
 * reported through both the listener and the return value.
 */
package app.dratelor;

import android.util.Log;

import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频转码器
 * 将不兼容的格式（如AV1、HEVC 10-bit）重新编码
 */
public class VideoTranscoder {
    private static final String TAG = "VideoTranscoder";

    /**
     * Each transcode call that returns normally reports exactly one of onComplete or onError;
     * onProgress receives the editor's progress value unchanged.
     */
    public interface TranscodeListener {
        void onProgress(int percent);
        void onComplete(String outputPath);
        void onError(String message);
    }

    /**
     * 判断视频是否需要转码
     */
    public static boolean needsTranscode(MediaInfo info) {
        // A null info counts as not needing a transcode.
        if (info == null) return false;

        // HEVC 10-bit
        if ("hevc".equalsIgnoreCase(info.vCodecName) &&
            info.vPixelFmt != null &&
            (info.vPixelFmt.contains("10le") || info.vPixelFmt.contains("p10"))) {
            Log.i(TAG, "需要转码: HEVC 10-bit, pixelFmt=" + info.vPixelFmt);
            return true;
        }

        // HEVC编码但设备不支持NV21
        if ("hevc".equalsIgnoreCase(info.vCodecName) &&
            !VideoEditor.isSupportNV21ColorFormat()) {
            Log.i(TAG, "需要转码: HEVC + 设备不支持NV21");
            return true;
        }

        // AV1编码
        if ("av1".equalsIgnoreCase(info.vCodecName)) {
            Log.i(TAG, "需要转码: AV1编码");
            return true;
        }

        return false;
    }

    /**
     * 判断是否为HEVC 10-bit
     */
    public static boolean isHevc10Bit(MediaInfo info) {
        if (info == null) return false;
        // Same 10-bit test as the first branch of needsTranscode, without logging.
        return "hevc".equalsIgnoreCase(info.vCodecName) &&
               info.vPixelFmt != null &&
               (info.vPixelFmt.contains("10le") || info.vPixelFmt.contains("p10"));
    }

    /**
     * 获取格式描述字符串
     */
    public static String describeFormat(MediaInfo info) {
        if (info == null) return "格式不兼容";

        if ("av1".equalsIgnoreCase(info.vCodecName)) {
            return "AV1编码";
        }
        if ("hevc".equalsIgnoreCase(info.vCodecName)) {
            if (info.vPixelFmt != null &&
                (info.vPixelFmt.contains("10le") || info.vPixelFmt.contains("p10"))) {
                // isHevc10Bit repeats the enclosing test, so this branch always yields "HEVC
                // 10-bit (HDR)".
                return "HEVC 10-bit" + (isHevc10Bit(info) ? " (HDR)" : "");
            }
            // 设备不支持NV21的情况
            if (!VideoEditor.isSupportNV21ColorFormat()) {
                return "HEVC编码（设备不兼容）";
            }
        }
        // Reached for null info, other codecs, or HEVC 8-bit on NV21-capable devices.
        return "格式不兼容";
    }

    /**
     * 执行转码（同步阻塞）
     * @param srcPath 源视频路径
     * @param listener 进度回调
     * @return 转码后的文件路径，失败返回null
     */
    public static String transcode(String srcPath, final TranscodeListener listener) {
        // A missing source reports onError and returns null before any editor is created.
        if (srcPath == null || !new java.io.File(srcPath).exists()) {
            if (listener != null) {
                listener.onError("源文件不存在");
            }
            return null;
        }

        MediaInfo info = new MediaInfo(srcPath);
        // vBitRate and the codec fields are only read after prepare succeeds.
        if (!info.prepare()) {
            if (listener != null) {
                listener.onError("无法读取视频信息");
            }
            return null;
        }

        // 构建转码命令：输出yuv420p + 保持音频直通
        List<String> command = new ArrayList<>();
        // Arguments are passed as separate list items; the yuv420p filter sets the output pixel
        // format, and the audio stream is copied without re-encoding.
        command.add("-vcodec"); command.add("lansoh264_dec");
        command.add("-i"); command.add(srcPath);
        command.add("-vf"); command.add("format=yuv420p");
        command.add("-acodec"); command.add("copy");

        VideoEditor editor = new VideoEditor();

        // The progress callback is installed only when a listener is given.
        if (listener != null) {
            editor.setOnProgressListener(new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor v, int p) {
                    listener.onProgress(p);
                }
            });
        }

        // 设置合理的编码码率
        int bitRate = info.vBitRate;
        // For example, 0 becomes 2,500,000, while 12,000,000 is capped to 8,000,000; rates below
        // the default, such as 1,500,000, are kept.
        if (bitRate == 0) {
            bitRate = 2500000; // 默认2.5Mbps
        }
        bitRate = Math.min(bitRate, 8000000); // 上限8Mbps
        editor.setEncodeBitRate(bitRate);

        // 强制软件解码和编码，执行结束后恢复原设置
        boolean savedForceSoftDecode = VideoEditor.isForceSoftWareDecoder;
        boolean savedForceSoftEncode = VideoEditor.isForceSoftWareEncoder;
        VideoEditor.isForceSoftWareDecoder = true;
        VideoEditor.isForceSoftWareEncoder = true;

        Log.i(TAG, "转码开始: " + srcPath + " (codec=" + info.vCodecName +
              ", pixelFmt=" + info.vPixelFmt + ", bitrate=" + bitRate + ")");

        String output;
        try {
            output = editor.executeAutoSwitch(command);
        } finally {
            VideoEditor.isForceSoftWareDecoder = savedForceSoftDecode;
            VideoEditor.isForceSoftWareEncoder = savedForceSoftEncode;
        }

        editor.setOnProgressListener(null);

        // Success needs both a non-null path and an existing file; sizes are logged in whole MB by
        // integer division, so 5,767,168 bytes logs as 5.
        if (output != null && LanSongFileUtil.fileExist(output)) {
            long srcSize = new java.io.File(srcPath).length();
            long outSize = new java.io.File(output).length();
            Log.i(TAG, "转码成功: " + (srcSize / 1024 / 1024) + "MB → " + (outSize / 1024 / 1024) + "MB");
            if (listener != null) {
                listener.onComplete(output);
            }
            // The caller can remove the produced file with deleteTempFile.
            return output;
        } else {
            Log.e(TAG, "转码失败: executeAutoSwitch返回null");
            if (listener != null) {
                listener.onError("转码失败");
            }
            return null;
        }
    }

    /**
     * 删除转码产生的临时文件
     */
    public static void deleteTempFile(String path) {
        // Null paths are ignored, and the log line is written without checking whether deletion
        // succeeded.
        if (path != null) {
            LanSongFileUtil.deleteFile(path);
            Log.i(TAG, "清理转码临时文件: " + path);
        }
    }
}
