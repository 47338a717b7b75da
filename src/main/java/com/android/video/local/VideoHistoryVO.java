/*
 * Represents one playback-history row in the history_video table, read and written through
 * afinal's FinalDb. Each static helper creates a FinalDb from the given Context. addHistory builds
 * a record from a POMediaVO, another VideoHistoryVO or any other object, then updates the first
 * stored row with the same href or inserts a new one. addHistoryAsync queues that work on one
 * shared worker thread. The other helpers delete rows by href, by record or all at once, or list
 * rows with the most recent access first. Fields marked @Transient hold display details that are
 * not stored.
 */
package com.android.video.local;

import android.content.Context;
import android.support.annotation.Keep;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

@Table(name = "history_video")
@Keep
public class VideoHistoryVO implements Serializable{

    @Transient
    private static final long serialVersionUID = 1L;

    /**
     * Primary key mapped to the id column; equals and hashCode include it together with the other
     * stored fields.
     */
    @Id(column = "id")
    private int id;

    private String href;        //地址
    private String name;        //名称
    private String imgSrc;      //图片路径
    private String updateDuration;  //上次播放时间（格式化文本）
    private String introInfo;       //简介
    private long last_access_time;        //上次播放的时间
    private int videoType;  //视频类型

    /**
     * A transient display flag that defaults to true, so a record reads as existing until a caller
     * sets it otherwise.
     */
    @Transient
    private boolean fileExists = true; // 默认true

    @Transient
    private boolean videoFile = true; // 默认true

    @Transient
    private long fileSize = 0;

    @Transient
    private long duration = 0;        // 媒体总时长

    @Transient
    private long progress = 0;        // 播放进度

    @Transient
    private String resolution;        // 视频分辨率

    @Transient
    private String codec;             // 编码格式

    // 静态单线程池，串行执行数据库操作
    private static final ExecutorService sDbExecutor = Executors.newSingleThreadExecutor();

    public VideoHistoryVO() {

    }

    /**
     * Delegates with a null image path.
     */
    public VideoHistoryVO(String href, String name) {
        this(href, name, null);
    }

