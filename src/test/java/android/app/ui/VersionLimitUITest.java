/*
 * Checks VersionLimitUI.launch and the screen it opens: the caller is finished, the machine code
 * from ACacheUtils.getCode can be copied to the clipboard through a dialog item, and back finishes
 * the screen.
 */
package android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.android.OpenMtaSDK.R;
import com.nil.sdk.utils.ACacheUtils;
import com.daltero.dratelor.fragment.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen that blocks a version the online config no longer allows. */
@RunWith(RobolectricTestRunner.class)
public class VersionLimitUITest {

    @Test
    public void blocksTheCallerAndCopiesTheMachineCode() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // launch both starts the screen and finishes the caller, so the blocked caller cannot be
        // returned to.
        VersionLimitUI.launch(caller);
        assertTrue(caller.isFinishing());
        Intent intent = shadowOf(caller).getNextStartedActivity();
        VersionLimitUI ui = Robolectric.buildActivity(VersionLimitUI.class, intent).setup().get();

        ui.findViewById(R.id.btn_version_limit_app_code).performClick();
        // Ui.tapInDialog clicks the dialog item with that text; the clipboard's first item must
        // then equal ACacheUtils.getCode().
        Ui.tapInDialog("复制机器码");
        ClipboardManager cm = (ClipboardManager) ui.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ACacheUtils.getCode(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        // back, like the close button, leaves the app
        ui.onBackPressed();
        assertTrue(ui.isFinishing());
    }

}
