/*
 * Carries the settings an edit screen opens with: a title and tip, a function type, whether it is
 * a VIP function, one flag per panel to open, and the video, logo picture and audio paths to start
 * from. Each field is a plain value behind a bean getter or setter, and nothing here checks or
 * links them, so the caller must set a consistent combination. @Keep protects the class from being
 * removed or renamed by code shrinking, and Serializable lets the whole bean be written out at
 * once.
 */
package com.daltero.vedit.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * 编辑参数bean：打开编辑页时要显示的功能面板与已选的素材
 */
@Keep
public class VideoEditParameterBean implements Serializable {

    /** 标题、提示（字符串资源） */
    private int title;
    private int tip;
    /** 功能类型 21-38 */
    private int type;
    /**
     * Read through isVIPFunction() and written through setVIPFunction(); false until set.
     */
    private boolean isVIPFunction;

    /**
     * Each open flag starts false, so a new bean opens no panel until the caller turns one on.
     */
    private boolean openCutDuration;
    private boolean openPickAudio;
    private boolean openCompress;
    private boolean openScale;
    private boolean openSpeed;
    private boolean openRotate;
    private boolean openDragView;
    private boolean openAddPic;
    private boolean openMergeVideo;
    /** 拼接片段的裁剪子页：导出参数返回给调用方 */
    private boolean concatTrimSubPage;
    /** 拖动框布局 */
    private int dragViewLayout;

    /**
     * Null until set; a getter returns null for any path the caller never gave.
     */
    private String videoPath;
    private String logoPicPath;
    private String audioPath;

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public int getTip() {
        return tip;
    }

    public void setTip(int tip) {
        this.tip = tip;
    }

    public int getType() {
        return type;
    }

    /**
     * Stored as given: no check keeps the value inside the range named above.
     */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isVIPFunction() {
        return isVIPFunction;
    }

    /**
     * The parameter drops the "is" prefix but writes the isVIPFunction field.
     */
    public void setVIPFunction(boolean VIPFunction) {
        isVIPFunction = VIPFunction;
    }

    public boolean isOpenCutDuration() {
        return openCutDuration;
    }

    public void setOpenCutDuration(boolean openCutDuration) {
        this.openCutDuration = openCutDuration;
    }

    public boolean isOpenPickAudio() {
        return openPickAudio;
    }

    public void setOpenPickAudio(boolean openPickAudio) {
        this.openPickAudio = openPickAudio;
    }

    public void setOpenCompress(boolean openCompress) {
        this.openCompress = openCompress;
    }

    public boolean isOpenScale() {
        return openScale;
    }

    public void setOpenScale(boolean openScale) {
        this.openScale = openScale;
    }

    public void setOpenSpeed(boolean openSpeed) {
        this.openSpeed = openSpeed;
    }

    public void setOpenRotate(boolean openRotate) {
        this.openRotate = openRotate;
    }

    public boolean isOpenDragView() {
        return openDragView;
    }

    public void setOpenDragView(boolean openDragView) {
        this.openDragView = openDragView;
    }

    public boolean isOpenAddPic() {
        return openAddPic;
    }

    public void setOpenAddPic(boolean openAddPic) {
        this.openAddPic = openAddPic;
    }

    public boolean isOpenMergeVideo() {
        return openMergeVideo;
    }

    public void setOpenMergeVideo(boolean openMergeVideo) {
        this.openMergeVideo = openMergeVideo;
    }

    public boolean isConcatTrimSubPage() {
        return concatTrimSubPage;
    }

    public void setConcatTrimSubPage(boolean concatTrimSubPage) {
        this.concatTrimSubPage = concatTrimSubPage;
    }

    public int getDragViewLayout() {
        return dragViewLayout;
    }

    public void setDragViewLayout(int dragViewLayout) {
        this.dragViewLayout = dragViewLayout;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getLogoPicPath() {
        return logoPicPath;
    }

    public void setLogoPicPath(String logoPicPath) {
        this.logoPicPath = logoPicPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }
}
