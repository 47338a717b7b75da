/*
 * Drives the launcher-shortcut round trip under Robolectric. One test pins a feature from the edit
 * tab's long-press dialog and replays the pinned intent into ShortcutActivity. The other starts
 * ShortcutActivity with a VIP type for a user who has not paid. Both tests grant the same two
 * permissions first and read what was launched from the application's started-activity queue.
 * ShortcutActivity is expected to hand on to another screen rather than keep its own, and in the
 * first test it must be finishing.
 */
package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.IndexFragment;
import com.daltero.vedit.bean.VideoEditParameterBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A feature pinned to the launcher from the edit tab, opened again through ShortcutActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {
    /**
     * The shortcut manager, the permission grants and the started-activity queue are all read
     * through this one application object; Robolectric gives each test a fresh one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pinnedShortcutOpensItsFeature() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.WRITE_EXTERNAL_STORAGE");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        IndexFragment fragment = new IndexFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView functions = fragment.getView().findViewById(R.id.rv_functions);
        // The list is laid out by hand at 1080 pixels wide with unspecified height, so its rows
        // exist as children before one is long-pressed.
        functions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        functions.layout(0, 0, 1080, functions.getMeasuredHeight());

        // long press on 视频压缩 (the common group's 4th feature), then "添加到桌面"
        functions.getChildAt(4).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_create_shortcut).performClick();
        // The dialog button pins the shortcut through ShortcutManager, so the intent is read back
        // from the pinned list rather than from the dialog.
        Intent pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals(25, pinned.getIntExtra("shortcut_type", -1));

        // The pinned intent is replayed unchanged into ShortcutActivity, which must start the
        // editor with type 25 and the compress title.
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, pinned).setup().get();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoEditActivityNew.class.getName(), editor.getComponent().getClassName());
        VideoEditParameterBean bean = (VideoEditParameterBean) editor.getSerializableExtra("data");
        assertEquals(25, bean.getType());
        assertEquals(R.string.compress, bean.getTitle());
        assertTrue(shortcut.isFinishing());
    }

    @Test
    public void vipShortcutTakesAnUnpaidUserToTheEditTab() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.WRITE_EXTERNAL_STORAGE");
        Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, ShortcutActivity.class).putExtra("shortcut_type", 21)).setup();
        // Running the main looper lets any work ShortcutActivity queued there complete before the
        // toast and the started intent are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.vip_feature_shortcut_tip), ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // select_tab 1 is tied to the edit tab by the next check: a MainActivity built from this
        // intent titles itself 编辑.
        assertEquals(1, main.getIntExtra("select_tab", -1));
        // a main screen that starts from it opens on the edit tab
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("编辑", screen.getTitle().toString());
    }
}
