/*
 * Wraps a video editing engine and its helper classes in static methods that take local file paths
 * and return a new output path, or null on failure. Media probes go through one shared MediaInfo
 * cache keyed by path, and releaseMediaInfoCache empties it together with the cached scaled logo.
 * Multi-segment joins run in stages: cutVideo trims each segment, buildConcatPlan marks segments
 * whose size, codec or frame rate disagree, fixCompatibility re-encodes the marked ones into one
 * frame size, and the merge methods then try concat strategies in turn. The text, filter and
 * sticker overlays start an asynchronous job and block the calling thread on a monitor until a
 * completion or error callback fires or five minutes pass. forceSoftwareCodecIfNeeded changes
 * static engine flags that only restoreCodecSettings puts back.
 */
package app.dratelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.PathUtils;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.box.BitmapLayer;
import com.lansosdk.box.LSOLayerPosition;
import com.lansosdk.box.Layer;
import com.lansosdk.box.OnLanSongSDKProgressListener;
import com.lansosdk.videoeditor.AudioEditor;
import com.lansosdk.videoeditor.FilterLibrary;
import com.lansosdk.videoeditor.FilterList;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.VideoOneDo2;
import com.daltero.vedit.bean.ExportParameterBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * VideoFunctions - 视频编辑功能的通用实现
 */
public class VideoFunctions {

    private static final String TAG = "VideoFunctions";

    // ==================== MediaInfo 缓存 ====================
    private static final Map<String, MediaInfo> mediaInfoCache = new HashMap<>();

    /**
     * 获取MediaInfo（有缓存保护）
     */
    public static MediaInfo getMediaInfo(String videoPath) {
        // Probes a path only on its first request and hands back the same shared instance
        // afterwards. Failed probes are not cached, so a path that cannot be prepared is probed
        // again on every call. Callers must not release a returned instance themselves, because
        // releaseMediaInfoCache releases every cached one.
        if (videoPath == null) return null;
        MediaInfo cached = mediaInfoCache.get(videoPath);
        if (cached != null) return cached;
        // When prepare() returns false, nothing is stored and the unprepared instance is simply
        // dropped.
        MediaInfo info = new MediaInfo(videoPath);
        if (info.prepare()) {
            mediaInfoCache.put(videoPath, info);
            return info;
        }
        return null;
    }

    /**
     * 释放所有MediaInfo缓存
     */
    public static void releaseMediaInfoCache() {
        // Each release is wrapped on its own, so one failing release cannot stop the others or
        // skip the clear below.
        for (MediaInfo m : mediaInfoCache.values()) {
            if (m != null) {
                try { m.release(); } catch (Exception ignored) {}
            }
        }
        // After the clear, later getMediaInfo calls probe every file afresh.
        mediaInfoCache.clear();
        // 同时清理 logo 缓存
        cachedLogo = null;
        // Dropping the key together with the bitmap makes the next overlayLogo call decode, scale
        // and rewrite logo.png.
        cachedLogoKey = null;
    }

    // ==================== 编解码安全保护 ====================

    /** 编解码预防性保护：保存原始设置 */
    private static boolean savedSoftEncoder = false;
    /**
     * These hold the engine's two force-software flags as they were just before
     * forceSoftwareCodecIfNeeded changed them. They only mean something while softOverrideActive
     * is true.
     */
    private static boolean savedSoftDecoder = false;

    private static int pendingCount = 0;

    /** 是否已修改编解码设置 */
    private static boolean softOverrideActive = false;

    // ==================== 第一类：单视频基础操作 ====================

    /**
     * overlayLogo 使用的 logo 缓存
     */
    private static Bitmap cachedLogo     = null;
    /**
     * The key joins the logo path, width and height. A cache hit needs this key to match, the
     * bitmap to be non-null and logo.png to still exist.
     */
    private static String cachedLogoKey  = null;

    /**
     * 水印添加
     */
    public static String overlayLogo(VideoEditor editor, String inputPath,
                                     String logoPath, int x, int y, int logoWidth, int logoHeight) {
        // 复用已缩放好的 logo，避免每段重复解码+缩放
        String currentKey = logoPath + "_" + logoWidth + "_" + logoHeight;
        // The scaled logo always goes to one fixed file name in the internal cache, so each new
        // key overwrites the previous logo on disk.
        File logoFile = new File(PathUtils.getInternalAppCachePath(), "logo.png");

        // All three checks are needed because the file can vanish from the cache directory while
        // the bitmap and key still match; in that case the logo is rebuilt.
        if (cachedLogo != null && currentKey.equals(cachedLogoKey) && logoFile.exists()) {
            // 缓存命中，直接复用文件
            Log.i(TAG, "复用缓存logo");
            // On a hit the overlay reads the file written earlier; the bitmap is only checked for
            // null here and is not drawn.
            return editor.executeOverLayVideoFrame(inputPath, logoFile.getAbsolutePath(), x, y);
        } else {
            // 缓存未命中，重新decode + scale，结果存入成员变量复用
            try {
                // A missing logo path throws FileNotFoundException, which is caught at the end and
                // returns null. A file that exists but cannot be decoded makes decodeStream return
                // null instead.
                FileInputStream logoIn = new FileInputStream(logoPath);
                Bitmap decoded = BitmapFactory.decodeStream(logoIn);
                try { logoIn.close(); } catch (IOException ignored) {}
                if (decoded == null) {
                    Log.e(TAG, "logo解码失败: " + logoPath);
                    return null;
                }
                // Scales to exactly the requested width and height, so a logo with a different
                // aspect ratio is stretched.
                cachedLogo = ImageUtils.scale(decoded, logoWidth, logoHeight, true);
                cachedLogoKey = currentKey;

                // 保存到内部存储（先删旧文件）
                if (logoFile.exists()) {
                    logoFile.delete();
                }
                // A failed write is only logged. The overlay below still runs against whatever
                // logo.png now holds, and the cache key already names the new size.
                try {
                    FileOutputStream out = new FileOutputStream(logoFile);
                    // PNG is lossless, so the quality value 90 has no effect on the written logo.
                    cachedLogo.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                    Log.i(TAG, "已保存logo");
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Exception", e);
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                }
                // The engine receives the file path, not the bitmap, so the overlay sees what was
                // written to disk.
                return editor.executeOverLayVideoFrame(inputPath, logoFile.getAbsolutePath(), x, y);

            } catch (FileNotFoundException e) {
                Log.e(TAG, "Exception", e);
                return null;
            }
        }
    }

    /**
     * 删除指定区域的台标/字幕
     */
    public static String deleteLogo(VideoEditor editor, String inputPath,
                                    int x, int y, int width, int height) {
        // The probe only acts as a gate: its data is not used, but a path that cannot be prepared
        // returns null before the engine is called.
        MediaInfo info = getMediaInfo(inputPath);
        if (info == null) return null;

        return  editor.executeDeleteLogo(inputPath, x, y, width, height);
    }

    /**
     * 音频替换
     */
    public static String replaceAudio(VideoEditor editor, String videoPath, String audioPath) {
        MediaInfo info = getMediaInfo(videoPath);
        if (info == null) return null;

        // When the video already has audio, its video-only track is extracted first so the new
        // audio goes onto a stream without sound. That intermediate file is deleted once the
        // replacement has run.
        if (info.isHaveAudio()) {
            String videoPath2 = editor.executeGetVideoTrack(videoPath);
            String output = new AudioEditor()
                    .executeVideoReplaceAudio(videoPath2, audioPath);
            // The return value of MediaInfo.checkFile is not used; output is returned whatever
            // that call reports, including null.
            LanSongFileUtil.deleteFile(videoPath2);
            MediaInfo.checkFile(output);
            return output;
        } else {
            // Without existing audio the original file goes straight to the replacement, so no
            // intermediate file is made.
            return new AudioEditor()
                    .executeVideoReplaceAudio(videoPath, audioPath);
        }
    }

    // ==================== 编解码预防性保护 ====================

    /**
     * 预防性编解码保护：根据视频属性自动强制软解/软编。
     *
     * 判定策略（综合分辨率+码率+帧率+编码格式）：
     *   强制软解码 = 大分辨率(>1280×720) || HEVC编码 || (高码率(>10Mbps) && 高帧率(>30fps))
     *   强制软编码 = 大分辨率(>1280×720) || NV21不兼容 || HEVC编码
     *
     * @param mediaInfo 当前操作的视频 MediaInfo（可为 null，此时不处理）
     */
    public static void forceSoftwareCodecIfNeeded(MediaInfo mediaInfo) {
        if (mediaInfo == null) return;

        // Example: a 1920×1080 clip has 2,073,600 pixels, more than 921,600, so both soft decoding
        // and soft encoding are forced. A 1280×720 clip is not large; at high bitrate and over 30
        // fps only decoding is forced, unless the device also lacks NV21 support.
        int totalPixels = mediaInfo.getWidth() * mediaInfo.getHeight();
        boolean notNV21Compatible = !VideoEditor.isSupportNV21ColorFormat();
        boolean isLargeResolution = totalPixels > (1280 * 720);
        // The codec comparison ignores case but is otherwise exact, so only the name hevc counts
        // here.
        boolean isHevc = "hevc".equalsIgnoreCase(mediaInfo.vCodecName);
        boolean isHighBitRate = mediaInfo.vBitRate > 10000000; // >10Mbps
        boolean isHighFrameRate = mediaInfo.vFrameRate > 30f;

        boolean needSoftDecoder = isLargeResolution || isHevc || (isHighBitRate && isHighFrameRate);
        boolean needSoftEncoder = isLargeResolution || notNV21Compatible || isHevc;

        // Returning before the save step leaves softOverrideActive as it was, so a later
        // restoreCodecSettings changes nothing when no flag was touched here.
        if (!needSoftDecoder && !needSoftEncoder) return;

        // 保存当前设置，供 restoreCodecSettings 恢复
        savedSoftEncoder = VideoEditor.isForceSoftWareEncoder;
        // Both prior values are captured before either flag is set, and restoreCodecSettings puts
        // back both even if only one was changed.
        savedSoftDecoder = VideoEditor.isForceSoftWareDecoder;
        softOverrideActive = true;

        // Flags are only ever switched on here, never off; a flag that is already true stays true.
        if (needSoftDecoder) {
            VideoEditor.isForceSoftWareDecoder = true;
            Log.i(TAG, "强制软解码 (大分辨率=" + isLargeResolution + ", HEVC=" + isHevc
                    + ", 高码率=" + isHighBitRate + ", 高帧率=" + isHighFrameRate
                    + ", 分辨率=" + mediaInfo.getWidth() + "×" + mediaInfo.getHeight()
                    + ", 编码=" + mediaInfo.vCodecName
                    + ", 码率=" + (mediaInfo.vBitRate / 1024 / 1024) + "Mbps"
                    + ", 帧率=" + mediaInfo.vFrameRate + "fps)");
        }
        if (needSoftEncoder) {
            VideoEditor.isForceSoftWareEncoder = true;
            Log.i(TAG, "强制软编码 (大分辨率=" + isLargeResolution + ", NV21不兼容=" + notNV21Compatible
                    + ", HEVC=" + isHevc + ")");
        }
    }

