/*
 * Opens VideoEditMenu for a path, finds the tool whose a2z title equals the dq string among the
 * children of the dialog's qs view, and clicks it. The editor Intent must target
 * VideoEditActivityNew and carry a VideoEditParameterBean under data, with the path, the type and
 * the cut-duration flag.
 */
package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltero.dratelor.activity.VideoEditActivityNew;
import com.daltero.vedit.bean.VideoEditParameterBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The tool menu of a listed video: a tool opens the editor on that video. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void toolOpensTheEditorOnTheVideo() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoEditMenu.show(host, "/videos/trip.mp4");

        ViewGroup tools = ShadowDialog.getLatestDialog().findViewById(R.id.qs);
        String cut = host.getString(R.string.dq);
        // Rows without an a2z title are skipped; any row whose title equals dq is clicked.
        for (int i = 0; i < tools.getChildCount(); i++) {
            TextView title = tools.getChildAt(i).findViewById(R.id.a2z);
            if (title != null && cut.contentEquals(title.getText())) tools.getChildAt(i).performClick();
        }

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoEditActivityNew.class.getName(), editor.getComponent().getClassName());
        VideoEditParameterBean bean = (VideoEditParameterBean) editor.getSerializableExtra("data");
        assertEquals("/videos/trip.mp4", bean.getVideoPath());
        // The expected type and flag are the values the dq tool sets for the editor.
        assertEquals(23, bean.getType());
        assertEquals(true, bean.isOpenCutDuration());
    }
}
