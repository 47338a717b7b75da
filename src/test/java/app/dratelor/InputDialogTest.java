package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputDialogTest {

    @Test
    public void okHandsTextToListenerWhichDecidesToClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> inputs = new ArrayList<>();
        // As the rename callers do: an empty name keeps the dialog open, any other closes it.
        InputDialog dialog = new InputDialog(activity, "重命名", "", "clip", "确定", "取消", (d, input) -> {
            inputs.add(input);
            if (!input.isEmpty()) d.dismiss();
        });
        dialog.show();
        EditText et = dialog.findViewById(R.id.et);
        assertEquals("clip", et.getText().toString());

        et.setText("");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertTrue(dialog.isShowing());

        et.setText("trip");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("", "trip"), inputs);
    }
}