    /**
     * 恢复编解码设置到 forceSoftwareCodecIfNeeded 修改前的状态。
     */
    public static void restoreCodecSettings() {
        // Without a recorded override this returns at once, so calling it twice, or with no
        // earlier override, leaves the current flags alone.
        if (!softOverrideActive) return;
        VideoEditor.isForceSoftWareEncoder = savedSoftEncoder;
        VideoEditor.isForceSoftWareDecoder = savedSoftDecoder;
        // Clearing the marker means each override is restored at most once.
        softOverrideActive = false;
        Log.i(TAG, "已恢复原始编解码设置");
    }

    // ==================== 第二类：单视频裁剪/转换 ====================

    public static String cutVideo(VideoEditor editor, String inputPath,
                                  float startMs, float endMs) {
        // The engine takes seconds, so the millisecond bounds are divided by 1000. Example: 1500
        // to 4000 ms gives a start of 1.5 s and a duration of 2.5 s.
        MediaInfo info = getMediaInfo(inputPath);
        if (info == null) return null;

        float timeStart = startMs / 1000f;
        float duration = (endMs - startMs) / 1000f;
        int origTotalPixels = info.getWidth() * info.getHeight();
        String result;

        // Frames of more than 2,088,960 pixels are re-encoded at a smaller size; anything up to
        // that count keeps its own size.
        if (origTotalPixels > 2088960) {
            // 超大分辨率降至720p
            int srcW = info.getWidth();
            int srcH = info.getHeight();
            // The ratio fits the long side into 1280 and the short side into 720 and keeps the
            // tighter of the two. Example: 2560×1440 gives min(0.5, 0.5) = 0.5, so 1280×720;
            // portrait 1440×2560 gets the same ratio and 720×1280. Both sides then pass through
            // make16Closest.
            float ratio = Math.min(1280f / Math.max(srcW, srcH), 720f / Math.min(srcW, srcH));
            int targetWidth  = VideoEditor.make16Closest((int) (srcW * ratio));
            int targetHeight = VideoEditor.make16Closest((int) (srcH * ratio));
            // This bitrate is set on the editor object the caller passed in, so it stays set for
            // any later call on that editor.
            editor.encodeBitRate = 4 * 1024 * 1024;
            Log.i(TAG, "时长剪切: 超大分辨率降级到 " + targetWidth + "×" + targetHeight);
            result = editor.executeCutVideoExact(inputPath, timeStart, duration, targetWidth, targetHeight);
        } else {
            // 保持原分辨率剪切
            result = editor.executeCutVideoExact(inputPath, timeStart, duration);
        }

        // 帧丢失检测：比较实际输出时长 vs 预期时长，偏差超 5% 给警告
        if (result != null) {
            // The output is probed with a separate, uncached MediaInfo that is released below, so
            // the new file never enters the shared cache.
            MediaInfo resultInfo = new MediaInfo(result);
            if (resultInfo.prepare()) {
                float actualDuration = resultInfo.vDuration;
                // Only a shortfall of more than 5% is logged. Example: expecting 10 s and getting
                // 9.2 s is below 9.5 s and logs 8.0%. The result is returned either way.
                if (actualDuration < duration * 0.95f) {
                    Log.w(TAG, "时长剪切丢帧警告: 预期=" + duration + "s, 实际=" + actualDuration
                            + "s, 丢帧率=" + String.format("%.1f%%", (1f - actualDuration / duration) * 100f));
                }
                resultInfo.release();
            }
        }

        return result;
    }

    /**
     * Unlike the crop and scale helpers, this has no probe gate; the engine's result is returned
     * directly.
     */
    public static String extractAudioTrack(VideoEditor editor, String inputPath) {
        return editor.executeGetAudioTrack(inputPath);
    }

    /**
     * qualityRatio is forwarded without any range check here.
     */
    public static String compressVideo(VideoEditor editor, String inputPath, float qualityRatio) {
        return editor.executeVideoCompress(inputPath, qualityRatio);
    }

    public static String cropVideo(VideoEditor editor, String inputPath,
                                   int x, int y, int width, int height) {
        // Same probe gate as deleteLogo; the crop rectangle is passed on as given.
        MediaInfo info = getMediaInfo(inputPath);
        if (info == null) return null;
        return editor.executeCropVideoFrame(inputPath, x, y, width, height);
    }

    public static String scaleVideo(VideoEditor editor, String inputPath, int width, int height) {
        MediaInfo info = getMediaInfo(inputPath);
        if (info == null) return null;
        // Both requested sides go through make16Closest before scaling, so the output size can
        // differ from the arguments.
        return editor.executeScaleVideoFrame(inputPath,
                VideoEditor.make16Closest(width), VideoEditor.make16Closest(height));
    }

    // ==================== 第三类：多视频拼接 ====================

    /**
     * 视频拼接计划：分析各段视频的分辨率/编码/帧率，决定拼接策略
     */
    public static class ConcatPlan {
        /**
         * The maxima are tracked per axis, so maxWidth and maxHeight can come from different
         * segments.
         */
        public int maxWidth = 0;
        public int maxHeight = 0;
        public float maxFrameRate = 0;
        public boolean sameSize = true;       // 分辨率全一致
        public boolean sameCodec = true;      // 编码格式全一致
        public boolean sameFrameRate = true;   // 帧率全一致
        public boolean anyMissingAudio = false; // 存在无音频段
        /**
         * buildConcatPlan sizes these arrays to the segment count; they stay null on a plan built
         * from a null or empty list.
         */
        public boolean[] needFix;             // 各段是否需要转码修正
        public String[] codecNames;           // 各段编码格式
        public int segmentCount;              // 总段数
        /**
         * Only fixCompatibility fills this, and only at indices whose re-encode produced a file;
         * every other entry stays null.
         */
        public String[] fixedPaths;           // 转码后临时路径

        /**
         * 是否需要转码修正（任一段被标记为需要修正）。
         */
        public boolean needsFix() {
            // A plan from an empty or null segment list has no needFix array, so it reports that
            // nothing needs re-encoding.
            if (needFix == null) return false;
            for (boolean b : needFix) if (b) return true;
            return false;
        }
    }

    /**
     * 分析各段视频信息，构建拼接计划。
     * 分析分辨率/编码/帧率 + 是否存在无音频段。
     * 与前一段分辨率/帧率不同、或与第一段编码不同的段列入需要修正列表。
     *
     * @param segmentPaths 各段视频本地路径
     * @return 拼接计划（分析结果）
     */
    public static ConcatPlan buildConcatPlan(String[] segmentPaths) {
        // For null or empty input, the plan keeps all three same-flags true and has no arrays.
        ConcatPlan plan = new ConcatPlan();
        if (segmentPaths == null || segmentPaths.length == 0) return plan;
        plan.segmentCount = segmentPaths.length;
        plan.needFix = new boolean[segmentPaths.length];
        plan.codecNames = new String[segmentPaths.length];
        plan.fixedPaths = new String[segmentPaths.length];

        int lastW = 0, lastH = 0;
        float lastFps = 0f;

        for (int i = 0; i < segmentPaths.length; i++) {
            // A segment that cannot be probed is marked but leaves the maxima, its codec name and
            // the last-seen values untouched. The next segment is then compared with the one
            // before the failed one.
            MediaInfo info = getMediaInfo(segmentPaths[i]);
            if (info == null) {
                plan.needFix[i] = true;
                continue;
            }

            int w = info.getWidth();
            int h = info.getHeight();
            float fps = info.vFrameRate;

            // codecNames[0] is the reference for every codec check. If segment 0 failed to probe
            // it stays null, and every later segment with a known codec is marked.
            plan.codecNames[i] = info.vCodecName;

            if (w > plan.maxWidth) plan.maxWidth = w;
            if (h > plan.maxHeight) plan.maxHeight = h;

            // The first segment only sets the reference values here. It can be marked only by the
            // max-size pass below or by a failed probe.
            if (i > 0) {
                // 分辨率、编码 或 帧率 任一不同 → 需要转码
                if (w != lastW || h != lastH) {
                    plan.sameSize = false;
                    plan.needFix[i] = true;
                }
                // 编码格式比较：只取第一个 '.' 之前的部分，忽略大小写
                if (!isSameBaseName(plan.codecNames[i], plan.codecNames[0])) {
                    plan.sameCodec = false;
                    plan.needFix[i] = true;
                }
                // Frame rates within 1 fps count as equal: 29.97 next to 30 passes, but 25 next to
                // 30 is marked.
                if (Math.abs(fps - lastFps) > 1.0f) {
                    plan.sameFrameRate = false;
                    plan.needFix[i] = true;
                }
            }

            // Missing audio is only recorded in the plan; it never sets needFix for a segment.
            if (!info.isHaveAudio()) plan.anyMissingAudio = true;
            if (fps > plan.maxFrameRate) plan.maxFrameRate = fps;

            lastW = w;
            lastH = h;
            lastFps = fps;
        }

        // 任一段与最大分辨率不一致时也需要转码
        if (!plan.sameSize && segmentPaths.length > 0) {
            // The loop only compares neighbouring segments, so every segment is checked against
            // the maxima here. This only happens when sizes differ.
            for (int i = 0; i < segmentPaths.length; i++) {
                // Probes come from the cache again. Because the maxima are per axis, a 1920×1080
                // segment next to a 1080×1920 one gives a 1920×1920 target, and both are marked.
                MediaInfo segInfo = getMediaInfo(segmentPaths[i]);
                if (segInfo != null) {
                    int segW = segInfo.getWidth();
                    int segH = segInfo.getHeight();
                    if (segW != plan.maxWidth || segH != plan.maxHeight) {
                        plan.needFix[i] = true;
                    }
                }
            }
        }

        return plan;
    }

