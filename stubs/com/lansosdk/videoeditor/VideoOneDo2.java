// Stand-in for the LanSong SDK's VideoOneDo2 (one job on one video: cut, filter, picture and GIF
// layers): start() runs it as one ffmpeg command on a worker thread.
package com.lansosdk.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.box.BitmapLayer;
import com.lansosdk.box.LSOLayerPosition;
import com.lansosdk.box.Layer;
import com.lansosdk.box.OnLanSongSDKCompletedListener;
import com.lansosdk.box.OnLanSongSDKErrorListener;
import com.lansosdk.box.OnLanSongSDKProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VideoOneDo2 {
    private final Context context;
    private final String inputPath;
    private final MediaInfo info;
    private final VideoEditor editor = new VideoEditor();
    private final List<Layer> layers = new ArrayList<>();
    private final List<File> tempFiles = new ArrayList<>();
    private long cutStartUs;
    private long cutEndUs = -1;
    private LanSongFilter filter;
    private OnLanSongSDKProgressListener progressListener;
    private OnLanSongSDKCompletedListener completedListener;
    private OnLanSongSDKErrorListener errorListener;

    public VideoOneDo2(Context context, String path) {
        this.context = context;
        inputPath = path;
        info = new MediaInfo(path);
        if (!info.prepare()) throw new IllegalArgumentException("not a media file: " + path);
    }

    /** Keeps startUs to endUs of the input; endUs -1 runs to its end. */
    public void setCutDuration(long startUs, long endUs) {
        cutStartUs = startUs;
        cutEndUs = endUs;
    }

    public void setFilter(LanSongFilter filter) {
        this.filter = filter;
    }

    public BitmapLayer addBitmapLayer(Bitmap bitmap, LSOLayerPosition position) {
        try {
            File png = File.createTempFile("layer", ".png", context.getCacheDir());
            tempFiles.add(png);
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapLayer layer = new BitmapLayer(png.getPath(), bitmap.getWidth(), bitmap.getHeight(), position);
            layers.add(layer);
            return layer;
        } catch (Exception e) {
            Log.e("VideoOneDo2", "addBitmapLayer", e);
            return null;
        }
    }

    public Layer addGifLayer(String gifPath, LSOLayerPosition position) {
        MediaInfo gif = new MediaInfo(gifPath);
        if (!gif.prepare() || gif.vCodecName == null) return null;
        Layer layer = new Layer(gifPath, gif.getWidth(), gif.getHeight(), position);
        layers.add(layer);
        return layer;
    }

    public void setOnVideoOneDoProgressListener(OnLanSongSDKProgressListener listener) {
        progressListener = listener;
    }

    public void setOnVideoOneDoCompletedListener(OnLanSongSDKCompletedListener listener) {
        completedListener = listener;
    }

    public void setOnVideoOneDoErrorListener(OnLanSongSDKErrorListener listener) {
        errorListener = listener;
    }

    public void start() {
        long endUs = cutEndUs > cutStartUs ? cutEndUs : (long) (info.vDuration * 1e6);
        long totalUs = Math.max(0, endUs - cutStartUs);
        List<String> a = new ArrayList<>(Arrays.asList("-ss", String.format(Locale.US, "%.3f", cutStartUs / 1e6),
                "-t", String.format(Locale.US, "%.3f", totalUs / 1e6), "-i", inputPath));
        String label = "0:v";
        StringBuilder graph = new StringBuilder();
        if (filter != null) {
            graph.append(filter.toFilterGraph(label, "f"));
            label = "f";
        }
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof BitmapLayer) a.addAll(Arrays.asList("-loop", "1"));
            else a.addAll(Arrays.asList("-ignore_loop", "0"));
            a.addAll(Arrays.asList("-i", layer.getSourcePath()));
            if (graph.length() > 0) graph.append(';');
            graph.append(layer.toOverlay(i + 1, label, "o" + i));
            label = "o" + i;
        }
        if (graph.length() > 0) a.addAll(Arrays.asList("-filter_complex", graph.toString(), "-map", "[" + label + "]"));
        else a.addAll(Arrays.asList("-map", "0:v:0"));
        a.addAll(Arrays.asList("-map", "0:a?", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "aac"));
        String out = LanSongFileUtil.createMp4FileInBox();
        a.addAll(Arrays.asList("-y", out));
        editor.setOnProgressListener((e, percent) -> {
            if (progressListener != null) progressListener.onLanSongSDKProgress(totalUs * percent / 100, percent);
        });
        new Thread(() -> {
            int code = editor.run(a, totalUs);
            if (code == 0 && LanSongFileUtil.fileExist(out)) {
                if (completedListener != null) completedListener.onLanSongSDKCompleted(out);
            } else {
                LanSongFileUtil.deleteFile(out);
                if (errorListener != null) errorListener.onLanSongSDKError(code);
            }
        }, "VideoOneDo2").start();
    }

    /** Stops a job still running and drops its picture files. */
    public void release() {
        editor.cancel();
        for (File f : tempFiles) f.delete();
        tempFiles.clear();
    }
}
