// Stand-in for the LanSong SDK's preview renderer (videos joined end to end): it renders nothing;
// it keeps what is set, reads the videos' length and timeline frames with ffmpeg, and runs a play
// clock that calls back as the SDK does.
package com.lansosdk.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lansosdk.box.LSOAsset;
import com.lansosdk.box.LSOConcatVideoLayer;
import com.lansosdk.box.Layer;
import com.lansosdk.box.OnCompositionSizeReadyListener;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.box.OnLanSongSDKErrorListener;
import com.lansosdk.box.OnLanSongSDKPlayProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LSOConcatCompositionView extends FrameLayout {
    private static final long TICK_MS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int compositionHeight;
    private OnLanSongSDKErrorListener errorListener;
    private OnLanSongSDKPlayProgressListener playProgressListener;
    private volatile long durationUs;
    private long positionUs;
    private long playStartedAt;
    private long playStartedFromUs;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            positionUs = Math.min(durationUs, playStartedFromUs + (System.currentTimeMillis() - playStartedAt) * 1000);
            boolean end = positionUs >= durationUs;
            if (end) playing = false;
            if (playProgressListener != null) {
                playProgressListener.onLanSongSDKPlayProgress(positionUs, end ? 100 : (int) (positionUs * 100 / durationUs));
            }
            if (end) positionUs = 0;
            else handler.postDelayed(this, TICK_MS);
        }
    };

    public LSOConcatCompositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCompositionSizeAsync(int width, int height, OnCompositionSizeReadyListener listener) {
        compositionHeight = height;
        if (listener != null) handler.post(listener::onSizeReady);
    }

    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener listener) {
        errorListener = listener;
    }

    public void setOnLanSongSDKPlayProgressListener(OnLanSongSDKPlayProgressListener listener) {
        playProgressListener = listener;
    }

    /**
     * Loads the videos, one after the other, into one layer on a worker thread: their total length
     * and a frame a second for the timeline.
     */
    public void addConcatLayerListAsync(List<? extends LSOAsset> assets, OnLanSongSDKAddVideoProgressListener listener) {
        List<LSOAsset> list = new ArrayList<>(assets);
        new Thread(() -> {
            long totalUs = 0;
            List<Bitmap> frames = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                MediaInfo info = new MediaInfo(list.get(i).getPath());
                if (!info.prepare() || info.vCodecName == null) {
                    listener.onAddVideoCompleted(Collections.emptyList(), false);
                    if (errorListener != null) handler.post(() -> errorListener.onLanSongSDKError(-1));
                    return;
                }
                totalUs += (long) (info.vDuration * 1e6);
                frames.addAll(frames(info.filePath));
                listener.onAddVideoProgress((i + 1) * 100 / list.size(), i + 1, list.size());
            }
            durationUs = totalUs;
            positionUs = 0;
            List<Layer> layers = new ArrayList<>();
            layers.add(new LSOConcatVideoLayer(totalUs, frames));
            listener.onAddVideoCompleted(layers, true);
        }, "LSOConcatComposition").start();
    }

    /** One frame a second, as small pictures. */
    private List<Bitmap> frames(String path) {
        List<Bitmap> frames = new ArrayList<>();
        int height = compositionHeight > 0 ? Math.min(compositionHeight, 120) : 120;
        try {
            File dir = Files.createTempDirectory("frames").toFile();
            Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-i", path,
                    "-vf", "fps=1,scale=-2:" + height, new File(dir, "%04d.png").getPath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
            p.waitFor();
            File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    Bitmap b = BitmapFactory.decodeFile(f.getPath());
                    if (b != null) frames.add(b);
                    f.delete();
                }
            }
            new File(dir, "log").delete();
            dir.delete();
        } catch (Exception e) {
            android.util.Log.e("LSOConcatComposition", "frames", e);
        }
        return frames;
    }

    public void startPreview() {
        if (playing || durationUs <= 0) return;
        playing = true;
        playStartedAt = System.currentTimeMillis();
        playStartedFromUs = positionUs;
        handler.post(tick);
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void seekToTimeUs(long timeUs) {
        positionUs = Math.max(0, Math.min(durationUs, timeUs));
        playStartedAt = System.currentTimeMillis();
        playStartedFromUs = positionUs;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isRunning() {
        return playing;
    }

    public void release() {
        pause();
        durationUs = 0;
        positionUs = 0;
    }
}