    /**
     * 对需要修正的视频段进行转码，统一到计划中的最大分辨率。
     * 转码后会将路径写入 plan.fixedPaths。
     *
     * @param editor    VideoEditor 引擎实例
     * @param paths     各段视频路径数组
     * @param concatFixer 拼接计划
     * @return 修正后的路径数组，不需要修正的保持原路径
     */
    public static String[] fixCompatibility(VideoEditor editor,
                                             String[] paths, ConcatPlan concatFixer) {
        // With no plan or no marked segment, the caller's own array is returned, not a copy.
        if (concatFixer == null || !concatFixer.needsFix()) return paths;

        String[] result = new String[paths.length];
        // Targets come from the plan's maxima, so every fixed segment is fitted, its shape kept,
        // into a frame of the largest width and the largest height seen, the rest black.
        int targetW = VideoEditor.make16Closest(concatFixer.maxWidth);
        // Example: with a 1920×1920 target, a 1920×1080 segment already fits, so it is not scaled,
        // and the pad step adds equal black bands above and below.
        int targetH = VideoEditor.make16Closest(concatFixer.maxHeight);

        for (int i = 0; i < paths.length; i++) {
            // Interruption is checked once per segment before its re-encode starts, so a running
            // re-encode finishes first. Entries not reached fall back to the original paths, so
            // the returned array has no null slots.
            if (Thread.currentThread().isInterrupted()) {
                android.util.Log.w(TAG, "fixCompatibility: 线程已中断, 停止转码 (已处理 "
                        + i + "/" + paths.length + ")");
                // 未处理完的段直接返回原始路径
                for (int j = i; j < paths.length; j++) result[j] = paths[j];
                return result;
            }
            // The filter scales each marked segment to fit inside the target, centres it with
            // padding, and sets the sample aspect ratio to 1:1 so all segments share square
            // pixels.
            if (concatFixer.needFix[i]) {
                // 缩放到统一规格
                String fixed = editor.executeAutoSwitch(Arrays.asList("-i", paths[i], "-vf",
                        String.format(Locale.US, "scale=%d:%d:force_original_aspect_ratio=decrease,"
                                + "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1", targetW, targetH, targetW, targetH)));
                if (fixed != null) {
                    result[i] = fixed;
                    concatFixer.fixedPaths[i] = fixed;
                } else {
                    // scale 失败，降级到 compress
                    fixed = editor.executeVideoCompress(paths[i], 0.9f);
                    if (fixed != null) {
                        result[i] = fixed;
                        concatFixer.fixedPaths[i] = fixed;
                    } else {
                        // 两次转码都失败，使用原始路径
                        result[i] = paths[i];
                    }
                }
            } else {
                result[i] = paths[i];
            }
        }
        return result;
    }

    /**
     * 视频拼接（不转码）。
     * 先用 executeConcatMP4，失败再用 executeConcatDiffentMp4。
     *
     * @param editor     VideoEditor 引擎实例
     * @param videoPaths 视频路径数组
     * @return 输出文件路径，失败返回 null
     */
    public static String mergeVideos(VideoEditor editor, String[] videoPaths) {
        // A single path is returned as it is, with no copy, so the caller gets its own input back
        // as the output.
        if (videoPaths == null || videoPaths.length == 0) return null;
        if (videoPaths.length == 1) return videoPaths[0];

        Log.i(TAG, "mergeVideos: 拼接 " + videoPaths.length + " 个视频");

        // 优先使用 executeConcatMP4
        String output = editor.executeConcatMP4(videoPaths);
        // Only a null return counts as failure; any non-null path from the first concat is
        // accepted without further checks.
        if (output != null) {
            Log.i(TAG, "executeConcatMP4 成功: " + output);
            return output;
        }

        Log.w(TAG, "executeConcatMP4 失败, 尝试用 filter_compat 拼接");

        // 降级：executeConcatDiffentMp4
        ArrayList<String> pathList = new ArrayList<>();
        // The fallback concat takes a list rather than an array, so the paths are copied into one
        // in their original order.
        for (String p : videoPaths) pathList.add(p);

        output = editor.executeConcatDiffentMp4(pathList, true);
        if (output != null) {
            Log.i(TAG, "executeConcatDiffentMp4 成功: " + output);
            return output;
        }

        Log.e(TAG, "拼接全部失败");
        return null;
    }

    /**
     * 拼接已通过 fixCompatibility 统一转码后的视频段，含音频处理。
     * 用于 {@link #mergeWithFix} 在转码后调用。
     *
     * @param editor     VideoEditor 引擎实例
     * @param videoPaths 已通过 fixCompatibility 统一转码的路径
     * @return 拼接后输出路径
     */
    public static String mergeVideosAfterFix(VideoEditor editor, String[] videoPaths) {
        // A single path comes back untouched, the same as in mergeVideos.
        if (videoPaths == null || videoPaths.length == 0) return null;
        if (videoPaths.length == 1) return videoPaths[0];

        Log.i(TAG, "mergeVideosAfterFix: 拼接已转码的 " + videoPaths.length + " 个视频");

        // 优先直接用 executeConcatMP4 拼接
        String output = editor.executeConcatMP4(videoPaths);
        if (output != null) {
            Log.i(TAG, "executeConcatMP4(转码后) 成功: " + output);
            return output;
        }

        // 兜底：修复音频轨后重试
        Log.w(TAG, "executeConcatMP4(转码后) 失败, 尝试修复音频轨");
        // fixAudioTracks builds the whole joined file itself and returns it as the only element,
        // or returns null when it cannot produce one.
        String[] safePaths = fixAudioTracks(editor, videoPaths);
        if (safePaths != null) {
            // fixAudioTracks 返回的是合并后的单路径，不是原始路径
            if (safePaths.length == 1 && safePaths[0] != null) {
                Log.i(TAG, "修复音频轨并完成拼接: " + safePaths[0]);
                // 注意：不删除 safePaths[0]，因为它就是最终输出
                return safePaths[0];
            }
            // 用修复后的路径重试拼接
            output = editor.executeConcatMP4(safePaths);
            if (output != null) {
                Log.i(TAG, "修复音频轨后拼接成功: " + output);
                // 清理 fixAudioTracks 产生的中间文件
                for (String p : safePaths) {
                    // 不删除原始视频段
                    boolean isOriginal = false;
                    for (String orig : videoPaths) {
                        if (orig.equals(p)) { isOriginal = true; break; }
                    }
                    if (!isOriginal) LanSongFileUtil.deleteFile(p);
                }
                return output;
            }
        }

        // 最终降级：executeConcatDiffentMp4
        Log.w(TAG, "音频修复后仍失败, 最终降级 executeConcatDiffentMp4");
        // When reached from mergeWithFix, these are the paths fixCompatibility returned, so the
        // last fallback joins the re-encoded segments and not the originals.
        ArrayList<String> pathList = new ArrayList<>();
        for (String p : videoPaths) pathList.add(p);

        output = editor.executeConcatDiffentMp4(pathList, true);
        if (output != null) {
            Log.i(TAG, "executeConcatDiffentMp4(最终降级) 成功: " + output);
            return output;
        }

        Log.e(TAG, "所有拼接方式均失败");
        return null;
    }

