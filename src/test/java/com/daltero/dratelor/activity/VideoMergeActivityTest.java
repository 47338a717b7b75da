/*
 * Exercises VideoMergeActivity, opened with a video_paths array of clips made by
 * ExportActivityTest.clip. One test follows a pair of mixed-size clips from the count and
 * compatibility banner through ExportActivity to the merged file. Another calls
 * VideoFunctions.mergeWithFix directly on a wide and a tall clip to check the output frame. The
 * last deletes a clip from the list and restores it with the snackbar's undo. Merged files are
 * checked with ExportActivityTest's duration and probe helpers.
 */
package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daltero.dratelor.R;
import com.lansosdk.videoeditor.VideoEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dratelor.VideoFunctions;

/** Merging clips: the list, the mismatch banner, delete with undo, and the export of the merge. */
@RunWith(RobolectricTestRunner.class)
public class VideoMergeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoMergeActivity open(String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMergeActivity.class)
                .putExtra("video_paths", paths);
        return Robolectric.buildActivity(VideoMergeActivity.class, intent).setup().get();
    }

    /**
     * Returns the text of the TextView with the given id under root as a String, for exact
     * comparisons.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mergesTwoClipsIntoOneFileAsLongAsBoth() throws Exception {
        String a = ExportActivityTest.clip(tmp.getRoot(), "a.mp4", "160x120");
        String b = ExportActivityTest.clip(tmp.getRoot(), "b.mp4", "128x96");
        VideoMergeActivity merge = open(a, b);
        assertEquals("2/12个视频", text(merge.getWindow().getDecorView(), R.id.tv_count));
        TextView banner = merge.findViewById(R.id.tv_compat_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The sizes differ, 160x120 against 128x96, so the banner shows and names the larger size,
        // 160×120, as the common resolution.
        assertTrue(banner.getText().toString().contains("分辨率→统一为160×120"));

        merge.findViewById(R.id.btn_export).performClick();
        Intent export = shadowOf(merge).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        // The export intent is handed to ExportActivityTest.run, and the SucExportActivity intent
        // that follows gives the merged file's path in dstVideo.
        ExportActivity exporting = ExportActivityTest.run(export);
        Intent result = shadowOf(exporting).getNextStartedActivity();
        assertEquals(SucExportActivity.class.getName(), result.getComponent().getClassName());
        String merged = result.getStringExtra("dstVideo");
        // Each helper clip lasts 2.5 s, as SucExportActivityTest's info line shows, so the two
        // merged should last about 5.0 s, within 0.25 s.
        assertEquals(5.0, ExportActivityTest.duration(merged), 0.25);
        // the clips of two sizes were joined at the larger one
        assertEquals("160", ExportActivityTest.probe(merged, "stream=width"));
    }

    @Test
    public void aWideAndATallClipAreJoinedWithoutStretching() throws Exception {
        String[] paths = {ExportActivityTest.clip(tmp.getRoot(), "wide.mp4", "160x96"),
                ExportActivityTest.clip(tmp.getRoot(), "tall.mp4", "96x160")};
        // The plan comes from buildConcatPlan on the same paths and is applied with a new
        // VideoEditor, without the activity. A 160x96 clip and a 96x160 clip then meet in a frame
        // of the largest width and the largest height, 160 by 160.
        String merged = VideoFunctions.mergeWithFix(new VideoEditor(), paths, VideoFunctions.buildConcatPlan(paths));
        // both fit the 160×160 frame with square pixels, so neither is shown out of shape
        assertEquals("160,160,1:1", ExportActivityTest.probe(merged, "stream=width,height,sample_aspect_ratio"));
    }

    @Test
    public void deletedClipComesBackOnUndo() throws Exception {
        String a = ExportActivityTest.clip(tmp.getRoot(), "a.mp4", "160x120");
        String b = ExportActivityTest.clip(tmp.getRoot(), "b.mp4", "160x120");
        VideoMergeActivity merge = open(a, b);
        // The decor view is kept as root because the undo snackbar is looked up there as well as
        // the count.
        View root = merge.getWindow().getDecorView();
        assertEquals(View.GONE, merge.findViewById(R.id.tv_compat_banner).getVisibility());
        RecyclerView list = merge.findViewById(R.id.rv_videos);
        // The looper runs first so the adapter's row holders exist before position 0 is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/12个视频", text(root, R.id.tv_count));

        // The snackbar action is the undo. It must put the deleted clip back at its old first
        // position, so the count returns to 2.
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/12个视频", text(root, R.id.tv_count));
        assertEquals("a.mp4", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_name));
    }
}