    public VideoHistoryVO(String href, String name, String imgSrc) {
        this.href = href;
        this.name = name;
        this.imgSrc = imgSrc;
        // Locale.CANADA fixes only how the text is rendered; the time is still formatted in the
        // device's default time zone.
        last_access_time = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CANADA);
        Date date = new Date(last_access_time);
        updateDuration = sdf.format(date);
        setVideoType(0);
    }

    /**
     * Copies href, name and image from a POMediaVO (path, title, thumb_path) or from another
     * history record. Any other input, null included, gets only a name of 播放记录_ followed by the
     * current millis and keeps a null href. No branch copies introInfo, so it stays null.
     */
    public VideoHistoryVO(Object object) {
        if (object instanceof POMediaVO) {
            final POMediaVO po = (POMediaVO) object;
            this.href = po.path;
            this.name = po.title;
            this.imgSrc = po.thumb_path;
            setVideoType(0);
        } else if (object instanceof VideoHistoryVO) {
            final VideoHistoryVO vo = (VideoHistoryVO) object;
            this.href = vo.getHref();
            this.name = vo.getName();
            this.imgSrc = vo.getImgSrc();
            setVideoType(vo.getVideoType());
        } else {
            this.name = "播放记录_" + System.currentTimeMillis();
            setVideoType(0);
        }
        // Every branch stamps the current time, so a record copied from another one gets now
        // rather than the source's access time.
        last_access_time = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CANADA);
        Date date = new Date(last_access_time);
        updateDuration = sdf.format(date);
    }

    /**
     * A null href returns without touching the database.
     */
    public static void deleteByHref(Context context, String href) {
        if (href == null) {
            return;
        }
        FinalDb finalDb = FinalDb.create(context);

        // 单引号字符串字面量中只需将单引号成对转义
        String escapedHref = href.replace("'", "''");

        // For the href O'B.mp4 the escaped text is O''B.mp4, which gives the clause
        // href='O''B.mp4'.
        String strWhere = " href=" + "'" + escapedHref + "'";

        // Deletes every row whose href matches, so duplicate rows all go.
        finalDb.deleteByWhere(VideoHistoryVO.class, strWhere);
    }

    public static void deleteHistory(VideoHistoryVO vo, Context applicationContext) {
        FinalDb finalDb = FinalDb.create(applicationContext);
        finalDb.delete(vo);
    }

    public static void deleteAllHistory(Context applicationContext) {
        FinalDb finalDb = FinalDb.create(applicationContext);
        // Removes every row of the history_video table.
        finalDb.deleteAll(VideoHistoryVO.class);
    }

    /**
     * Inserts or updates by href and returns the object that matches the stored row: either the
     * refreshed existing record with its id or the newly saved one.
     */
    public static VideoHistoryVO addHistory(Object object, Context context) {
        final VideoHistoryVO vo = new VideoHistoryVO(object);
        FinalDb finalDb = FinalDb.create(context);

        // 单引号字符串字面量中只需将单引号成对转义
        String escapedHref = vo.getHref() != null ? vo.getHref()
                .replace("'", "''") : "";

        // A null href is searched as the empty string ''.
        List<VideoHistoryVO> list = finalDb.findAllByWhere(
                VideoHistoryVO.class, " href='" + escapedHref + "'"
        );

        if (list != null && !list.isEmpty()) {
            // Only the first match is refreshed. It keeps its id, while name, image, formatted
            // time, introInfo (null from the constructor), access time and type come from the new
            // record.
            VideoHistoryVO oldVO = list.get(0);
            oldVO.setName(vo.getName());
            oldVO.setImgSrc(vo.getImgSrc());
            oldVO.setUpdateDuration(vo.getUpdateDuration());
            oldVO.setIntroInfo(vo.getIntroInfo());
            oldVO.setLast_access_time(vo.getLast_access_time());
            oldVO.setVideoType(vo.getVideoType());
            finalDb.update(oldVO); // 执行更新
            return oldVO;
        } else {
            finalDb.save(vo); // 执行保存（新记录）
            return vo;
        }
    }

    // 异步保存方法
    public static void addHistoryAsync(Object object, Context context) {
        // The single-thread executor runs queued saves one at a time in submission order, so two
        // quick saves of one href through this method do not both find nothing and insert twice.
        sDbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The caller has already returned by the time this runs, and gets no result or
                // error back.
                addHistory(object, context); // 在子线程执行数据库操作
            }
        });
    }

    public static List<VideoHistoryVO> getAllDatas(Context context) {
        FinalDb finalDb = FinalDb.create(context);
        // Passed as the ORDER BY text, so rows come most recent access first.
        String sql = " last_access_time desc";
        return finalDb.findAll(VideoHistoryVO.class, sql);
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getUpdateDuration() {
        return updateDuration;
    }

    public void setUpdateDuration(String updateDuration) {
        this.updateDuration = updateDuration;
    }

    public String getIntroInfo() {
        return introInfo;
    }

    public void setIntroInfo(String introInfo) {
        this.introInfo = introInfo;
    }

    public long getLast_access_time() {
        return last_access_time;
    }

    public void setLast_access_time(long last_access_time) {
        this.last_access_time = last_access_time;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public boolean isFileExists() {
        return fileExists;
    }

    public void setFileExists(boolean fileExists) {
        this.fileExists = fileExists;
    }

    public boolean isVideoFile() {
        return videoFile;
    }

    public void setVideoFile(boolean videoFile) {
        this.videoFile = videoFile;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getHostHref() {
        return href; // 复用已有href字段
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        VideoHistoryVO that = (VideoHistoryVO) obj;
        return id == that.id &&
                last_access_time == that.last_access_time &&
                videoType == that.videoType &&
                Objects.equals(href, that.href) &&
                Objects.equals(name, that.name) &&
                Objects.equals(imgSrc, that.imgSrc) &&
                Objects.equals(updateDuration, that.updateDuration) &&
                Objects.equals(introInfo, that.introInfo);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, href, name, imgSrc, updateDuration, introInfo, last_access_time, videoType);
    }

    @Override
    public String toString() {
        return "VideoHistoryVO [id=" + id + ", href=" + href + ", name=" + name + ", imgSrc="
                + imgSrc + ", updateDuration=" + updateDuration + ", introInfo="
                + introInfo + ", last_access_time=" + last_access_time + ", videoType="
                + videoType + "]";
    }
}