    /**
     * 修复音频轨不兼容的拼接场景。
     * 策略：
     *   1. 所有段都有音频：分别拼接纯视频轨、纯音频轨，再用 executeVideoReplaceAudio 合并
     *   2. 存在无音频段：拼接所有段的纯视频轨，再套上第一个有音频段的音频轨
     *
     * @param editor VideoEditor 引擎实例
     * @param paths  各段视频原始路径
     * @return 只含合并结果一个元素的数组，失败返回 null
     */
    private static String[] fixAudioTracks(VideoEditor editor, String[] paths) {
        // The result array only ever carries one finished file; the split tracks never leave this
        // method.
        String[] result = new String[1];
        boolean anyHasAudio = false;
        boolean anyMissingAudio = false;

        // A segment that cannot be probed counts neither as having audio nor as lacking it.
        for (String p : paths) {
            MediaInfo info = getMediaInfo(p);
            if (info != null) {
                if (info.isHaveAudio()) anyHasAudio = true;
                else anyMissingAudio = true;
            }
        }

        // With no audio anywhere, null sends the caller on to its next fallback instead of a retry
        // with the same files.
        if (!anyHasAudio) {
            // 所有视频都没音频，不需要处理
            Log.i(TAG, "fixAudioTracks: 所有视频均无音频轨, 无需修复");
            return null;
        }

        Log.i(TAG, "fixAudioTracks: 修复音频轨 (anyMissing=" + anyMissingAudio
                + ", anyHasAudio=" + anyHasAudio + ")");

        if (!anyMissingAudio) {
            // 所有视频都有音频轨 → 独立拼接视频轨和音频轨后合并
            String[] videoOnly = new String[paths.length];
            String[] audioOnly = new String[paths.length];

            // Tracks are split one segment at a time. On the first failure everything extracted so
            // far is deleted; deleteFiles skips the later slots that are still null.
            for (int i = 0; i < paths.length; i++) {
                // 提取视频轨
                String vTrack = editor.executeGetVideoTrack(paths[i]);
                // 提取音频轨
                String aTrack = editor.executeGetAudioTrack(paths[i]);
                if (vTrack == null || aTrack == null) {
                    Log.w(TAG, "fixAudioTracks: 分离音视频轨失败, index=" + i);
                    deleteFiles(videoOnly);
                    deleteFiles(audioOnly);
                    return null;
                }
                videoOnly[i] = vTrack;
                audioOnly[i] = aTrack;
            }

            // 拼接纯视频轨
            String videoMerged = editor.executeConcatMP4(videoOnly);
            // The video-only parts are deleted right after the concat, whether it succeeded or
            // not.
            deleteFiles(videoOnly);
            if (videoMerged == null) {
                Log.w(TAG, "fixAudioTracks: 纯视频轨拼接失败");
                deleteFiles(audioOnly);
                return null;
            }

            // 拼接纯音频轨
            String audioMerged = editor.executeConcatMP4(audioOnly);
            deleteFiles(audioOnly);
            if (audioMerged == null) {
                // A failed audio concat still produces a result: the joined video without sound.
                Log.w(TAG, "fixAudioTracks: 音频轨拼接失败, 返回纯视频结果");
                result[0] = videoMerged;
                return result;
            }

            // 合并纯视频轨 + 纯音频轨
            String finalOutput = new AudioEditor()
                    .executeVideoReplaceAudio(videoMerged, audioMerged);
            // The joined audio is deleted whether or not the replacement worked; the joined video
            // is kept as the result when the replacement fails.
            LanSongFileUtil.deleteFile(audioMerged);
            if (finalOutput != null) {
                LanSongFileUtil.deleteFile(videoMerged);
                result[0] = finalOutput;
                Log.i(TAG, "fixAudioTracks: 音视频合并成功");
                return result;
            }
            Log.w(TAG, "fixAudioTracks: 音视频合并失败, 返回纯视频结果");
            result[0] = videoMerged;
            return result;

        } else {
            // 部分视频缺少音频轨 → 拼接所有段的纯视频轨，再套上第一个有音频段的音频轨
            String[] videoTracks = new String[paths.length];
            // Only the first segment with audio supplies sound. Its single audio track is the only
            // audio passed to the replacement step, not one track per segment.
            String audioTrack = null;

            for (int i = 0; i < paths.length; i++) {
                // Both branches extract the video track in the same way; the only difference is
                // that the first segment with audio also gives up its audio track.
                MediaInfo info = getMediaInfo(paths[i]);
                if (info != null && info.isHaveAudio()) {
                    // 有音频：提取视频轨
                    String vTrack = editor.executeGetVideoTrack(paths[i]);
                    if (vTrack == null) {
                        Log.w(TAG, "fixAudioTracks: 提取视频轨失败, index=" + i);
                        deleteFiles(videoTracks);
                        return null;
                    }
                    videoTracks[i] = vTrack;

                    if (audioTrack == null) {
                        // 首次遇到有音频的段，提取音频轨
                        audioTrack = editor.executeGetAudioTrack(paths[i]);
                        if (audioTrack == null) {
                            Log.w(TAG, "fixAudioTracks: 提取音频轨失败, index=" + i);
                            deleteFiles(videoTracks);
                            return null;
                        }
                    }
                } else {
                    // 无音频：仅提取视频轨
                    String vTrack = editor.executeGetVideoTrack(paths[i]);
                    if (vTrack == null) {
                        Log.w(TAG, "fixAudioTracks: 提取无音频视频轨失败, index=" + i);
                        deleteFiles(videoTracks);
                        return null;
                    }
                    videoTracks[i] = vTrack;
                }
            }

            // 拼接所有视频轨
            String allVideoMerged = editor.executeConcatMP4(videoTracks);
            // The video parts are deleted on both outcomes once the concat has been tried.
            if (allVideoMerged == null) {
                Log.w(TAG, "fixAudioTracks: 纯视频轨拼接失败");
                deleteFiles(videoTracks);
                if (audioTrack != null) LanSongFileUtil.deleteFile(audioTrack);
                return null;
            }
            deleteFiles(videoTracks);

            // 合并
            String finalOutput = new AudioEditor()
                    .executeVideoReplaceAudio(allVideoMerged, audioTrack);
            LanSongFileUtil.deleteFile(audioTrack);
            if (finalOutput != null) {
                LanSongFileUtil.deleteFile(allVideoMerged);
                result[0] = finalOutput;
                Log.i(TAG, "fixAudioTracks: 音频合并成功");
                return result;
            }
            Log.w(TAG, "fixAudioTracks: 音频合并失败, 返回纯视频拼接结果");
            result[0] = allVideoMerged;
            return result;
        }
    }

    /**
     * 安全删除数组中的文件（忽略 null）
     */
    private static void deleteFiles(String[] files) {
        // A null array and null entries are both skipped, so half-filled arrays from an aborted
        // split can be passed in directly.
        if (files == null) return;
        for (String f : files) {
            if (f != null) LanSongFileUtil.deleteFile(f);
        }
    }

    /**
     * 智能拼接：根据 ConcatPlan 自动决策是否需要转码修正。
     * 无需修正 → 直接拼接（无转码）。
     * 需要修正 → 逐段转码统一后再拼接。
     *
     * @param editor      VideoEditor 实例
     * @param paths       各段视频路径（本地）
     * @param concatFixer 拼接计划
     * @return 拼接后的输出路径
     */
    public static String mergeWithFix(VideoEditor editor,
                                       String[] paths, ConcatPlan concatFixer) {
        // A single path is returned without merging or re-encoding, even when the plan marks it.
        if (paths == null || paths.length == 0) return null;
        if (paths.length == 1) return paths[0];

        // needFix is indexed by position, so the plan must describe the same segments in the same
        // order as paths.
        if (concatFixer != null && concatFixer.needsFix()) {
            // 需要修正，先转码统一
            Log.i(TAG, "需要转码修正, targetW=" + concatFixer.maxWidth
                    + " targetH=" + concatFixer.maxHeight);
            return mergeVideosAfterFix(editor,
                    fixCompatibility(editor, paths, concatFixer));
        }
        return mergeVideos(editor, paths);
    }

    /**
     * 通用视频合并方法：边裁边合。
     * 流程：逐段裁剪 → 转码修正 → 拼接。
     *
     * @param editor      VideoEditor 引擎实例
     * @param segments    各段视频信息（路径与裁剪范围）
     * @param concatFixer 拼接计划
     * @return 合并后输出路径
     */
    public static String mergeSegments(VideoEditor editor,
                                        ExportParameterBean.ConcatSegment[] segments,
                                        ConcatPlan concatFixer) {
        if (segments == null || segments.length == 0) return null;

        // 逐段裁剪，裁剪失败或无裁剪范围时用原路径
        String[] trimmedPaths = new String[segments.length];
        // Trimming runs only when the start is zero or more and the end is after it. Example: 0 to
        // 5000 ms keeps the first five seconds, while an end of 0 or -1 keeps the whole file.
        for (int i = 0; i < segments.length; i++) {
            String videoPath = segments[i].videoPath;
            long trimStart = segments[i].trimStartMs;
            long trimEnd = segments[i].trimEndMs;

            if (trimStart >= 0 && trimEnd > trimStart) {
                String cutPath = cutVideo(editor, videoPath, trimStart, trimEnd);
                // A failed cut falls back to the untrimmed file, so the merged output can be
                // longer than requested and no error is reported.
                if (cutPath != null) {
                    trimmedPaths[i] = cutPath;
                } else {
                    trimmedPaths[i] = videoPath;
                }
            } else {
                trimmedPaths[i] = videoPath;
            }
        }

        // 转码修正统一编码规格
        return mergeWithFix(editor, trimmedPaths, concatFixer);
    }

