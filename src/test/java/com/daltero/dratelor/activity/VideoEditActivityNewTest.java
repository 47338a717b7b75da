package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.daltero.dratelor.R;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.daltero.view.ObservableHorizontalScrollView;
import com.dmcbig.mediapicker.PickerActivity;
import com.dmcbig.mediapicker.entity.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The editor on a real clip: pick it, load the preview and frame strip, set a cut range, export. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityNewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 4 s clip: test picture and a tone. */
    private String clip() throws Exception {
        File f = new File(tmp.getRoot(), "clip.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10:duration=4", "-f", "lavfi", "-i", "sine=duration=4",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-y", f.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        return f.getPath();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int exports;

    /** ClickThrottler keeps the last export time across tests, while the clock starts over in each. */
    private static void afterLastExport() {
        idle(Duration.ofMinutes(10L * ++exports).toMillis());
    }

    /** Opens the editor and waits until the preview has loaded the clip and its frame strip. */
    private VideoEditActivityNew load(Intent intent) throws Exception {
        VideoEditActivityNew editor = Robolectric.buildActivity(VideoEditActivityNew.class, intent).setup().get();
        for (int i = 0; i < 300 && editor.findViewById(R.id.view_center).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals(View.VISIBLE, editor.findViewById(R.id.view_center).getVisibility());
        // the preview starts playing once loaded, and again 300 ms later
        idle(500);
        return editor;
    }

    /** The editor of one function on a clip, as the edit tab opens it once a video is picked. */
    private VideoEditActivityNew open(int type, int title, int tip) throws Exception {
        VideoEditParameterBean bean = new VideoEditParameterBean();
        bean.setOpenCutDuration(true);
        bean.setTitle(title);
        bean.setTip(tip);
        bean.setType(type);
        bean.setVideoPath(clip());
        return load(new Intent(app, VideoEditActivityNew.class).putExtra("data", bean));
    }

    /** The user drags the timeline to the given second, then taps the button. */
    private static void dragTo(VideoEditActivityNew editor, double second, int buttonId) {
        ObservableHorizontalScrollView timeline = editor.findViewById(R.id.scroll_view);
        timeline.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        timeline.scrollTo((int) Math.round(second * ScreenUtils.getScreenWidth() / 8), 0);
        editor.findViewById(buttonId).performClick();
        // ButterKnife's click listeners take the next click only after the main looper ran
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedClipGetsACutRangeThatReachesTheExport() throws Exception {
        afterLastExport();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditParameterBean bean = new VideoEditParameterBean();
        bean.setOpenCutDuration(true);
        bean.setTitle(R.string.cut_duration);
        bean.setTip(R.string.tip_cut_duration);
        bean.setType(23);
        VideoEditActivityNew.startEditActivity(host, bean);

        // without a video the editor asks the media picker for one
        VideoEditActivityNew picking = Robolectric.buildActivity(VideoEditActivityNew.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), pick.getComponent().getClassName());
        String video = clip();
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(new Media(video, "clip.mp4", 0, 3, new File(video).length(), 1, "tmp"));
        shadowOf(picking).receiveResult(pick, 19901026, new Intent().putParcelableArrayListExtra("select_result", picked));

        // it opens again on the picked clip
        VideoEditActivityNew editor = load(shadowOf(app).getNextStartedActivity());
        assertEquals("00:00:04", ((TextView) editor.findViewById(R.id.tv_time_end)).getText().toString());
        editor.findViewById(R.id.btn_play).performClick();
        idle(500);
        dragTo(editor, 1, R.id.tv_set_start);
        dragTo(editor, 2.5, R.id.tv_set_end);
        editor.findViewById(R.id.tv_title_right).performClick();

        Intent export = shadowOf(app).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        ExportParameterBean params = (ExportParameterBean) export.getSerializableExtra("exportParameterBean");
        assertEquals(R.string.cut_duration, params.getTitle());
        assertEquals(1000, params.getTimeBegin());
        assertEquals(2500, params.getTimeEnd());
        assertEquals(160, params.getMediaInfo().getWidth());
        assertFalse(params.isVIPFunction());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aStickerPickedAgainReplacesTheFirstInTheExport() throws Exception {
        afterLastExport();
        VideoEditActivityNew editor = open(38, R.string.gif_sticker, R.string.tip_gif_sticker);
        for (String name : new String[]{"first.png", "second.png"}) {
            editor.findViewById(R.id.btn_pick_gif).performClick();
            shadowOf(editor).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("gif_path", tmp.newFile(name).getPath()));
        }
        editor.findViewById(R.id.tv_title_right).performClick();

        ExportParameterBean params = (ExportParameterBean) shadowOf(app).getNextStartedActivity()
                .getSerializableExtra("exportParameterBean");
        assertTrue(params.getGifStickerPath().endsWith("second.png"));
        // the first sticker is not overlaid as well
        assertNull(params.getExtraStickersJson());
    }

    @Test
    public void filterPickerOpensOnTheFilterInUse() throws Exception {
        VideoEditActivityNew editor = open(37, R.string.video_filter, R.string.tip_video_filter);
        editor.findViewById(R.id.btn_pick_filter).performClick();
        shadowOf(editor).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("extra_filter_index", 3).putExtra("extra_filter_name", "third"));

        // opened again and confirmed without a tap, the picker keeps the filter in use
        editor.findViewById(R.id.btn_pick_filter).performClick();
        Activity picker = Robolectric.buildActivity(FilterPickerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.btn_filter_confirm).performClick();
        assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("extra_filter_index", -1));
    }
}
