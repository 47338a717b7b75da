/*
 * A mutable, serializable holder for every export setting: clip list and transitions, GIF output,
 * filter, GIF sticker, text watermark, logo, and trim, crop, scale, rotate, speed and audio
 * values. Defaults live in the field initializers, and each setter stores its value as given with
 * no validation. @Keep keeps the class and its members from being stripped or renamed by code
 * shrinking. Serialization also writes mediaInfo, so a non-null value must itself be serializable.
 */
package com.daltero.vedit.bean;

import android.graphics.Color;
import android.support.annotation.Keep;

import com.lansosdk.videoeditor.MediaInfo;

import java.io.Serializable;

/**
 * 导出参数bean
 */

@Keep
public class ExportParameterBean implements Serializable {

    /** 多段视频路径 */
    private String[] videos;
    /** 转场类型, 默认 "concat" */
    private String transitionType = "concat";
    /** 转场时长(ms) */
    private int transitionDurationMs = 500;
    /** 每段精确时间范围 */
    private ConcatSegment[] segments;

    /** GIF 导出宽度 */
    private int gifWidth = 480;
    /** GIF 导出帧率 */
    private int gifFps = 10;
    /** GIF 时间范围起始点(秒) */
    private float gifStartS = 0;
    /** GIF 时间范围时长(秒) */
    private float gifDurationS = 0;

    /** 滤镜索引, 默认 -1 */
    private int filterIndex = -1;
    /** 滤镜名称 */
    private String filterName = "无";
    /** 滤镜起始点(秒) */
    private float filterStartS = 0;
    /** 滤镜持续时长(秒) */
    private float filterDurationS = 0;
    /** 滤镜强度 */
    private float filterIntensity = 1.0f;

    /** GIF 贴纸路径 */
    private String gifStickerPath;
    /** 贴纸X坐标, 默认 -1 */
    private int stickerX = -1;
    /** 贴纸Y坐标, 默认 -1 */
    private int stickerY = -1;
    /** 贴纸缩放比例 */
    private float stickerScale = 0.3f;

    /** 贴纸旋转角度 */
    private float stickerRotation = 0;
    /** 贴纸不透明度 */
    private float stickerOpacity = 1.0f;
    /** 贴纸水平翻转 */
    private boolean stickerFlipH = false;
    /** 贴纸垂直翻转 */
    private boolean stickerFlipV = false;
    /** 贴纸起始点(秒) */
    private float stickerStartS = -1;
    /** 贴纸持续时长(秒) */
    private float stickerDurationS = -1;

    /** 贴纸类型, 默认 "gif" */
    private String stickerType = "gif";
    /** 多贴纸 JSON */
    private String extraStickersJson = null;

    /** 文字水印内容 */
    private String textContent;
    /** 文字颜色 (ARGB) */
    private int textColor = Color.WHITE;
    /** 文字大小 */
    private int textSize = 32;
    /** 文字X坐标 */
    private int textX = 30;
    /** 文字Y坐标 */
    private int textY = 30;
    /** 文字位置 */
    private int textPosition = 4;
    /** 是否显示描边 */
    private boolean textStroke = true;
    /** 描边颜色 */
    private int textStrokeColor = Color.BLACK;
    /** 是否加粗 */
    private boolean textBold = false;
    /** 是否斜体 */
    private boolean textItalic = false;
    /** 是否显示背景 */
    private boolean textBackground = false;
    /** 背景颜色 (ARGB) */
    private int textBgColor = 0x88000000;
    /** 文字起始点(秒) */
    private float textStartS = 0;
    /** 文字持续时长(秒) */
    private float textDurationS = 0;

    /** LOGO图片路径 */
    private String logoImgPath;

    /**
     * One clip of a concatenation. It implements Serializable, so a segments array can travel
     * inside the bean.
     */
    public static class ConcatSegment implements Serializable {
        /**
         * Public and unvalidated; it stays null when built with the no-argument constructor.
         */
        public String videoPath;
        /** 裁剪起始时间(毫秒), 默认 -1 */
        public long trimStartMs = -1;
        /** 裁剪结束时间(毫秒), 默认 -1 */
        public long trimEndMs = -1;

        /**
         * Leaves videoPath null and both trim bounds at -1.
         */
        public ConcatSegment() {}

        /**
         * Leaves both trim bounds at -1.
         */
        public ConcatSegment(String videoPath) {
            this.videoPath = videoPath;
        }

        /** 对于需要精确截取的段，构造时指定时间范围 */
        public ConcatSegment(String videoPath, long trimStartMs, long trimEndMs) {
            // Stores the bounds as given; nothing checks that trimStartMs is at most trimEndMs.
            this.videoPath = videoPath;
            this.trimStartMs = trimStartMs;
            this.trimEndMs = trimEndMs;
        }
    }

    /**
     * These fields have no initializers, so they start at 0, 0.0f or null until their setters run.
     */
    private int title;
    private MediaInfo mediaInfo;
    private long timeBegin;
    private long timeEnd;
    private float compressRate;
    private int rotate;
    /**
     * Defaults to 0.0f, not 1.0f, if setSpeed is never called.
     */
    private float speed;
    private String audioSrc;
    private int scaleWidth;
    private int scaleHeight;