    /**
     * 带转场效果的视频合并（xfade）。
     * 流程：逐段裁剪 → xfade filter_complex 过渡拼接 → 返回输出路径。
     *
     * @param editor      VideoEditor 引擎实例
     * @param segments    各段视频信息（路径与裁剪范围）
     * @param concatFixer 拼接计划
     * @param transition  xfade 转场效果名（如 fade/slideleft）
     * @param durationMs  转场时长（ms）
     * @return 合并后输出路径
     */
    public static String mergeWithTransition(VideoEditor editor,
                                              ExportParameterBean.ConcatSegment[] segments,
                                              ConcatPlan concatFixer,
                                              String transition, int durationMs) {
        if (segments == null || segments.length == 0) return null;

        // 无转场或单段时直接用普通拼接
        if ("concat".equals(transition) || segments.length == 1) {
            // The transition name concat, or a single segment, skips xfade and uses the plain
            // trimmed merge.
            return mergeSegments(editor, segments, concatFixer);
        }

        Log.i(TAG, "mergeVideosWithTransition: " + segments.length + "段, 转场="
                + transition + ", 时长=" + durationMs + "ms");

        // 逐段裁剪
        String[] trimmedPaths = new String[segments.length];
        // Same trimming rule and fallback as mergeSegments.
        for (int i = 0; i < segments.length; i++) {
            String videoPath = segments[i].videoPath;
            long trimStart = segments[i].trimStartMs;
            long trimEnd = segments[i].trimEndMs;

            if (trimStart >= 0 && trimEnd > trimStart) {
                String cutPath = cutVideo(editor, videoPath, trimStart, trimEnd);
                if (cutPath != null) {
                    trimmedPaths[i] = cutPath;
                } else {
                    trimmedPaths[i] = videoPath;
                }
            } else {
                trimmedPaths[i] = videoPath;
            }
        }

        // 需要修正时先按 ConcatPlan 统一转码，再送 xfade
        String[] readyPaths = trimmedPaths;
        // fixCompatibility returns either the input array itself or a new, fully filled one, so
        // readyPaths always has one entry per segment.
        if (concatFixer != null && concatFixer.needsFix()) {
            readyPaths = fixCompatibility(editor, trimmedPaths, concatFixer);
            if (readyPaths == null) {
                Log.w(TAG, "转场拼接: 转码修正失败, 降级为普通拼接");
                return mergeWithFix(editor, trimmedPaths, concatFixer);
            }
        }

        // xfade blends frames of two inputs, which is why the re-encoded paths with one shared
        // frame size are passed here.
        String xfadeOutput = buildXfadeConcat(editor, readyPaths, transition, durationMs);
        if (xfadeOutput != null) {
            Log.i(TAG, "xfade 拼接成功: " + xfadeOutput);
            return xfadeOutput;
        }

        // xfade 失败降级为无转场拼接（使用已统一转码的路径）
        Log.w(TAG, "xfade 拼接失败, 降级为普通拼接");
        // The fallback is mergeVideos, not mergeVideosAfterFix, so the audio-track repair is not
        // tried on this path.
        return mergeVideos(editor, readyPaths);
    }

    /**
     * 使用 FFmpeg xfade filter_complex 构建视频转场拼接。
     * 生成形如: [0:v][1:v]xfade=transition=fade:duration=0.5:offset=9.5[v]
     *
     * @param editor       VideoEditor 实例
     * @param paths        各段视频路径（已裁剪）
     * @param transition   xfade 转场效果名
     * @param durationMs   转场时长（ms）
     * @return 输出路径，失败返回 null
     */
    private static String buildXfadeConcat(VideoEditor editor,
                                            String[] paths, String transition, int durationMs) {
        if (paths == null || paths.length < 2) return null;

        // The output path is obtained before the command runs and the file is deleted again if the
        // command fails.
        String outputPath = LanSongFileUtil.createMp4FileInBox();
        if (outputPath == null) return null;

        // Example: 300 ms becomes 0.3 s and is kept; 50 ms is raised to 0.1 s, and 5000 ms is
        // lowered to 2.0 s.
        float durSec = durationMs / 1000.0f;
        // 钳位 xfade 时长到 0.1s ~ 2.0s
        if (durSec < 0.1f) durSec = 0.1f;
        if (durSec > 2.0f) durSec = 2.0f;

        // 获取各段时长和音频信息
        double[] segDurations = new double[paths.length];
        boolean[] segHasAudio = new boolean[paths.length];
        boolean anyHasAudio = false;
        for (int i = 0; i < paths.length; i++) {
            MediaInfo info = getMediaInfo(paths[i]);
            // A missing probe or a non-positive duration is taken as 10 s, which only affects the
            // offsets computed below.
            segDurations[i] = (info != null && info.vDuration > 0) ? info.vDuration : 10.0;
            // 通过 aCodecName 判断是否有音频轨；取不到 MediaInfo 时按有音频处理
            segHasAudio[i] = (info == null || (info.aCodecName != null && !info.aCodecName.isEmpty()));
            if (segHasAudio[i]) anyHasAudio = true;
        }

        // ====== 构建输入参数 ======
        List<String> inputArgs = new ArrayList<>();
        for (String p : paths) {
            inputArgs.add("-i");
            inputArgs.add(p);
        }

        // ====== 构建 filter_complex ======
        // 视频分支：[0:v][1:v]xfade[v0] → [v0][2:v]xfade[v1] → ... → [v]
        // 音频分支：[0:a][1:a]acrossfade[a0] → [a0][2:a]acrossfade[a1] → ... → [a]
        StringBuilder fc = new StringBuilder();

        // With two inputs the outputs are labelled [v] and [a] directly. Example: a 9.5 s first
        // segment with a 0.5 s transition starts the fade at 9.0 s.
        if (paths.length == 2) {
            double offset = segDurations[0] - durSec;
            // A first segment shorter than the transition gives offset 0 instead of a negative
            // value.
            if (offset < 0) offset = 0.0;
            fc.append(String.format(Locale.US,
                    "[0:v][1:v]xfade=transition=%s:duration=%.3f:offset=%.3f[v]",
                    transition, durSec, offset));
            // 两段时：音频走 acrossfade
            if (anyHasAudio && segHasAudio[0] && segHasAudio[1]) {
                fc.append(String.format(Locale.US,
                        ";[0:a][1:a]acrossfade=d=%.3f[a]", durSec));
            } else if (anyHasAudio) {
                // 只有单侧有音频，直接复制该侧音频
                int aIdx = segHasAudio[0] ? 0 : 1;
                // With only one side having audio, that stream is copied to [a] as it is, without
                // a fade; with none, no audio branch is written and [a] is not mapped.
                fc.append(String.format(Locale.US, ";[%d:a]acopy[a]", aIdx));
            }
        } else {
            // 3+ 段：链式 xfade
            double offset = segDurations[0] - durSec;
            if (offset < 0) offset = 0.0;

            // 第一对: 0→1
            fc.append(String.format(Locale.US,
                    "[0:v][1:v]xfade=transition=%s:duration=%.3f:offset=%.3f[v0]",
                    transition, durSec, offset));

            // audioChained tells the loop whether an audio label from the previous step exists to
            // extend. Example: with three inputs where only input 2 has audio, no label comes out
            // of the first pair and the loop copies [2:a] straight to [a].
            boolean audioChained = false;
            if (anyHasAudio && segHasAudio[0] && segHasAudio[1]) {
                fc.append(String.format(Locale.US,
                        ";[0:a][1:a]acrossfade=d=%.3f[a0]", durSec));
                audioChained = true;
            } else if (anyHasAudio && (segHasAudio[0] || segHasAudio[1])) {
                int existingIdx = segHasAudio[0] ? 0 : 1;
                fc.append(String.format(Locale.US, ";[%d:a]acopy[a0]", existingIdx));
                audioChained = true;
            }

            // The separator is added before the loop, and the loop adds one only between its own
            // steps. Since it always runs for three or more inputs, the filter never ends with a
            // trailing semicolon.
            fc.append(";");

            // 中间段
            for (int i = 2; i < paths.length; i++) {
                // Input i reads label v(i-2) and writes v(i-1), and the last input writes [v].
                // With four inputs the chain is v0, v1, then v; audio labels follow the same
                // pattern.
                String prevV = "v" + (i - 2);
                String prevA = "a" + (i - 2);
                String nextV = (i == paths.length - 1) ? "v" : "v" + (i - 1);
                String nextA = (i == paths.length - 1) ? "a" : "a" + (i - 1);

                // The offset for input i adds the length of input i-1, so segment lengths must
                // follow input order.
                offset += segDurations[i - 1] - durSec;
                if (offset < 0) offset = 0.0;

                // 视频 xfade
                fc.append(String.format(Locale.US,
                        "[%s][%d:v]xfade=transition=%s:duration=%.3f:offset=%.3f[%s]",
                        prevV, i, transition, durSec, offset, nextV));

                // 音频 acrossfade（链式）
                if (anyHasAudio && audioChained && segHasAudio[i]) {
                    // acrossfade gets only d, so the audio overlap comes from the audio streams'
                    // own ends, not from the video offset.
                    fc.append(String.format(Locale.US,
                            ";[%s][%d:a]acrossfade=d=%.3f[%s]",
                            prevA, i, durSec, nextA));
                } else if (anyHasAudio && audioChained && !segHasAudio[i]) {
                    // 当前段无音频，跳过，音频保持前一段
                    fc.append(String.format(Locale.US, ";[%s]acopy[%s]", prevA, nextA));
                } else if (anyHasAudio && !audioChained && segHasAudio[i]) {
                    // Audio first found in the middle of the chain starts the chain from that
                    // input, copied alone, so no earlier audio reaches the output.
                    int aIdx = i;
                    fc.append(String.format(Locale.US, ";[%d:a]acopy[%s]", aIdx, nextA));
                    audioChained = true;
                }

                if (i < paths.length - 1) fc.append(";");
            }

            // Without an audio chain, the flag is cleared so that no -map for [a] is added below.
            if (anyHasAudio && !audioChained) {
                // 有音频但没有成功链式连接，移除 -map '[a]'
                anyHasAudio = false;
            }
        }

        inputArgs.add("-filter_complex");
        inputArgs.add(fc.toString());
        inputArgs.add("-map");
        inputArgs.add("[v]");
        // [a] is mapped only when the filter above wrote an audio branch; otherwise the output has
        // video only.
        if (anyHasAudio) {
            inputArgs.add("-map");
            inputArgs.add("[a]");
        }

        // -y lets the command overwrite whatever file is already at outputPath.
        inputArgs.add("-preset");
        inputArgs.add("fast");
        inputArgs.add("-y");
        inputArgs.add(outputPath);

        Log.i(TAG, "xfade cmd: " + fc.toString());
        int ret = editor.executeVideoEditor(inputArgs.toArray(new String[0]));
        // Success needs both a zero return code and an output file on disk.
        if (ret == 0 && LanSongFileUtil.fileExist(outputPath)) {
            return outputPath;
        }

        Log.w(TAG, "xfade 执行失败, ret=" + ret);
        LanSongFileUtil.deleteFile(outputPath);
        return null;
    }

