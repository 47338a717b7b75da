/*
 * Robolectric tests for three editor picker activities. A ContentProvider registered under
 * MediaStore's authority answers every query with the cursor held in a static field, so each test
 * sets MediaLibrary.rows before it builds a picker. clickItem lays out a RecyclerView and taps one
 * row, and withText finds a titled child view. After that each test reads the result code and
 * intent that Robolectric kept for the picker. Glide is torn down after each test.
 */
package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daltero.dratelor.R;
import com.daltero.file.util.bean.Music;
import com.lansosdk.videoeditor.FilterLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The editor's pickers: background music, filter and sticker, each handing back what was picked. */
@RunWith(RobolectricTestRunner.class)
public class EditorPickersTest {
    /**
     * Gives each test a fresh directory, deleted afterwards; the sticker test needs a file that
     * really exists on disk.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's media library: answers every query with the rows a test put there. */
    public static class MediaLibrary extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates reads what the test assigned;
         * nothing clears it between tests, so each test sets its own rows.
         */
        static Cursor rows;

        @Override public boolean onCreate() { return true; }
        /**
         * URI, projection, selection and sort order are ignored, so any filtering, such as keeping
         * only audio files, has to happen in the picker itself.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers a new provider per test under MediaStore.AUTHORITY, so content resolver
        // queries for media URIs reach it.
        Robolectric.buildContentProvider(MediaLibrary.class).create(MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Clears Glide's singleton so the next test starts with a fresh instance tied to its own
        // application.
        Glide.tearDown();
    }

    private static void clickItem(RecyclerView list, int position) {
        // Runs pending main-looper work first, so adapter updates posted during setup are in place
        // before layout.
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(position);
        // RecyclerView gets no layout pass on its own here; measuring and laying out at 1080×1920
        // creates view holders for the rows on screen after the scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, and that
        // ends the test with a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Looks only at direct children, not nested ones, and returns the first TextView whose text
     * matches exactly; throws AssertionError naming the text when none does.
     */
    private static View withText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares against any CharSequence, so styled (Spanned) text matches as
            // well as a plain String.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return child;
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void audioPickerListsAudioFilesAndReturnsTheTappedOne() {
        // Column order is display name, size, path; each addRow below follows it.
        MatrixCursor audio = new MatrixCursor(new String[]{MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA});
        audio.addRow(new Object[]{"song.MP3", 4096L, "/music/song.MP3"});
        audio.addRow(new Object[]{"clip.mp4", 2048L, "/music/clip.mp4"});
        audio.addRow(new Object[]{"voice.m4a", 1024L, "/music/voice.m4a"});
        MediaLibrary.rows = audio;
        Activity picker = Robolectric.buildActivity(AudioPickerActivity.class,
                new Intent(app, AudioPickerActivity.class).putExtra("title", "请选择背景音乐")).setup().get();

        RecyclerView list = picker.findViewById(R.id.rv);
        // only audio files are offered
        assertEquals(2, list.getAdapter().getItemCount());
        // With clip.mp4 dropped, song.MP3 is at 0 (the upper-case extension still counts as audio)
        // and voice.m4a at 1, which is what the result must carry.
        clickItem(list, 1);
        // The confirm control is a text view inside the title bar, found by its text 确定.
        withText(picker.findViewById(R.id.title_bar), "确定").performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The pick comes back as a serialized Music object under the "audio" extra.
        Music music = (Music) shadowOf(picker).getResultIntent().getSerializableExtra("audio");
        assertEquals("/music/voice.m4a", music.getPath());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void audioPickerFreesItsPreviewPlayerWhenClosed() {
        // An empty cursor with the same columns leaves the list empty, so this test deals only
        // with the preview player.
        MediaLibrary.rows = new MatrixCursor(new String[]{MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA});
        ActivityController<AudioPickerActivity> picker = Robolectric.buildActivity(AudioPickerActivity.class,
                new Intent(app, AudioPickerActivity.class).putExtra("title", "请选择背景音乐")).setup();
        // Reads private fields by name, the activity's audioPlayer and that object's player;
        // renaming either breaks this line.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(picker.get(), "audioPlayer"), "player");
        // Runs the full lifecycle to destroy; the END state means the MediaPlayer was released.
        picker.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void filterPickerReturnsTheChosenFilterAndItsIndex() {
        Activity picker = Robolectric.buildActivity(FilterPickerActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_filter_picker);
        // The grid holds one item more than the filter library has names.
        assertEquals(FilterLibrary.getFilterList().names.size() + 1, grid.getAdapter().getItemCount());

        // Position 3 in the grid should map to library entry 2 once the leading entry is taken
        // off.
        clickItem(grid, 3);
        picker.findViewById(R.id.btn_filter_confirm).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        // index 0 is the original picture, index n the library's filter n
        assertEquals(3, result.getIntExtra("extra_filter_index", -1));
        // Worked through: index 3 minus the one leading entry gives names.get(2).
        assertEquals(FilterLibrary.getFilterList().names.get(2), result.getStringExtra("extra_filter_name"));
    }

    @Test
    public void stickerPickerOffersBuiltInAndDeviceImagesAndReturnsThePickedOne() throws Exception {
        // A real empty file, so it passes an existence check, unlike the second row's path, which
        // does not exist.
        File gif = tmp.newFile("party.gif");
        MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME});
        images.addRow(new Object[]{gif.getPath(), 3000L, "image/gif", "party.gif"});
        images.addRow(new Object[]{"/gone/missing.png", 10L, "image/png", "missing.png"});
        MediaLibrary.rows = images;
        // Grants the image-read permission so the picker goes on to query device images.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");

        Activity picker = Robolectric.buildActivity(GifStickerPickerActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.rv_gif_list);
        // The list fills later than setup; this waits up to 100 × 20 ms (about 2 s), idling the
        // looper each time so posted results reach the adapter, and stops at the first item.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected built-in count is read from the packaged "stickers" assets, so the test
        // follows whatever is shipped.
        String[] builtIn = app.getAssets().list("stickers");
        // the built-in stickers come first; a MediaStore row whose file is gone is skipped
        assertEquals(builtIn.length + 1, list.getAdapter().getItemCount());

        // Device images follow the built-ins, so the first one sits at builtIn.length; with 6
        // built-ins, position 6 is party.gif.
        clickItem(list, builtIn.length);
        assertEquals("party.gif", ((TextView) picker.findViewById(R.id.tv_preview_name)).getText().toString());
        picker.findViewById(R.id.btn_preview_confirm).performClick();

        assertEquals(gif.getPath(), shadowOf(picker).getResultIntent().getStringExtra("gif_path"));
        // Confirming also stores the path under "recent_paths" in the "sticker_recents"
        // preferences; after a single pick that value is the path alone.
        assertEquals(gif.getPath(), app.getSharedPreferences("sticker_recents", Context.MODE_PRIVATE)
                .getString("recent_paths", ""));
    }
}
