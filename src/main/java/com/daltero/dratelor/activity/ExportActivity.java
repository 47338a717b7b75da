/*
 * Runs one video edit, chosen by the title resource id in an ExportParameterBean, on a background
 * thread, then checks the result and opens SucExportActivity with it. start4 puts the bean in the
 * Intent, and onCreate reads it back and creates a VideoEditor whose progress callbacks drive the
 * percentage text and a timeout watchdog. startExport launches a thread that runs runExport, then
 * dispatchEdit, then verifyOutput, which posts onEditFinished to the UI thread. outputPath and
 * audioOutputPath are written by the worker and read on the UI thread, while tempFiles gathers
 * intermediate merge files for deletion when the job ends or the activity is destroyed. Exceptions
 * and empty results go through showError, which offers retries until MAX_RETRY is reached.
 */
package com.daltero.dratelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.LogUtils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.gastudio.gabottleloading.library.GABottleLoadingView;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dratelor.MediaUtils;
import app.dratelor.VideoFunctions;
import app.dratelor.VipManager;
import app.dratelor.ActivityLogManager;

/**
 * Registers itself as the VideoEditor progress listener, so edits run directly through the editor
 * report via onProgress; text, sticker and filter edits report through their own lambdas instead.
 */
public class ExportActivity extends BaseAppCompatActivity implements onVideoEditorProgressListener {

    /**
     * Bound by ButterKnife in onCreate; tvProgress and btnRetry are null-checked wherever used,
     * gaBottleLoadingView is not in startExport and the watchdog.
     */
    @BindView(R.id.ga_bottle_loading_view) GABottleLoadingView gaBottleLoadingView;
    @BindView(R.id.tv_progress) TextView tvProgress;
    @BindView(R.id.btn_retry_export) Button btnRetry;
    /**
     * Created in onCreate; used by most edit cases and cancelled from the back-press dialog and
     * the watchdog.
     */
    private VideoEditor editor = null;
    private ExportParameterBean params;
    /**
     * Written on the worker thread and read on the UI thread; verifyOutput sets it to null when
     * the file is missing or zero bytes, and null here means no video result.
     */
    private String outputPath = null;
    /**
     * Set only by the extract_bgm case.
     */
    private String audioOutputPath = null;