    /**
     * 判断两个编码格式名是否属于同一基础格式。
     * 只比较第一个 '.' 之前的部分，忽略大小写。
     *
     * @param a 编码名 a（可为 null）
     * @param b 编码名 b（可为 null）
     * @return 两者基础编码名是否相同
     */
    private static boolean isSameBaseName(String a, String b) {
        // Example: h264.high and H264 compare equal, h264 and hevc do not, and two nulls count as
        // equal.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        // 去掉第一个 '.' 及之后的部分
        String baseA = a.split("\\.")[0];
        String baseB = b.split("\\.")[0];
        return baseA.equalsIgnoreCase(baseB);
    }

// ==================== 第四类：GIF 转换 ====================

    /**
     * 将视频转换为GIF动画。
     *
     * @param editor      VideoEditor 实例
     * @param inputPath   输入视频路径
     * @param targetWidth 输出宽度
     * @param fps         输出帧率
     * @param startSec    起始时间（秒）
     * @param duration    持续时长（秒，≤0或超过视频时长表示到末尾）
     * @param gifSpeed    播放速度倍率
     * @return 输出GIF路径，失败返回null
     */
    public static String convertToGif(VideoEditor editor, String inputPath,
                                      int targetWidth, int fps,
                                      float startSec, float duration,
                                      float gifSpeed) {
        // Delegates with no progress listener.
        return convertToGifWithListener(editor, inputPath, targetWidth, fps,
                startSec, duration, gifSpeed, null);
    }

    /**
     * Builds one ffmpeg run that seeks and limits the input, drops audio, sets the output frame
     * rate, then changes speed, scales and maps frames to a generated palette.
     */
    public static String convertToGifWithListener(VideoEditor editor, String inputPath,
                                      int targetWidth, int fps,
                                      float startSec, float duration,
                                      float gifSpeed,
                                      OnLanSongSDKProgressListener listener) {
        MediaInfo info = getMediaInfo(inputPath);
        if (info == null) {
            Log.e(TAG, "convertVideoToGif: MediaInfo为空");
            return null;
        }

        int vw = info.getWidth();
        int vh = info.getHeight();
        if (vw <= 0 || vh <= 0) {
            Log.e(TAG, "convertVideoToGif: 无效视频尺寸 " + vw + "x" + vh);
            return null;
        }

        // 按比例缩放到目标宽度，对齐到偶数
        int outW = targetWidth / 2 * 2;
        // Width is rounded down to even, and height follows the source aspect ratio at the
        // requested width. Example: 1920×1080 with target 481 gives 480 wide and 1080/1920×481 =
        // 270.56, truncated to 270, already even.
        int outH = (int)((float)vh / vw * targetWidth) / 2 * 2;
        if (outW < 2) outW = 2;
        if (outH < 2) outH = 2;

        // 截取时间范围
        if (duration <= 0 || duration > info.vDuration) {
            // A duration of zero or less, or longer than the whole video, means run to the end.
            // Example: a 12 s video from 4 s with duration 0 gives 8 s.
            duration = info.vDuration - startSec;
        }
        // A start at or past the video's end, or a range that works out to zero or less, is
        // rejected before any file is created.
        if (duration <= 0 || startSec >= info.vDuration) {
            Log.e(TAG, "convertVideoToGif: 无效时间范围 start=" + startSec + " dur=" + duration);
            return null;
        }

        // 获取 GIF 输出路径
        String gifPath = LanSongFileUtil.createGIFFileInBox();
        if (gifPath == null) {
            Log.e(TAG, "convertVideoToGif: 创建GIF文件失败");
            return null;
        }

        // 构建 FFmpeg -vf 滤镜: setpts调整速度,scale缩放, split分割, palettegen+paletteuse 生成GIF调色板
        // 使用 lanczos 缩放算法
        List<String> commands = new ArrayList<>();
        // -ss -t 放在 -i 之前
        commands.add("-ss"); commands.add(String.format(Locale.US, "%.3f", startSec));
        // Because -ss and -t come before -i, they act as input options, so ffmpeg seeks the input
        // and reads only that span.
        commands.add("-t"); commands.add(String.format(Locale.US, "%.3f", duration));
        commands.add("-i"); commands.add(inputPath);
        commands.add("-an"); // GIF无音频
        commands.add("-r"); commands.add(String.valueOf(fps));
        // GIF质量参数通过滤镜控制: 调整速度 + 分辨率 + 调色板
        String filter = String.format(Locale.US,
                "setpts=%.4f*PTS,scale=%d:%d:flags=lanczos,split[s0][s1];[s0]palettegen=max_colors=256[p];[s1][p]paletteuse=dither=bayer:bayer_scale=5",
                1.0f / gifSpeed, outW, outH);
        // setpts multiplies timestamps by 1/gifSpeed, so speed 2 halves playback time. split feeds
        // one copy to palettegen for a 256-colour palette and the other to paletteuse, which maps
        // frames onto it with Bayer dithering.
        commands.add("-vf"); commands.add(filter);
        commands.add("-y"); commands.add(gifPath);

        Log.i(TAG, "convertVideoToGif: w=" + outW + " h=" + outH
                + " fps=" + fps + " start=" + startSec + " dur=" + duration + " speed=" + gifSpeed);

        // The same success test as the xfade join: a zero return code and an existing output file.
        int ret = editor.executeVideoEditor(commands.toArray(new String[0]));
        if (ret == 0 && LanSongFileUtil.fileExist(gifPath)) {
            return gifPath;
        }

        Log.e(TAG, "convertVideoToGif: 执行失败 ret=" + ret);
        LanSongFileUtil.deleteFile(gifPath);
        return null;
    }



    // ==================== 第五类：添加文字 ====================