    /**
     * 该功能 是否是VIP功能
     */
    private boolean isVIPFunction;
    /**
     * The crop rectangle fields all start at 0, so a bean that never had them set describes a
     * zero-size crop at the origin.
     */
    private int cutWidth;
    private int cutHeight;
    private int cutX;
    private int cutY;

    /**
     * Returns the stored array itself, so changes made through it show up in the bean.
     */
    public String[] getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's array reference without copying it; later edits by the caller change this
     * bean too.
     */
    public void setVideos(String[] videos) {
        this.videos = videos;
    }

    /**
     * Defaults to "concat" until changed.
     */
    public String getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(String transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * Defaults to 500 ms.
     */
    public int getTransitionDurationMs() {
        return transitionDurationMs;
    }

    public void setTransitionDurationMs(int transitionDurationMs) {
        this.transitionDurationMs = transitionDurationMs;
    }

    /**
     * Returns the stored array itself, not a copy; it is null until setSegments is called.
     */
    public ConcatSegment[] getSegments() {
        return segments;
    }

    /**
     * Stores the reference as given; null is accepted.
     */
    public void setSegments(ConcatSegment[] segments) {
        this.segments = segments;
    }

    /**
     * Defaults to 480.
     */
    public int getGifWidth() {
        return gifWidth;
    }

    public void setGifWidth(int gifWidth) {
        this.gifWidth = gifWidth;
    }

    /**
     * Defaults to 10.
     */
    public int getGifFps() {
        return gifFps;
    }

    public void setGifFps(int gifFps) {
        this.gifFps = gifFps;
    }

    /**
     * Both the start and the duration of the GIF range default to 0 seconds.
     */
    public float getGifStartS() {
        return gifStartS;
    }

    public void setGifStartS(float gifStartS) {
        this.gifStartS = gifStartS;
    }

    public float getGifDurationS() {
        return gifDurationS;
    }

    public void setGifDurationS(float gifDurationS) {
        this.gifDurationS = gifDurationS;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    /**
     * An ARGB int that defaults to Color.WHITE.
     */
    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Defaults to 32.
     */
    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * textX and textY both default to 30.
     */
    public int getTextX() {
        return textX;
    }

    public void setTextX(int textX) {
        this.textX = textX;
    }

    public int getTextY() {
        return textY;
    }

    public void setTextY(int textY) {
        this.textY = textY;
    }

    /**
     * Defaults to -1 until an index is set.
     */
    public int getFilterIndex() {
        return filterIndex;
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    /**
     * Defaults to a fixed placeholder string rather than null.
     */
    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * Filter start and duration both default to 0 seconds.
     */
    public float getFilterStartS() {
        return filterStartS;
    }

    public void setFilterStartS(float filterStartS) {
        this.filterStartS = filterStartS;
    }

    public float getFilterDurationS() {
        return filterDurationS;
    }

    public void setFilterDurationS(float filterDurationS) {
        this.filterDurationS = filterDurationS;
    }

    /**
     * Defaults to 1.0f.
     */
    public float getFilterIntensity() {
        return filterIntensity;
    }

    public void setFilterIntensity(float filterIntensity) {
        this.filterIntensity = filterIntensity;
    }

    /**
     * Null until set, like logoImgPath.
     */
    public String getGifStickerPath() {
        return gifStickerPath;
    }

    public void setGifStickerPath(String gifStickerPath) {
        this.gifStickerPath = gifStickerPath;
    }

    /**
     * stickerX and stickerY default to -1, not 0.
     */
    public int getStickerX() {
        return stickerX;
    }

    public void setStickerX(int stickerX) {
        this.stickerX = stickerX;
    }

    public int getStickerY() {
        return stickerY;
    }

    public void setStickerY(int stickerY) {
        this.stickerY = stickerY;
    }

    /**
     * Defaults to 0.3f.
     */
    public float getStickerScale() {
        return stickerScale;
    }

    public void setStickerScale(float stickerScale) {
        this.stickerScale = stickerScale;
    }

    /**
     * Rotation defaults to 0.
     */
    public float getStickerRotation() { return stickerRotation; }
    public void setStickerRotation(float r) { this.stickerRotation = r; }

    /**
     * Opacity defaults to 1.0f.
     */
    public float getStickerOpacity() { return stickerOpacity; }
    public void setStickerOpacity(float o) { this.stickerOpacity = o; }

    /**
     * Both flip flags default to false.
     */
    public boolean isStickerFlipH() { return stickerFlipH; }
    public void setStickerFlipH(boolean fh) { this.stickerFlipH = fh; }

    public boolean isStickerFlipV() { return stickerFlipV; }
    public void setStickerFlipV(boolean fv) { this.stickerFlipV = fv; }

    /**
     * Unlike the text and filter timings, which default to 0, the sticker start and duration both
     * default to -1.
     */
    public float getStickerStartS() { return stickerStartS; }
    public void setStickerStartS(float s) { this.stickerStartS = s; }

    public float getStickerDurationS() { return stickerDurationS; }
    public void setStickerDurationS(float d) { this.stickerDurationS = d; }

    /**
     * Defaults to "gif".
     */
    public String getStickerType() { return stickerType; }
    public void setStickerType(String t) { this.stickerType = t; }

    /** 多贴纸 JSON */
    public String getExtraStickersJson() { return extraStickersJson; }
    /**
     * Stored as a raw string; this class never parses it, and it defaults to null.
     */
    public void setExtraStickersJson(String json) { this.extraStickersJson = json; }

    /**
     * Defaults to true, with a stroke colour of Color.BLACK.
     */
    public boolean isTextStroke() { return textStroke; }
    public void setTextStroke(boolean v) { this.textStroke = v; }

    public int getTextStrokeColor() { return textStrokeColor; }
    public void setTextStrokeColor(int c) { this.textStrokeColor = c; }

    /**
     * Defaults to 4.
     */
    public int getTextPosition() { return textPosition; }
    public void setTextPosition(int p) { this.textPosition = p; }

    /**
     * The bold, italic and background flags all default to false.
     */
    public boolean isTextBold() { return textBold; }
    public void setTextBold(boolean v) { this.textBold = v; }

    public boolean isTextItalic() { return textItalic; }
    public void setTextItalic(boolean v) { this.textItalic = v; }

    public boolean isTextBackground() { return textBackground; }
    public void setTextBackground(boolean v) { this.textBackground = v; }

    /**
     * Defaults to 0x88000000, an ARGB black whose alpha is 0x88 = 136 of 255, about 53% opaque.
     */
    public int getTextBgColor() { return textBgColor; }
    public void setTextBgColor(int c) { this.textBgColor = c; }

    /**
     * Text start and duration both default to 0 seconds.
     */
    public float getTextStartS() { return textStartS; }
    public void setTextStartS(float s) { this.textStartS = s; }

    public float getTextDurationS() { return textDurationS; }
    public void setTextDurationS(float d) { this.textDurationS = d; }

    public String getLogoImgPath() {
        return logoImgPath;
    }

    public void setLogoImgPath(String logoImgPath) {
        this.logoImgPath = logoImgPath;
    }

    /**
     * Prints only title, mediaInfo, timeBegin, timeEnd, compressRate, rotate, speed and audioSrc;
     * mediaInfo appears through its own toString.
     */
    @Override
    public String toString() {
        return "ExportParameterBean{" +
                "title=" + title +
                ", mediaInfo=" + mediaInfo +
                ", timeBegin=" + timeBegin +
                ", timeEnd=" + timeEnd +
                ", compressRate=" + compressRate +
                ", rotate=" + rotate +
                ", speed=" + speed +
                ", audioSrc='" + audioSrc + '\'' +
                "}'}";
    }

    /**
     * Defaults to false.
     */
    public boolean isVIPFunction() {
        return isVIPFunction;
    }

    /**
     * Assigns the field directly; the capitalised parameter does not clash with the field name.
     */
    public void setVIPFunction(boolean VIPFunction) {
        isVIPFunction = VIPFunction;
    }

    /**
     * The crop width, height, X and Y getters all return 0 until their setters run.
     */
    public int getCutWidth() {
        return cutWidth;
    }

    public void setCutWidth(int cutWidth) {
        this.cutWidth = cutWidth;
    }

    public int getCutHeight() {
        return cutHeight;
    }

    public void setCutHeight(int cutHeight) {
        this.cutHeight = cutHeight;
    }

    public int getCutX() {
        return cutX;
    }

    public void setCutX(int cutX) {
        this.cutX = cutX;
    }

    public int getCutY() {
        return cutY;
    }

    public void setCutY(int cutY) {
        this.cutY = cutY;
    }

    /**
     * Returns 0 until setTitle is called.
     */
    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    /**
     * Null until setMediaInfo is called.
     */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * timeBegin and timeEnd default to 0, and nothing checks their order.
     */
    public long getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(long timeBegin) {
        this.timeBegin = timeBegin;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    /**
     * Defaults to 0.0f.
     */
    public float getCompressRate() {
        return compressRate;
    }

    public void setCompressRate(float compressRate) {
        this.compressRate = compressRate;
    }

    /**
     * Defaults to 0.
     */
    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    /**
     * Returns 0.0f unless setSpeed was called.
     */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Null until set.
     */
    public String getAudioSrc() {
        return audioSrc;
    }

    public void setAudioSrc(String audioSrc) {
        this.audioSrc = audioSrc;
    }

    /**
     * scaleWidth and scaleHeight both default to 0.
     */
    public int getScaleWidth() {
        return scaleWidth;
    }

    public void setScaleWidth(int scaleWidth) {
        this.scaleWidth = scaleWidth;
    }

    public int getScaleHeight() {
        return scaleHeight;
    }

    public void setScaleHeight(int scaleHeight) {
        this.scaleHeight = scaleHeight;
    }
}