    /**
     * Zero means no progress has arrived since the last startExport, and the watchdog then does
     * nothing.
     */
    private long lastProgressTime = 0;
    /**
     * Bound to the main looper so timeoutChecker runs on the UI thread, where it touches views and
     * shows a dialog.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires once per post; every progress report removes and re-posts it, so it only acts after a
     * full period with no progress.
     */
    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            // Recomputed when it fires, from the same params that scheduleTimeout used.
            int timeoutMs = computeTimeoutMs();
            if (lastProgressTime > 0 &&
                System.currentTimeMillis() - lastProgressTime > timeoutMs) {
                LogUtils.e("导出超时，进度" + (timeoutMs/1000) + "秒未更新");
                if (editor != null) {
                    editor.cancel();
                }
                gaBottleLoadingView.cancel();
                showTimeoutError();
            }
        }
    };

    /**
     * The key used here must match the one onCreate reads; context only builds the Intent, and
     * BaseUtils performs the launch.
     */
    public static void start4(Activity context, ExportParameterBean parameter) {
        Intent starter = new Intent(context, ExportActivity.class);
        starter.putExtra("exportParameterBean", parameter);
        BaseUtils.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        // Must come before any use of the bound views, including startExport below.
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Later code dereferences params without a null check, so the activity expects to be
        // started with this extra set, as start4 does.
        params = (ExportParameterBean) getIntent().getSerializableExtra("exportParameterBean");
        editor = new VideoEditor();
        // Registered before startExport so the first progress report from the editor is not
        // missed.
        editor.setOnProgressListener(this);

        if (btnRetry != null) {
            btnRetry.setOnClickListener(v -> retryExport());
        }

        // First attempt; later attempts come only from retryExport.
        startExport();
    }

    /**
     * Read by showError to decide whether to offer another attempt, and by startExport to decide
     * whether to clear tempFiles.
     */
    private int retryCount = 0;
    /**
     * With 2, the first failure dialog offers 2 retries, the second offers 1, and after retryCount
     * reaches 2 only Close remains, for at most three attempts.
     */
    private static final int MAX_RETRY = 2;
    /**
     * Filled from the worker thread and emptied on the UI thread, so both sides lock on this list.
     */
    private final List<String> tempFiles = new ArrayList<>();

    /**
     * Resets the UI and sets lastProgressTime to 0, which keeps the watchdog inactive until the
     * new attempt reports progress.
     */
    private void startExport() {
        gaBottleLoadingView.performAnimation();
        if (tvProgress != null) tvProgress.setText("0%");
        if (btnRetry != null) btnRetry.setVisibility(View.GONE);
        lastProgressTime = 0;
        // On a retry, paths recorded by earlier attempts are kept so they can still be deleted
        // later.
        if (retryCount == 0) tempFiles.clear();
        // A plain thread not tied to the lifecycle; every result returns through runOnUiThread,
        // and the UI side checks isFinishing and isDestroyed first.
        new Thread(() -> exportInBackground()).start();
    }

    /**
     * If runExport throws, verifyOutput and onEditFinished are skipped, so temp files from that
     * attempt are removed only by a later onEditFinished or by onDestroy.
     */
    private void exportInBackground() {
        try {
            runExport();
        } catch (Exception e) {
            LogUtils.e("导出异常: " + e.getMessage());
            runOnUiThread(() -> onExportError(e));
        }
    }

    private void onExportError(Exception e) {
        // Removed before the finishing check so the watchdog cannot fire after the error, even
        // when no dialog is shown.
        handler.removeCallbacks(timeoutChecker);
        if (isFinishing() || isDestroyed()) return;
        showError("导出异常: " + e.getMessage());
    }

    private void retryExport() {
        // Incremented before startExport so the next showError already sees the new count.
        retryCount++;
        LogUtils.i("重试第 " + retryCount + " 次导出");
        startExport();
    }

    /**
     * Titles in mediaOperationTitles get forceSoftwareCodecIfNeeded before the edit: on the single
     * MediaInfo when present, otherwise on a MediaInfo built from each path in getVideos, as in a
     * merge.
     */
    private void runExport() {
        boolean useSoftware = mediaOperationTitles.contains(params.getTitle());

        if (useSoftware) {
            if (params.getMediaInfo() != null) {
                VideoFunctions.forceSoftwareCodecIfNeeded(params.getMediaInfo());
            } else if (params.getVideos() != null) {
                for (String path : params.getVideos()) {
                    MediaInfo info = new MediaInfo(path);
                    VideoFunctions.forceSoftwareCodecIfNeeded(info);
                }
            }
        }
        // The finally makes restoreCodecSettings run even when dispatchEdit throws, so the forced
        // setting does not carry over into later work.
        try {
            dispatchEdit();
        } finally {
            if (useSoftware) {
                VideoFunctions.restoreCodecSettings();
            }
        }
    }

    /**
     * Each case writes outputPath, or audioOutputPath for extract_bgm. A title with no case leaves
     * both fields as they were, and verifyOutput then judges whatever they hold.
     */
    private void dispatchEdit() {
        switch (params.getTitle()) {
            case R.string.add_text:
                // Runs through VideoFunctions with a callback, so progress arrives through
                // onTextProgress rather than onProgress.
                outputPath = VideoFunctions.addTextToVideo(this, params.getMediaInfo().filePath,
                    params.getTextContent(), params.getTextColor(), params.getTextSize(),
                    params.getTextPosition(), params.isTextStroke(), params.getTextStrokeColor(),
                    params.isTextBold(), params.isTextItalic(),
                    params.isTextBackground(), params.getTextBgColor(),
                    params.getTextStartS(), params.getTextDurationS(),
                    params.getTextX(), params.getTextY(),
                    (time, percent) -> onTextProgress(time, percent));
                break;
            case R.string.gif_sticker:
                outputPath = VideoFunctions.addGifSticker(this, params.getMediaInfo().filePath,
                    params.getGifStickerPath(),
                    params.getStickerX(), params.getStickerY(),
                    params.getStickerScale(), params.getStickerRotation(),
                    params.getStickerOpacity(),
                    params.isStickerFlipH(), params.isStickerFlipV(),
                    params.getStickerType(),
                    params.getStickerStartS(), params.getStickerDurationS(),
                    params.getStickerStartS(), params.getStickerDurationS(),
                    (time, percent) -> onStickerProgress(time, percent));
                // Extra stickers are applied one after another, each pass reading the previous
                // output. If a pass returns null, that pass is skipped and the next one reads the
                // last good output.
                String extraJson = params.getExtraStickersJson();
                // A null or empty string skips the extra passes, leaving outputPath from the first
                // pass.
                if (extraJson != null && !extraJson.isEmpty()) {
                    try {
                        JSONArray arr = new JSONArray(extraJson);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            boolean isGif = obj.optBoolean("isGif");
                            String sType = isGif ? "gif" : "image";
                            // Falls back to the source file when no earlier pass has produced
                            // output.
                            String inPath = outputPath != null ? outputPath : params.getMediaInfo().filePath;
                            // Keys missing from the JSON take these defaults: position -1, scale
                            // 0.3, rotation 0, opacity 1.0, start 0 and duration -1.
                            String passOut = VideoFunctions.addGifSticker(this, inPath,
                                obj.getString("path"),
                                obj.optInt("posX", -1), obj.optInt("posY", -1),
                                (float) obj.optDouble("scale", 0.3),
                                (float) obj.optDouble("rotation", 0),
                                (float) obj.optDouble("opacity", 1.0),
                                obj.optBoolean("flipH"), obj.optBoolean("flipV"),
                                sType, (float) obj.optDouble("startS", 0),
                                (float) obj.optDouble("durationS", -1),
                                (float) obj.optDouble("startS", 0),
                                (float) obj.optDouble("durationS", -1),
                                (t2, p2) -> ignoreProgress(t2, p2));
                            // The progress of extra passes is discarded, so they do not refresh
                            // the watchdog.
                            if (passOut != null) outputPath = passOut;
                        }
                    } catch (Exception ext) {
                        // A bad JSON entry or a failed pass stops the remaining passes, but
                        // outputPath keeps the result of the passes that finished.
                        Log.w("ExportActivity", "addExtraStickers failed: " + ext.getMessage());
                    }
                }
                break;
            case R.string.h_flip:
                // Flips, reverse, rotate and speed call the editor directly, so their progress
                // comes through onProgress.
                outputPath = editor.executeVideoRotateHorizontally(params.getMediaInfo().filePath);
                break;
            case R.string.v_flip:
                outputPath = editor.executeVideoRotateVertically(params.getMediaInfo().filePath);
                break;
            case R.string.add_bgm:
                outputPath = VideoFunctions.replaceAudio(
                        editor, params.getMediaInfo().filePath, params.getAudioSrc());
                break;
            case R.string.cut_duration:
                outputPath = VideoFunctions.cutVideo(editor, params.getMediaInfo().filePath,
                        params.getTimeBegin(), params.getTimeEnd());
                break;
            case R.string.merge:
                mergeVideos();
                break;
            case R.string.compress:
                outputPath = VideoFunctions.compressVideo(
                        editor, params.getMediaInfo().filePath, params.getCompressRate());
                break;
            case R.string.video_to_gif:
                outputPath = VideoFunctions.convertToGif(editor, params.getMediaInfo().filePath,
                    params.getGifWidth(), params.getGifFps(),
                    params.getGifStartS(), params.getGifDurationS(),
                    params.getSpeed() > 0 ? params.getSpeed() : 1.0f);
                break;
            case R.string.reverse:
                outputPath = editor.executeVideoReverse(params.getMediaInfo().filePath);
                break;
            case R.string.cut_watermark:
                outputPath = VideoFunctions.cropVideo(
                        editor, params.getMediaInfo().filePath, params.getCutWidth(), params.getCutHeight(),
                        params.getCutX(), params.getCutY());
                break;
            case R.string.extract_bgm:
                // Only audioOutputPath is set, so onEditFinished counts this case as a success
                // when the audio file exists.
                audioOutputPath = VideoFunctions.extractAudioTrack(
                        editor, params.getMediaInfo().filePath);
                break;
            case R.string.blur_watermark:
                outputPath = VideoFunctions.deleteLogo(
                        editor, params.getMediaInfo().filePath, params.getCutX(), params.getCutY(),
                        params.getCutWidth(), params.getCutHeight());
                break;
            case R.string.add_watermark:
                outputPath = VideoFunctions.overlayLogo(
                        editor, params.getMediaInfo().filePath, params.getLogoImgPath(),
                        params.getCutX(), params.getCutY(),
                        params.getCutWidth(), params.getCutHeight());
                break;
            case R.string.rotate:
                // 1 rotates clockwise and 2 counter-clockwise; any other value leaves outputPath
                // unset by this case.
                if (params.getRotate() == 1) {
                    outputPath = editor.executeVideoRotate90Clockwise(params.getMediaInfo().filePath);
                } else if(params.getRotate() == 2) {
                    outputPath = editor.executeVideoRotate90CounterClockwise(params.getMediaInfo().filePath);
                }
                break;
            case R.string.scale:
                outputPath = VideoFunctions.scaleVideo(
                        editor, params.getMediaInfo().filePath, params.getScaleWidth(), params.getScaleHeight());
                break;
            case R.string.speed:
                outputPath = editor.executeAdjustVideoSpeed(params.getMediaInfo().filePath, params.getSpeed());
                break;
            case R.string.video_filter:
                outputPath = VideoFunctions.applyVideoFilter(this, params.getMediaInfo().filePath,
                    params.getFilterIndex(),
                    params.getFilterStartS(), params.getFilterDurationS(),
                    params.getFilterIntensity(),
                    (time, percent) -> onFilterProgress(time, percent));
                break;
            default:
                break;
        }
        // Reached only when the chosen case returns normally; an exception skips it and goes to
        // onExportError.
        verifyOutput();
    }

    /**
     * Called from the worker thread, so the UI work is posted to the main thread.
     */
    private void onTextProgress(long timeUs, int percent) {
        runOnUiThread(() -> showTextProgress(percent));
    }

    /**
     * Same as showFilterProgress and showStickerProgress: records the time of progress, re-arms
     * the watchdog and updates the percentage.
     */
    private void showTextProgress(int percent) {
        if (isFinishing() || isDestroyed()) return;
        lastProgressTime = System.currentTimeMillis();
        scheduleTimeout();
        if (tvProgress != null) tvProgress.setText(percent + "%");
    }

    /**
     * No-op callback for the extra sticker passes.
     */
    private static void ignoreProgress(long t, int p) {}

    private void onFilterProgress(long timeUs, int percent) {
        // Same posting pattern as onTextProgress, for the filter edit.
        runOnUiThread(() -> showFilterProgress(percent));
    }

    private void showFilterProgress(int percent) {
        if (isFinishing() || isDestroyed()) return;
        lastProgressTime = System.currentTimeMillis();
        scheduleTimeout();
        if (tvProgress != null) tvProgress.setText(percent + "%");
    }

    private void onStickerProgress(long timeUs, int percent) {
        // Same posting pattern as onTextProgress, for the first sticker pass.
        runOnUiThread(() -> showStickerProgress(percent));
    }

    private void showStickerProgress(int percent) {
        if (isFinishing() || isDestroyed()) return;
        lastProgressTime = System.currentTimeMillis();
        scheduleTimeout();
        if (tvProgress != null) tvProgress.setText(percent + "%");
    }

    /**
     * Tries merge strategies in order and returns on the first non-null path: transition merge,
     * trimmed segments, standard concat, concat after compatibility fixes, and finally
     * executeConcatDiffentMp4, whose result stands even if null.
     */
    private void mergeVideos() {
        String[] videos = params.getVideos();
        // No inputs give a null outputPath, which onEditFinished reports as a merge failure.
        if (videos == null || videos.length == 0) {
            outputPath = null;
            return;
        }

        ExportParameterBean.ConcatSegment[] segments = params.getSegments();
        String transition = params.getTransitionType();
        int transitionMs = params.getTransitionDurationMs();

        LogUtils.i("拼接导出: " + videos.length + " 个视频"
                + ", 转场=" + transition + ", 时长=" + transitionMs + "ms");

        // ========== 统一探测媒体信息 ==========
        VideoFunctions.ConcatPlan plan = VideoFunctions.buildConcatPlan(videos);

        // ========== 步骤0: 转场拼接 ==========
        if (transition != null && !"concat".equals(transition) && videos.length >= 2) {
            // Reached only when a transition other than "concat" is set and there are at least two
            // videos.
            LogUtils.i("步骤0: 带转场拼接 (xfade)");
            ExportParameterBean.ConcatSegment[] xfadeSegments = segments;
            // Without segments, each video becomes an untrimmed ConcatSegment built from its path.
            if (xfadeSegments == null) {
                xfadeSegments = new ExportParameterBean.ConcatSegment[videos.length];
                for (int i = 0; i < videos.length; i++) {
                    xfadeSegments[i] = new ExportParameterBean.ConcatSegment(videos[i]);
                }
            }
            outputPath = VideoFunctions.mergeWithTransition(editor, xfadeSegments, plan, transition, transitionMs);
            if (outputPath != null) {
                LogUtils.i("带转场拼接成功: " + outputPath);
                return;
            }
            // Falls through to the later steps with outputPath null.
            LogUtils.w("带转场拼接失败, 降级为普通拼接");
        }

        // ========== 步骤1: 带裁剪拼接 (mergeSegments) ==========
        boolean hasTrim = false;
        // A segment counts as trimmed when trimStartMs is 0 or more and trimEndMs is greater; for
        // example 0 and 5000 counts, while 2000 and 2000 does not.
        if (segments != null) {
            for (ExportParameterBean.ConcatSegment s : segments) {
                if (s.trimStartMs >= 0 && s.trimEndMs > s.trimStartMs) {
                    hasTrim = true;
                    break;
                }
            }
        }
        // 修正后的文件在步骤1与步骤3之间复用
        String[] fixed = null;
        if (hasTrim) {
            LogUtils.i("步骤1: 带裁剪拼接");
            // The fixed files are made before mergeSegments and kept in fixed so step 3 can reuse
            // them; plan.fixedPaths is recorded for deletion.
            if (plan.needsFix()) {
                fixed = VideoFunctions.fixCompatibility(editor, videos, plan);
                addTempFiles(plan.fixedPaths);
            }
            outputPath = VideoFunctions.mergeSegments(editor, segments, plan);
            if (outputPath != null) {
                LogUtils.i("带裁剪拼接成功: " + outputPath);
                return;
            }
            LogUtils.w("带裁剪拼接失败, 尝试降级");
        }

        // ========== 步骤2: 标准 executeConcatMP4 ==========
        LogUtils.i("步骤2: 标准拼接 executeConcatMP4");
        // Uses the original paths, not the fixed ones.
        outputPath = VideoFunctions.mergeVideos(editor, videos);
        if (outputPath != null) {
            LogUtils.i("标准拼接成功: " + outputPath);
            return;
        }

        // ========== 步骤3: 兼容性修正后拼接 ==========
        LogUtils.i("步骤3: 兼容性修正拼接 (mergeVideosAfterFix)");
        // Runs only when the plan reports a needed fix; fixCompatibility is called here only if
        // step 1 did not already call it.
        if (plan.needsFix()) {
            if (fixed == null) {
                fixed = VideoFunctions.fixCompatibility(editor, videos, plan);
                addTempFiles(plan.fixedPaths);
            }
            outputPath = VideoFunctions.mergeVideosAfterFix(editor, fixed);
            if (outputPath != null) {
                LogUtils.i("兼容性修正拼接成功: " + outputPath);
                return;
            }
        }

        // ========== 步骤4: 降级 executeConcatDiffentMp4 ==========
        LogUtils.i("步骤4: 最终降级 executeConcatDiffentMp4");
        // The editor call takes an ArrayList, so the array is copied into one.
        ArrayList<String> list = new ArrayList<>();
        for (String v : videos) list.add(v);
        // Whatever this returns, null included, is left for verifyOutput to judge.
        outputPath = editor.executeConcatDiffentMp4(list, true);
        LogUtils.i("拼接结果: " + (outputPath != null ? outputPath : "失败"));
    }

    /**
     * Skips null entries and paths already recorded, so repeated fixes across retries do not add
     * duplicates.
     */
    private void addTempFiles(String[] files) {
        if (files == null) return;
        synchronized (tempFiles) {
            for (String f : files) {
                if (f != null && !tempFiles.contains(f)) tempFiles.add(f);
            }
        }
    }

    /**
     * Clears the list after deleting, so the later call from onDestroy does nothing when
     * onEditFinished already ran.
     */
    private void deleteTempFiles() {
        synchronized (tempFiles) {
            for (String f : tempFiles) LanSongFileUtil.deleteFile(f);
            tempFiles.clear();
        }
    }

    /**
     * Runs on the worker thread; it turns missing or zero-length outputs into null so
     * onEditFinished treats them as failures.
     */
    private void verifyOutput() {
        LogUtils.i(outputPath);
        LogUtils.i(getString(params.getTitle()) + "\n" + params);
        if (outputPath != null) {
            File f = new File(outputPath);
            if (!f.exists() || f.length() == 0) {
                LogUtils.e("导出文件为空: " + outputPath + " exists=" + f.exists() + " size=" + f.length());
                outputPath = null;
            }
        }
        if (audioOutputPath != null) {
            File af = new File(audioOutputPath);
            if (!af.exists() || af.length() == 0) {
                LogUtils.e("导出音频文件为空: " + audioOutputPath + " exists=" + af.exists() + " size=" + af.length());
                audioOutputPath = null;
            }
        }
        boolean frameLoss = false;
        float lossRate = 0;
        // The frame-loss check covers only cut_duration, where begin and end are in milliseconds
        // and vDuration is compared as seconds.
        if (outputPath != null && params.getTitle() == R.string.cut_duration && params.getMediaInfo() != null) {
            try {
                MediaInfo outInfo = new MediaInfo(outputPath);
                if (outInfo.prepare()) {
                    float expectedDur = (params.getTimeEnd() - params.getTimeBegin()) / 1000f;
                    float actualDur = outInfo.vDuration;
                    // Example: begin 0 and end 10000 expect 10 s; an actual 9.0 s is below 9.5 s,
                    // giving a lossRate of (1 - 0.9) × 100 = 10%.
                    if (actualDur < expectedDur * 0.95f) {
                        frameLoss = true;
                        lossRate = (1 - actualDur / expectedDur) * 100;
                        LogUtils.w("导出丢帧: 预期=" + expectedDur + "s, 实际=" + actualDur + "s, 丢帧率=" + String.format("%.1f%%", lossRate));
                    }
                    // Release is reached only when prepare succeeded and no exception was thrown
                    // before it.
                    outInfo.release();
                }
            } catch (Exception e) {
                LogUtils.e("丢帧检测异常: " + e.getMessage());
            }
        }
        // Copied into finals so the lambda can capture them.
        final boolean fFrameLoss = frameLoss;
        final float fLossRate = lossRate;
        runOnUiThread(() -> onEditFinished(fFrameLoss, fLossRate));
    }

    private void onEditFinished(boolean frameLoss, float lossRate) {
        // The watchdog is removed and temp files are deleted before the finishing check, so both
        // happen even when the activity is closing.
        handler.removeCallbacks(timeoutChecker);
        deleteTempFiles();
        if (isFinishing() || isDestroyed()) return;
        if (outputPath == null && audioOutputPath == null) {
            String errMsg = "导出视频失败，该视频编码暂不兼容，您可以向我们反馈";
            // The default message is replaced when the source file is gone, or when free space on
            // the data partition is under 50 × 1024 × 1024 = 52,428,800 bytes; any exception while
            // probing keeps the default.
            try {
                String srcPath = null;
                if (params.getMediaInfo() != null) srcPath = params.getMediaInfo().filePath;
                if (srcPath != null && !new File(srcPath).exists()) {
                    errMsg = "源视频文件不存在或已被移动，请重新选择视频";
                } else if (Environment.getDataDirectory().getFreeSpace() < 50 * 1024 * 1024L) {
                    errMsg = "存储空间不足，请清理手机空间后重试";
                }
            } catch (Exception ignored) {}
            // For merges this message replaces any message chosen above.
            if (params.getTitle() == R.string.merge) {
                errMsg = "视频拼接失败，可能是视频编码或分辨率差异过大。已自动尝试降级方案但仍未成功。您可以尝试先手动统一视频参数后再拼接。";
            }
            showError(errMsg);
        } else if (frameLoss) {
            // The warning has only a confirm button, which still leads to showResult, so a
            // shortened cut is kept as a success.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("导出完成")
                    .setContentText("视频时长略有缩短（丢帧率约" + String.format("%.1f%%", lossRate) + "），可能是编码器处理大分辨率视频时末尾帧未完全输出。\n\n建议：降低画质或分辨率重试可获得更精确的时长。")
                    .setConfirmText("查看结果")
                    .setConfirmClickListener(sDialog -> {
                        sDialog.dismiss();
                        showResult();
                    })
                    .show();
        } else {
            showResult();
        }
    }

    private void showResult() {
        if (isFinishing() || isDestroyed()) return;
        // Both paths are passed even though one of them may be null.
        MediaUtils.addToGallery(getApplication(), outputPath);
        MediaUtils.addToGallery(getApplication(), audioOutputPath);

        // The VIP dialog is shown without stopping the flow; the result screen opens right after.
        if (params.isVIPFunction()
                && !VipManager.isVip(getApplication())
                && VipManager.getConfig(getActivity()).isPaySwitch()) {
            VipManager.showVipDialog();
        }
        // A GIF result always has a non-null outputPath, so its log name comes from that file;
        // both branches start the same screen and finish.
        boolean isPureGif = (params.getTitle() == R.string.video_to_gif
            && outputPath != null && outputPath.toLowerCase().endsWith(".gif"));
        VipManager.countExport(this);

        if (isPureGif) {
            SucExportActivity.start(this, getString(params.getTitle()),
                outputPath, audioOutputPath);
            ActivityLogManager.log(this, "export", outputPath != null ? new File(outputPath).getName() : "export");
            finish();
        } else {
            SucExportActivity.start(this, getString(params.getTitle()),
                outputPath, audioOutputPath);
            // Logs the video name first, then the audio name, and falls back to "export" when both
            // are null.
            String fileName = outputPath != null ? new File(outputPath).getName() :
                              audioOutputPath != null ? new File(audioOutputPath).getName() : "export";
            ActivityLogManager.log(this, "export", fileName);
            finish();
        }
    }

    private void showError(String message) {
        if (isFinishing() || isDestroyed()) return;
        // The retry label shows the attempts left: with retryCount 0 it reads 2, with 1 it reads
        // 1.
        if (retryCount < MAX_RETRY) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("导出失败")
                    .setContentText(message)
                    .setConfirmText("重试 (" + (MAX_RETRY - retryCount) + "次)")
                    .setConfirmClickListener(sDialog -> {
                        sDialog.dismiss();
                        retryExport();
                    })
                    .setCancelText("关闭")
                    .setCancelClickListener(sDialog -> {
                        sDialog.dismiss();
                        finish();
                    }).show();
        } else {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("导出失败")
                    .setContentText(message + "\n\n已重试" + MAX_RETRY + "次仍未成功，建议检查视频文件。")
                    .setCancelText("关闭")
                    .setCancelClickListener(sDialog -> {
                        sDialog.dismiss();
                        finish();
                    }).show();
        }
    }

    private void showTimeoutError() {
        // A timeout never offers a retry, unlike showError.
        if (isFinishing() || isDestroyed()) { finish(); return; }
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("导出超时")
                .setContentText("视频导出超时，可能是视频编码不兼容或文件过大。")
                .setCancelText("关闭")
                .setCancelClickListener(sDialog -> {
                    sDialog.dismiss();
                    finish();
                }).show();
    }

    @Override
    public void onProgress(VideoEditor videoEditor, int percent) {
        LogUtils.i("正在处理中..." + percent + "%");
        lastProgressTime = System.currentTimeMillis();

        // Below 100 the watchdog is re-armed; at 100 it is removed and the loader is hidden.
        if (percent < 100) {
            scheduleTimeout();
        } else {
            handler.removeCallbacks(timeoutChecker);
            if (gaBottleLoadingView != null) runOnUiThread(() -> hideLoading());
            LogUtils.i(outputPath);
        }

        if (tvProgress != null)
            runOnUiThread(() -> setProgressText(percent));
    }

    private void hideLoading() {
        if (isFinishing() || isDestroyed()) return;
        if (gaBottleLoadingView != null) gaBottleLoadingView.cancel();
    }

    private void setProgressText(int percent) {
        if (isFinishing() || isDestroyed()) return;
        if (tvProgress != null) tvProgress.setText(percent + "%");
    }

    /**
     * Removing before posting keeps at most one pending check, timed from the latest progress.
     */
    private void scheduleTimeout() {
        int timeoutMs = computeTimeoutMs();
        handler.removeCallbacks(timeoutChecker);
        handler.postDelayed(timeoutChecker, timeoutMs);
    }

    /**
     * Merge: 60 s per video, limited to between 2 and 10 minutes; 5 videos give 300000, and a null
     * list counts as 2, giving 120000. Other edits: 3 s per second of video plus 30 s, limited to
     * between 60 and 600 s; 100 s gives 330000 and 10 s gives 60000.
     */
    private int computeTimeoutMs() {
        // 拼接：每个视频 1 分钟，最少 2 分钟，最大 10 分钟
        if (params != null && params.getTitle() == R.string.merge) {
            int videoCount = (params.getVideos() != null) ? params.getVideos().length : 2;
            return Math.max(2 * 60 * 1000, Math.min(10 * 60 * 1000, videoCount * 60 * 1000));
        }
        // 普通导出：按时长动态计算
        if (params != null && params.getMediaInfo() != null) {
            float dur = params.getMediaInfo().vDuration;
            int ms = (int) (dur * 3000) + 30000;
            return Math.max(60000, Math.min(600000, ms));
        }
        return 60000;
    }

    @Override
    public void onBackPressed() {
        // When the activity is already closing, it finishes without asking.
        if (isFinishing() || isDestroyed()) { finish(); return; }
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("中断导出")
                .setContentText("当前正在导出视频，确定中断吗？")
                .setConfirmText("中断")
                .setConfirmClickListener(sDialog -> {
                    // Cancels the editor and closes; the cancel button only dismisses the dialog.
                    editor.cancel();
                    finish();
                })
                .setCancelText("取消").show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed so the watchdog cannot fire on a destroyed activity; temp files and the media
        // info cache are released here for every exit path.
        handler.removeCallbacks(timeoutChecker);
        deleteTempFiles();
        VideoFunctions.releaseMediaInfoCache();
    }

    /**
     * 导出前后需调用 forceSoftwareCodecIfNeeded / restoreCodecSettings 的操作。
     */
    private static final Set<Integer> mediaOperationTitles = new HashSet<>(
        Arrays.asList(
            R.string.cut_duration,
            R.string.compress,
            R.string.v_flip,
            R.string.h_flip,
            R.string.reverse,
            R.string.rotate,
            R.string.speed,
            R.string.scale,
            R.string.cut_watermark,
            R.string.merge
        )
    );

}