    /**
     * 为视频叠加Bitmap文字
     *
     * @param context          Android Context（VideoOneDo必须）
     * @param inputPath        输入视频路径
     * @param text             文字内容
     * @param textColor        字体颜色（ARGB）
     * @param textSize         字体大小（像素）
     * @param position         位置索引 0-8
     * @param textStroke       是否描边
     * @param textStrokeColor  描边颜色（ARGB）
     * @param bold             是否加粗
     * @param italic           是否斜体
     * @param background       是否显示背景色
     * @param backgroundColor  背景颜色（ARGB）
     * @param startTimeSec     显示起始时间（秒）
     * @param endTimeSec       显示时长（秒）
     * @param posX             自定义横坐标（像素，<0表示使用 position）
     * @param posY             自定义纵坐标（像素，<0表示使用 position）
     * @param listener         进度回调（可为null）
     * @return 输出路径，失败返回null
     */
    public static String addTextToVideo(Context context, String inputPath,
                                        String text, int textColor, int textSize,
                                        int position, boolean textStroke, int textStrokeColor,
                                        boolean bold, boolean italic,
                                        boolean background, int backgroundColor,
                                        float startTimeSec, float endTimeSec,
                                        int posX, int posY,
                                        OnLanSongSDKProgressListener listener) {
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "addTextToVideo: 文字内容为空");
            return null;
        }
        MediaInfo info = getMediaInfo(inputPath);
        if (info == null) {
            Log.e(TAG, "addTextToVideo: MediaInfo为空");
            return null;
        }

        // 构建Typeface
        int fontStyle = Typeface.NORMAL;
        // The style flags are bits, so bold and italic together give BOLD_ITALIC.
        if (bold) fontStyle |= Typeface.BOLD;
        if (italic) fontStyle |= Typeface.ITALIC;
        Typeface typeface = Typeface.create(Typeface.DEFAULT, fontStyle);

        // 创建Paint用于测量
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);

        // 测量文字bounds
        Rect textBounds = new Rect();
        // getTextBounds gives the tight ink box relative to the baseline origin, so top is usually
        // negative and left can be non-zero.
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = textBounds.height();

        // 创建Bitmap（ARGB_8888）：左右各留 textSize，上下各留 textSize/2
        int padding = textSize / 2;
        // Example: textSize 40 with a 200×30 ink box gives a 280×70 bitmap: 40 on each side
        // horizontally, 20 above and below.
        int bmpWidth = textWidth + textSize * 2;
        int bmpHeight = textHeight + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 背景色
        if (background) {
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(backgroundColor);
            bgPaint.setStyle(Paint.Style.FILL);
            // The corner radius scales with the text: textSize 40 gives 12 px.
            float cornerRadius = textSize * 0.3f;
            canvas.drawRoundRect(
                    new RectF(0, 0, bmpWidth, bmpHeight),
                    cornerRadius, cornerRadius, bgPaint);
        }

        // 文字描边（在填充文字之前绘制，作为描边）
        if (textStroke) {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setTextSize(textSize);
            strokePaint.setTypeface(typeface);
            strokePaint.setColor(textStrokeColor);
            strokePaint.setTextAlign(Paint.Align.LEFT);
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setStrokeWidth(textSize / 5f);
            // These offsets put the ink box's top-left corner at (textSize, padding), the same
            // place the fill text is drawn later.
            int baseX = textSize - textBounds.left;
            int baseY = padding - textBounds.top;
            // The outline is made by drawing the text eight times, shifted one stroke width in
            // each direction. With textSize 40 the shifts are 8 px, and each copy is also stroked
            // 8 px wide.
            for (int sx = -1; sx <= 1; sx++) {
                for (int sy = -1; sy <= 1; sy++) {
                    if (sx == 0 && sy == 0) continue;
                    canvas.drawText(text,
                            baseX + sx * strokePaint.getStrokeWidth(),
                            baseY + sy * strokePaint.getStrokeWidth(),
                            strokePaint);
                }
            }
        }

        // 绘制文字（阴影增强可读性）
        paint.setShadowLayer(textSize / 8f, 2, 2, 0x80000000);
        // The shadow is set on the fill paint only, after the outline copies are drawn, so only
        // the fill text casts it, 2 px right and down in half-transparent black.
        canvas.drawText(text, textSize - textBounds.left, padding - textBounds.top, paint);

        // 位置映射
        LSOLayerPosition[] positions = {
            LSOLayerPosition.LEFT_TOP, LSOLayerPosition.TOP, LSOLayerPosition.RIGHT_TOP,
            LSOLayerPosition.LEFT, LSOLayerPosition.CENTER, LSOLayerPosition.RIGHT,
            LSOLayerPosition.LEFT_BOTTOM, LSOLayerPosition.BOTTOM, LSOLayerPosition.RIGHT_BOTTOM
        };
        // Position indices run row by row, 0 at top-left to 8 at bottom-right; any value outside
        // 0..8 falls back to centre.
        LSOLayerPosition lsoPosition = (position >= 0 && position < positions.length)
                ? positions[position] : LSOLayerPosition.CENTER;

        // 使用VideoOneDo2叠加（支持回调）
        VideoOneDo2 vod = null;
        try {
            vod = new VideoOneDo2(context, inputPath);
            BitmapLayer bitmapLayer;

            // Custom placement needs both coordinates to be zero or more; a single negative one
            // makes the preset position apply.
            if (posX >= 0 && posY >= 0) {
                // 自定义坐标：先创建默认CENTER层，再通过setPosition移动
                bitmapLayer = vod.addBitmapLayer(bitmap, LSOLayerPosition.CENTER);
                // 坐标为视频像素，直接传给SDK
                float px = posX;
                float py = posY;
                Log.i(TAG, "addTextToVideo: setPosition pixel=(" + px + "," + py + ")"
                        + " videoSize=" + info.getWidth() + "x" + info.getHeight()
                        + " inputPos=(" + posX + "," + posY + ")"
                        + " note: SDK内部自动翻转Y轴");
                bitmapLayer.setPosition(px, py);
            } else {
                // 无自定义坐标 → 使用预设位置
                bitmapLayer = vod.addBitmapLayer(bitmap, lsoPosition);
            }

            // 设置时间显示范围
            if (endTimeSec > 0 && startTimeSec >= 0) {
                // Seconds are converted to microseconds: start 1.5 s for 2 s gives 1,500,000 to
                // 3,500,000.
                long startUs = (long) (startTimeSec * 1000000f);
                // endTimeSec acts as a length added to startTimeSec, not as an end time; zero or a
                // negative value skips the range, so the text shows throughout.
                long endUs = (long) ((startTimeSec + endTimeSec) * 1000000f);
                try {
                    bitmapLayer.setDisplayTimeRange(startUs, endUs);
                } catch (Exception e) {
                    // SDK 可能不支持精确显示时间范围
                    Log.w(TAG, "addTextToVideo: setDisplayTimeRange不支持, 文字将全段显示");
                }
            }

            if (listener != null) {
                vod.setOnVideoOneDoProgressListener(listener);
            }

            // Single-element arrays let the callbacks, which can run on another thread, hand back
            // the path and the done flag. Both are read and written only while holding
            // outputHolder's monitor.
            String[] outputHolder = {null};
            boolean[] done = {false};
            vod.setOnVideoOneDoCompletedListener(path -> {
                synchronized (outputHolder) {
                    outputHolder[0] = path;
                    done[0] = true;
                    outputHolder.notifyAll();
                }
            });
            // The error callback only ends the wait; with no path set, the method returns null
            // below.
            vod.setOnVideoOneDoErrorListener(errorCode -> {
                synchronized (outputHolder) {
                    done[0] = true;
                    outputHolder.notifyAll();
                }
            });
            vod.start();

            // Waits in one-second slices for at most 300,000 ms, five minutes. On timeout the loop
            // simply ends and, with no path recorded, the method returns null.
            synchronized (outputHolder) {
                long waitStart = System.currentTimeMillis();
                while (!done[0] && (System.currentTimeMillis() - waitStart) < 300_000) {
                    outputHolder.wait(1000);
                }
            }
            // Release runs on success, error and timeout alike, before the result is checked.
            vod.release();
            bitmap.recycle();

            if (outputHolder[0] == null || !LanSongFileUtil.fileExist(outputHolder[0])) {
                Log.e(TAG, "addTextToVideo: 执行失败");
                return null;
            }
            Log.i(TAG, "addTextToVideo: 成功 " + outputHolder[0]);
            return outputHolder[0];

        } catch (Exception e) {
            Log.e(TAG, "addTextToVideo: 异常 " + e.getMessage());
            // Restoring the interrupt flag lets the caller still see an interruption that this
            // catch turns into a null return.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (vod != null) vod.release();
            // The isRecycled check covers an exception thrown after the normal recycle call has
            // already run.
            if (!bitmap.isRecycled()) bitmap.recycle();
            return null;
        }
    }

    // ==================== 第六类：视频滤镜 ====================

    /**
     * 为视频应用滤镜。
     * @param context          Android Context（VideoOneDo必须）
     * @param videoPath        输入视频路径
     * @param filterIndex      滤镜序号（FilterLibrary 滤镜列表中的下标，0表示无滤镜）
     * @param startSec         起始秒数
     * @param endSec           截取时长（秒）
     * @param intensity        滤镜强度 0~1（-1表示默认）
     * @param listener         进度回调
     * @return 处理后的输出路径，失败返回 null
     */
    public static String applyVideoFilter(Context context, String videoPath,
                                           int filterIndex, float startSec, float endSec,
                                           float intensity,
                                           com.lansosdk.box.OnLanSongSDKProgressListener listener) {
        // Negative indices are rejected before any file work.
        if (filterIndex < 0) {
            Log.e(TAG, "applyVideoFilter: 无效滤镜序号 " + filterIndex);
            return null;
        }
        // index=0 表示"无"滤镜，直接拷贝原文件
        if (filterIndex == 0) {
            // Index 0 skips the SDK job and only copies the file, so the time range and intensity
            // are ignored; the input is not probed first.
            Log.i(TAG, "applyVideoFilter: 滤镜序号为0(无), 直接拷贝");
            String outPath = LanSongFileUtil.createMp4FileInBox();
            if (outPath == null) return null;
            try {
                LanSongFileUtil.copyFile(videoPath, outPath);
                if (LanSongFileUtil.fileExist(outPath)) return outPath;
            } catch (Exception e) {
                Log.e(TAG, "applyVideoFilter: 拷贝失败 " + e.getMessage());
            }
            LanSongFileUtil.deleteFile(outPath);
            return null;
        }
        // 检查输入视频信息
        MediaInfo mediaInfo = getMediaInfo(videoPath);
        if (mediaInfo == null) {
            Log.e(TAG, "applyVideoFilter: MediaInfo为空");
            return null;
        }
        // 创建Filter对象
        FilterList filterList = FilterLibrary.getFilterList();
        // The index must be below the list size. Example: with 50 filters, 49 is the last usable
        // index.
        if (filterList == null || filterIndex >= filterList.filters.size()) {
            Log.e(TAG, "applyVideoFilter: 无效滤镜序号 " + filterIndex);
            return null;
        }

        FilterLibrary.FilterType filterType = filterList.filters.get(filterIndex);
        LanSongFilter filter = FilterLibrary.getFilterObject(context, filterType);
        if (filter == null) {
            Log.e(TAG, "applyVideoFilter: 滤镜对象为空, type=" + filterType);
            return null;
        }

        VideoOneDo2 vod = null;
        try {
            vod = new VideoOneDo2(context, videoPath);

            // 设置裁剪时间范围
            if (startSec > 0 || endSec > 0) {
                // endSec is a length. Example: start 2 s with length 3 s cuts from 2,000,000 to
                // 5,000,000 µs; length 0 passes -1; both zero skip the cut.
                long startUs = (long) (startSec * 1000 * 1000);
                long durUs = (endSec > 0) ? (long) ((startSec + endSec) * 1000 * 1000) : -1;
                vod.setCutDuration(startUs, durUs);
            }

            vod.setFilter(filter);

            // 设置滤镜强度（0~1）
            if (intensity >= 0 && intensity < 1.0f) {
                // Intensity is applied by looking up a public setIntensity, then
                // setAdjustParamValue, each taking one float, on the filter's runtime class; a
                // class with neither keeps its default. Values of 1 or more and negatives such as
                // -1 skip this step.
                java.lang.reflect.Method setIntensityMethod = null;
                try {
                    setIntensityMethod = filter.getClass().getMethod("setIntensity", float.class);
                    setIntensityMethod.invoke(filter, intensity);
                    android.util.Log.i(TAG, "applyVideoFilter: 设置滤镜强度=" + intensity);
                } catch (Exception e) {
                    // 尝试备用方法名
                    try {
                        setIntensityMethod = filter.getClass().getMethod("setAdjustParamValue", float.class);
                        setIntensityMethod.invoke(filter, intensity);
                        android.util.Log.i(TAG, "applyVideoFilter: 设置滤镜强度(setAdjustParamValue)=" + intensity);
                    } catch (Exception e2) {
                        android.util.Log.w(TAG, "applyVideoFilter: SDK不支持滤镜强度调节, 使用全强度");
                    }
                }
            }

            if (listener != null) {
                vod.setOnVideoOneDoProgressListener(listener);
            }

            // Same callback and bounded-wait pattern as addTextToVideo: a path is returned only
            // after a completion callback within five minutes and only if that file exists.
            String[] outHolder = {null};
            boolean[] finished = {false};
            vod.setOnVideoOneDoCompletedListener(path -> {
                synchronized (outHolder) {
                    outHolder[0] = path;
                    finished[0] = true;
                    outHolder.notifyAll();
                }
            });
            vod.setOnVideoOneDoErrorListener(errorCode -> {
                synchronized (outHolder) {
                    finished[0] = true;
                    outHolder.notifyAll();
                }
            });

            vod.start();

            synchronized (outHolder) {
                long start = System.currentTimeMillis();
                while (!finished[0] && (System.currentTimeMillis() - start) < 300_000) {
                    outHolder.wait(1000);
                }
            }
            // Release runs whatever the outcome of the wait, before the result is checked.
            vod.release();
            if (outHolder[0] == null || !LanSongFileUtil.fileExist(outHolder[0])) {
                Log.e(TAG, "applyVideoFilter: 执行失败");
                return null;
            }
            Log.i(TAG, "applyVideoFilter: 成功 " + outHolder[0]);
            return outHolder[0];

        } catch (Exception e) {
            Log.e(TAG, "applyVideoFilter: 异常 " + e.getMessage());
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (vod != null) vod.release();
            return null;
        }
    }

    // ==================== 第七类：加载贴纸（GIF） ====================

    /**
     * 为视频叠加GIF动图或图片贴纸
     *
     * @param context         Android Context（VideoOneDo必须）
     * @param inputPath       输入视频路径
     * @param gifPath         贴纸文件绝对路径
     * @param posX            横坐标（像素，<0表示居中）
     * @param posY            纵坐标（像素，<0表示居中）
     * @param scale           贴纸宽度占视频宽度的比例
     * @param rotation        旋转角度
     * @param alpha           透明度 0-1
     * @param flipH           水平翻转
     * @param flipV           垂直翻转
     * @param stickerType     贴纸类型（"image" 优先用 BitmapLayer）
     * @param autoStartSec    输出裁剪起始时间（秒）
     * @param autoDurationSec 输出裁剪时长（秒，≤0表示到末尾）
     * @param startTimeSec    显示起始时间（秒，≤0时使用 autoStartSec）
     * @param endTimeSec      显示时长（秒，≤0时使用 autoDurationSec）
     * @param listener        进度回调（可为null）
     * @return 输出路径，失败返回null
     */
    public static String addGifSticker(Context context, String inputPath,
                                       String gifPath, int posX, int posY,
                                       float scale, float rotation, float alpha,
                                       boolean flipH, boolean flipV,
                                       String stickerType,
                                       float autoStartSec, float autoDurationSec,
                                       float startTimeSec, float endTimeSec,
                                       OnLanSongSDKProgressListener listener) {
        // The sticker file must exist before anything is built; its type is not checked here.
        if (gifPath == null || !new java.io.File(gifPath).exists()) {
            Log.e(TAG, "addGifSticker: 贴纸文件不存在 " + gifPath);
            return null;
        }
        MediaInfo info = getMediaInfo(inputPath);
        if (info == null) {
            Log.e(TAG, "addGifSticker: MediaInfo为空");
            return null;
        }

        VideoOneDo2 vod = null;
        try {
            vod = new VideoOneDo2(context, inputPath);

            // ====== 设置输出裁剪时间 ======
            float cutStart = autoStartSec;
            float cutEnd = autoDurationSec;
            if (cutStart > 0 || cutEnd > 0) {
                // autoDurationSec is a length added to autoStartSec. Example: start 1 s with
                // length 4 s cuts from 1,000,000 to 5,000,000 µs.
                long cutStartUs = (long) (cutStart * 1000 * 1000);
                long cutDurUs = (cutEnd > 0)
                        ? (long) ((cutStart + cutEnd) * 1000 * 1000)
                        : -1; // -1 表示到末尾
                vod.setCutDuration(cutStartUs, cutDurUs);
            }

            // ====== 叠加图层 ======
            Layer layer = null;

            // 尝试 1：stickerType=="image" 用 BitmapLayer
            if ("image".equals(stickerType)) {
                // For image stickers, a decode that returns null or throws leaves layer null, so
                // the GIF route below is tried with the same file.
                try {
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(gifPath);
                    if (bmp != null) {
                        layer = vod.addBitmapLayer(bmp, LSOLayerPosition.CENTER);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "addGifSticker: addBitmapLayer失败, 尝试addGifLayer");
                }
            }

            // 尝试 2：用 addGifLayer
            if (layer == null) {
                // Any stickerType other than image goes straight to the GIF layer.
                layer = vod.addGifLayer(gifPath, LSOLayerPosition.CENTER);
            }

            if (layer != null) {
                // 统一设置属性
                int vw = info.getWidth();

                // 缩放：宽 = scale × 视频宽
                float targetPixW = vw * scale;
                try {
                    // The factor is uniform, so the sticker keeps its aspect ratio. Example: a
                    // 1080-wide video with scale 0.25 wants 270 px, so a 540 px wide layer gets
                    // 0.5. An unknown layer width falls back to using scale itself as the factor.
                    float layerW = layer.getLayerWidth();
                    float scaleW = (layerW > 0) ? targetPixW / layerW : scale;
                    layer.setScale(scaleW, scaleW);
                    if (flipH || flipV) {
                        layer.setLayerMirror(flipH, flipV);
                        Log.i(TAG, "addGifSticker: 缩放=" + scaleW + " 翻转 H=" + flipH + " V=" + flipV);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "addGifSticker: 设置缩放/翻转失败 " + e.getMessage());
                }

                // 旋转
                if (rotation != 0) {
                    try {
                        layer.setRotation(rotation);
                        Log.i(TAG, "addGifSticker: 设置旋转=" + rotation);
                    } catch (Exception e) {
                        Log.w(TAG, "addGifSticker: 设置旋转失败 " + e.getMessage());
                    }
                }

                // 透明度
                if (alpha >= 0 && alpha < 1.0f) {
                    // An alpha of exactly 1, or a negative one, leaves the layer's opacity
                    // unchanged.
                    try {
                        layer.setAlphaPercent(alpha);
                        Log.i(TAG, "addGifSticker: 设置透明度=" + alpha);
                    } catch (Exception e) {
                        Log.w(TAG, "addGifSticker: 设置透明度失败 " + e.getMessage());
                    }
                }

                // 坐标直接使用原视频像素
                if (posX >= 0 && posY >= 0) {
                    // Custom placement needs both coordinates to be zero or more; otherwise the
                    // layer stays at the centre it was added with.
                    float px = posX;
                    float py = posY;
                    Log.i(TAG, "addGifSticker: setPosition pixel=(" + px + "," + py + ")"
                            + " videoSize=" + info.getWidth() + "x" + info.getHeight()
                            + " inputPos=(" + posX + "," + posY + ")"
                            + " note: SDK内部自动翻转Y轴");
                    layer.setPosition(px, py);
                }

                // 设置显示时间范围：优先用 startTimeSec/endTimeSec，否则用裁剪参数
                float targetStart = startTimeSec > 0 ? startTimeSec : autoStartSec;
                float targetEnd = endTimeSec > 0 ? endTimeSec : autoDurationSec;
                // Example: with startTimeSec and endTimeSec both 0, autoStartSec 2 and
                // autoDurationSec 3 show the sticker from 2 s to 5 s. With no length given
                // anywhere, the range ends at the video's full length.
                if (targetStart > 0 || targetEnd > 0) {
                    long startUs = (long) (targetStart * 1000 * 1000);
                    long endUs = (long) ((targetEnd > 0) ? (targetStart + targetEnd) * 1000 * 1000
                            : info.vDuration * 1000 * 1000);
                    try {
                        layer.setDisplayTimeRange(startUs, endUs);
                    } catch (Exception e) {
                        Log.w(TAG, "addGifSticker: 设置时间范围失败 " + e.getMessage());
                    }
                }
            }

            if (listener != null) {
                vod.setOnVideoOneDoProgressListener(listener);
            }

            // Same callback and bounded-wait pattern as addTextToVideo, guarded by outHolder's
            // monitor.
            String[] outHolder = {null};
            boolean[] finished = {false};
            vod.setOnVideoOneDoCompletedListener(path -> {
                synchronized (outHolder) {
                    outHolder[0] = path;
                    finished[0] = true;
                    outHolder.notifyAll();
                }
            });
            vod.setOnVideoOneDoErrorListener(errorCode -> {
                synchronized (outHolder) {
                    finished[0] = true;
                    outHolder.notifyAll();
                }
            });
            vod.start();

            synchronized (outHolder) {
                long waitStart = System.currentTimeMillis();
                while (!finished[0] && (System.currentTimeMillis() - waitStart) < 300_000) {
                    outHolder.wait(1000);
                }
            }
            // Release runs on success, error and timeout alike; a missing or absent output file
            // then gives null.
            vod.release();

            if (outHolder[0] == null || !LanSongFileUtil.fileExist(outHolder[0])) {
                Log.e(TAG, "addGifSticker: 执行失败");
                return null;
            }
            Log.i(TAG, "addGifSticker: 成功 " + outHolder[0]);
            return outHolder[0];

        } catch (Exception e) {
            Log.e(TAG, "addGifSticker: 异常 " + e.getMessage());
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (vod != null) vod.release();
            return null;
        }
    }
}
