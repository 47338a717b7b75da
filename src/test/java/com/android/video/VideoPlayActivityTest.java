/*
 * Runs the video player activity under Robolectric with tiny files that ShadowMediaPlayer knows as
 * 60 s videos, so advancing the main looper's clock plays them through. Tests launch the player
 * either through its own static starters, whose intents are read back from the application shadow,
 * or through a view intent. They check titles, playlist moves, play mode, history, resume
 * position, subtitles, screenshots, picture-in-picture actions, brightness gestures and casting to
 * a renderer. Every controller opened is kept, so teardown can destroy what a test left running.
 * Background work is awaited by polling with real sleeps between looper idles.
 */
package com.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import com.android.video.local.MyVideoApp;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.video.local.VideoHistoryVO;
import com.daltero.dratelor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dratelor.CastManager;
import app.dratelor.PipHelper;
import com.daltero.dratelor.fragment.Ui;
import dlna.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    /**
     * Each test gets fresh folders that are removed afterwards, so file names can repeat across
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by open; close destroys each entry that is not already destroyed.
     */
    private final List<ActivityController<VideoPlayActivity>> opened = new ArrayList<>();
    /**
     * Set only by the cast tests; close stops it when it is set.
     */
    private StandInRenderer renderer;

    /** A video file that Robolectric's MediaPlayer knows as 60 s long. */
    private File video(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // One byte only makes the file exist; its length comes from the registered media info.
        Files.write(f.toPath(), new byte[]{0});
        // Registered under the file's URI; MediaInfo(60000, 0) means 60000 ms long and prepared
        // with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(f).toString()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return f;
    }

    private VideoPlayActivity open(Intent intent) {
        // setup runs create, start and resume and shows the window; idle(0) then runs the tasks
        // already due.
        ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        opened.add(c);
        idle(0);
        return c.get();
    }

    /** Opens the player on one entry of a playlist of new videos, one per title, each file named by its title. */
    private VideoPlayActivity openPlaylist(int index, String... titles) throws IOException {
        File dir = tmp.newFolder();
        ArrayList<String> paths = new ArrayList<>();
        // Each file is named by its lowercased title, so "B" becomes b.mp4, while the shown titles
        // keep their case.
        for (String t : titles) paths.add(video(dir, t.toLowerCase() + ".mp4").getPath());
        // startWithPlaylist only starts an activity, which Robolectric records; open then builds
        // the player from that recorded intent.
        VideoPlayActivity.startWithPlaylist(app, paths.get(index), titles[index], true, paths,
                new ArrayList<>(Arrays.asList(titles)), index);
        return open(started());
    }

    /** The intent that the app's own launcher call started. */
    private Intent started() {
        // Returns null when nothing was started, which refusesAMissingFileAndANonVideo relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MyNiceVideoPlayer player(VideoPlayActivity a) {
        return a.findViewById(R.id.nice_video_player);
    }

    private static String title(VideoPlayActivity a) {
        return ((TextView) a.findViewById(R.id.tx_title)).getText().toString();
    }

    /** Waits for background work, running the main thread's due work meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; the assertion after the loop fails the test if
        // the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @After
    public void close() {
        for (ActivityController<VideoPlayActivity> c : opened) {
            // Controllers that a test already destroyed are skipped.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        if (renderer != null) renderer.stop();
        // Cleared so that a value set during one test does not carry into the next.
        System.clearProperty("dratelor.ssdp.port");
    }

    /** Opens the player's cast sheet, taps the renderer in it and returns the URL that the renderer was given. */
    private String castFromTheSheet(VideoPlayActivity act) throws InterruptedException {
        act.findViewById(R.id.tx_cast).performClick();
        // The sheet is a dialog; its root view is searched for the renderer's name, which appears
        // once discovery has found it.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.rv_cast_devices).getRootView();
        waitFor(() -> Ui.find(sheet, "Stand-in TV") != null);
        Ui.tap(sheet, "Stand-in TV");
        // Casting is done once the renderer has received Play. Before that it must have received
        // only SetAVTransportURI, the UPnP AVTransport action that hands over the media URL.
        waitFor(() -> renderer.actions.contains("Play"));
        assertEquals(Arrays.asList("SetAVTransportURI", "Play"), renderer.actions);
        return renderer.uri;
    }

    @Test
    public void theCastSheetListsARendererFoundBeforeItOpensAndCastsThePlaylistEntry() throws Exception {
        // The renderer starts before the player, so discovery can find it before the sheet opens.
        renderer = StandInRenderer.startHere();
        VideoPlayActivity act = openPlaylist(1, "A", "B");
        CastManager cast = ReflectionHelpers.getField(act, "castClient");
        // Waits until the activity's cast client lists a device.
        waitFor(() -> !cast.getDeviceList().isEmpty());
        // A short real pause, then 2 s on the looper clock, so the sheet opens well after the
        // discovery.
        Thread.sleep(200);
        idle(2000);   // the player stays open a while after the renderer is found

        // Entry 1 of A and B is B, whose file is b.mp4.
        assertTrue(castFromTheSheet(act).endsWith("/b.mp4"));
    }

    @Test
    public void aVideoWithoutAPlaylistIsCast() throws Exception {
        renderer = StandInRenderer.startHere();
        // start2 takes a single path with no playlist.
        VideoPlayActivity.start2(app, video(tmp.newFolder(), "a.mp4").getPath());
        VideoPlayActivity act = open(started());

        assertTrue(castFromTheSheet(act).endsWith("/a.mp4"));
    }

    @Test
    public void playsByPathAndByViewIntentAndWritesHistory() throws Exception {
        File dir = tmp.newFolder();
        File a = video(dir, "a.mp4");

        VideoPlayActivity.start2(app, a.getPath());
        VideoPlayActivity byPath = open(started());
        assertTrue(player(byPath).isPlaying());
        // The 60000 comes from the media info registered in video.
        assertEquals(60000, player(byPath).getDuration());
        // A single path has no next entry, so tx_next is hidden.
        assertEquals(View.GONE, byPath.findViewById(R.id.tx_next).getVisibility());
        // The first player is closed before the second one opens.
        opened.get(0).pause().stop().destroy();

        File b = video(dir, "b.mp4");
        // A view intent with a file URI; setClass aims it at the player.
        VideoPlayActivity byView = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)).setClass(app, VideoPlayActivity.class));
        assertTrue(player(byView).isPlaying());
        assertTrue(title(byView).startsWith("b"));
        // The file's folder holds two videos: they make the playlist.
        assertEquals(View.VISIBLE, byView.findViewById(R.id.tx_next).getVisibility());

        // History is written in the background: two entries, one per played file.
        waitFor(() -> VideoHistoryVO.getAllDatas(app).size() == 2);
        List<String> played = new ArrayList<>();
        for (VideoHistoryVO vo : VideoHistoryVO.getAllDatas(app)) played.add(vo.getHref());
        assertTrue(played.containsAll(Arrays.asList(a.getPath(), b.getPath())));
    }

    @Test
    public void nextItemFollowsThePlayMode() throws Exception {
        VideoPlayActivity act = openPlaylist(0, "A", "B", "C");
        assertEquals("A", title(act));

        // 61000 ms passes the 60000 ms length, so A completes and the default sequence mode moves
        // on to B.
        idle(61000);
        assertEquals("B", title(act));
        assertTrue(player(act).isPlaying());

        act.findViewById(R.id.tx_play_mode).performClick();   // sequence -> loop one
        // In loop-one mode, B's completion replays B from the start, so the title stays and the
        // position is under 5 s.
        idle(61000);
        assertEquals("B", title(act));
        assertTrue(player(act).isPlaying());
        assertTrue(player(act).getCurrentPosition() < 5000);
    }

    @Test
    public void narrowingThePlaylistSearchMovesTheHighlight() throws Exception {
        // The query "a" matches Alpha and Beta, while "al" matches only Alpha, which becomes row
        // 0.
        VideoPlayActivity act = openPlaylist(0, "Alpha", "Beta");
        act.findViewById(R.id.tx_playlist).performClick();
        // 600 ms lets the sheet show; the same pause after each text change lets the filtering
        // run.
        idle(600);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.rv_playlist).getRootView();
        sheet.findViewById(R.id.iv_toggle_search).performClick();
        EditText search = sheet.findViewById(R.id.et_search);
        search.setText("a");
        idle(600);
        search.setText("al");
        idle(600);
        RecyclerView list = sheet.findViewById(R.id.rv_playlist);
        // Copied into a SpannableString so the spans can be read whatever text type the view
        // holds.
        Spanned row = new SpannableString(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.a5s)).getText());
        ForegroundColorSpan[] marks = row.getSpans(0, row.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // One colour span covers the matched part in the title's own case: "Al" for the query
        // "al".
        assertEquals("Al", row.subSequence(row.getSpanStart(marks[0]), row.getSpanEnd(marks[0])).toString());
    }

    @Test
    public void missingFilesAtTheEndOfThePlaylistStopPlaybackWithAMessage() throws Exception {
        // The playlist paths are read back from the activity's intent.
        ArrayList<String> paths = openPlaylist(0, "A", "B", "C").getIntent().getStringArrayListExtra("playlist");
        assertTrue(new File(paths.get(1)).delete() && new File(paths.get(2)).delete());

        // When A ends, B and C are both gone, so playback stops with the all_videos_unavailable
        // toast.
        idle(61000);
        assertEquals(app.getString(R.string.all_videos_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoWithoutAPlaylistSavesItsState() throws Exception {
        VideoPlayActivity.start2(app, video(tmp.newFolder(), "a.mp4").getPath());
        open(started());
        Bundle state = new Bundle();
        // saveInstanceState fills the given bundle, and the key saved_url holds the played path.
        opened.get(0).saveInstanceState(state);
        assertTrue(state.getString("saved_url").endsWith("/a.mp4"));
    }

    @Test
    public void aSingleVideoOpenedLaterLeavesTheEarlierPlaylist() throws Exception {
        VideoPlayActivity act = openPlaylist(0, "A", "B");
        VideoPlayActivity.start2(app, video(tmp.newFolder(), "c.mp4").getPath());
        // The single video reaches the playlist player as a new intent, which replaces the list:
        // the title becomes c and there is no next entry.
        opened.get(0).newIntent(started());
        idle(0);

        assertTrue(title(act).startsWith("c"));
        assertEquals(View.GONE, act.findViewById(R.id.tx_next).getVisibility());
    }

    @Test
    public void aSingleVideoOpenedAfterAPlaylistWasClosedGetsNoPlaylist() throws Exception {
        openPlaylist(0, "A", "B");
        // The playlist player is destroyed first, so the new player for a single video must not
        // carry the old list over.
        opened.get(0).pause().stop().destroy();
        VideoPlayActivity.start2(app, video(tmp.newFolder(), "c.mp4").getPath());
        VideoPlayActivity act = open(started());

        assertEquals(View.GONE, act.findViewById(R.id.tx_next).getVisibility());
    }

    @Test
    public void resumesFromTheSavedPosition() throws Exception {
        File a = video(tmp.newFolder(), "a.mp4");
        VideoPlayActivity.start2(app, a.getPath());
        // The same intent is reused, so the second launch opens the same file.
        Intent intent = started();
        open(intent);
        // Plays 10000 ms before the player is closed.
        idle(10000);
        opened.get(0).pause().stop().destroy();

        VideoPlayActivity again = open(intent);
        long pos = player(again).getCurrentPosition();
        // The upper bound of 12000 allows for playback after reopening. The toast "已从 0:10 继续播放"
        // reads resumed from 0:10, which is 10000 ms as m:ss.
        assertTrue("resumed at " + pos, pos >= 10000 && pos < 12000);
        assertEquals("已从 0:10 继续播放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheSubtitleCueAtItsTimeAndSavesAScreenshot() throws Exception {
        File dir = tmp.newFolder();
        File a = video(dir, "a.mp4");
        // A SubRip file with the video's base name, next to the video, holding one cue from 2 s to
        // 4 s.
        Files.write(new File(dir, "a.srt").toPath(),
                "1\n00:00:02,000 --> 00:00:04,000\n你好\n\n".getBytes(StandardCharsets.UTF_8));
        VideoPlayActivity.start2(app, a.getPath());
        VideoPlayActivity act = open(started());
        View subtitles = act.findViewById(R.id.subtitle_view);

        // At 1 s, before the cue, the text is empty; at 3 s it shows the cue; at 5 s, after the
        // cue ends, it is empty again.
        idle(1000);
        assertEquals("", ReflectionHelpers.getField(subtitles, "subtitleText"));
        idle(2000);
        assertEquals("你好", ReflectionHelpers.getField(subtitles, "subtitleText"));
        idle(2000);
        assertEquals("", ReflectionHelpers.getField(subtitles, "subtitleText"));

        // Pauses the playing video, then seeks to 2000 ms.
        act.findViewById(R.id.tx_restart_or_pause).performClick();
        act.seekToPosition(2000);
        idle(0);
        // MediaMetadataRetriever takes frame times in microseconds, so 2000 ms is 2000000.
        ShadowMediaMetadataRetriever.addFrame(a.getPath(), 2000000L, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        act.findViewById(R.id.tx_side_left).performClick();
        File shot = new File(MyVideoApp.shotsDir, "a_00-02.png");   // title, then mm-ss
        // The file is written off the main thread, so its existence is polled; "a_00-02" is title
        // a at 0 min 2 s.
        waitFor(shot::exists);
    }

    @Test
    public void pipActionsReachThePlayer() throws Exception {
        VideoPlayActivity act = openPlaylist(0, "A", "B");
        // The helper is built on the activity and makes the same pending intents that the
        // picture-in-picture window sends.
        PipHelper pip = new PipHelper(act);

        // Each action intent is sent directly; the labels read pause, next video and previous
        // video, and the player's title and state show each one arrived.
        pip.createAction(act, R.drawable.g2, "暂停", "暂停播放", 2).getActionIntent().send();
        idle(0);
        assertFalse(player(act).isPlaying());
        pip.createAction(act, R.drawable.g1, "下一视频", "播放下一个视频", 3).getActionIntent().send();
        idle(0);
        assertEquals("B", title(act));
        assertTrue(player(act).isPlaying());
        pip.createAction(act, R.drawable.g4, "上一视频", "播放上一个视频", 1).getActionIntent().send();
        idle(0);
        assertEquals("A", title(act));
    }

    @Test
    public void thePipWindowTakesThePlayersShape() throws Exception {
        VideoPlayActivity.start2(app, video(tmp.newFolder(), "a.mp4").getPath());
        VideoPlayActivity act = open(started());
        // The activity's castHandler field holds the PipHelper.
        PipHelper pip = ReflectionHelpers.getField(act, "castHandler");
        // The ratio is the player view's width over its height.
        assertEquals(new Rational(player(act).getWidth(), player(act).getHeight()), pip.computeAspectRatio());
    }

    @Test
    public void refusesAMissingFileAndANonVideo() throws Exception {
        // start2 checks the file first: for a missing one it shows the video_file_deleted toast
        // and starts nothing, so started returns null.
        VideoPlayActivity.start2(app, new File(tmp.getRoot(), "gone.mp4").getPath());
        assertEquals(app.getString(R.string.video_file_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // A view intent for a .txt file does reach the activity, which shows
        // video_address_unsupported and finishes.
        VideoPlayActivity act = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), "notes.txt")))
                .setClass(app, VideoPlayActivity.class));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.video_address_unsupported)));
        assertTrue(act.isFinishing());
    }

    @Test
    public void aBrightnessDragStartsFromTheScreensLevel() throws Exception {
        // 128 on the setting's 0–255 scale.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        VideoPlayActivity.start2(app, video(tmp.newFolder(), "a.mp4").getPath());
        VideoPlayActivity act = open(started());
        View controller = ReflectionHelpers.getField(act, "playerController");
        // x at 10% of the width lies near the left edge, and y at half the height.
        float x = controller.getWidth() * 0.1f, y = controller.getHeight() * 0.5f;

        // up along the left edge, then back to where the finger went down
        controller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // 130 px up, then back down to y, so the drag ends where it began.
        controller.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x, y - 130, 0));
        controller.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_MOVE, x, y, 0));
        controller.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        // The window brightness ends at 128 / 255, about 0.502, the screen level the drag started
        // from, within 0.01.
        assertEquals(128 / 255f, act.getWindow().getAttributes().screenBrightness, 0.01f);
    }
}
