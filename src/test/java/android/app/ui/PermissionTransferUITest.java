/*
 * Tests PermissionTransferUI.start, which explains a missing permission on its own screen and
 * reports through an AskPermissionUtil callback. The shared callback collects granted permissions
 * into granted. The start helper returns the Intent the host launched, or null when no screen was
 * started. Grants are made through the Robolectric application shadow; a pause and resume of the
 * screen then stands for the user's return from the system dialog.
 */
package android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.OpenMtaSDK.R;
import com.nil.sdk.utils.AskPermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The explanation screen before a permission request: explain, ask through the SDK's dialog, finish on grant. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTransferUITest {
    /**
     * Both permissions are asked together, and the tests expect both reported, in this order.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private final List<String> granted = new ArrayList<>();
    /**
     * Only onGranted is overridden; every other callback keeps DefFullCallback's behaviour.
     */
    private final AskPermissionUtil.DefFullCallback callback = new AskPermissionUtil.DefFullCallback() {
        @Override
        public void onGranted(List<String> permissions) {
            granted.addAll(permissions);
        }
    };

    private Intent start(Activity host) {
        // The template's ${per_list} key is replaced by the screen with the names of the
        // permissions asked.
        PermissionTransferUI.start(host, new PermissionTransferUI.PtVO().setTitle("视频编辑")
                .setContent("缺少存储权限").setAskMsgTemplate("需要您授权${per_list}哦~"), STORAGE, callback);
        // getNextStartedActivity takes the queued Intent; null means start launched no screen.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void explainsAsksAndFinishesOnGrant() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is built from the Intent start produced, so it receives the extras start put
        // in it.
        ActivityController<PermissionTransferUI> controller = Robolectric.buildActivity(PermissionTransferUI.class, start(host)).setup();
        PermissionTransferUI ui = controller.get();
        assertEquals("缺少存储权限", ((TextView) ui.findViewById(R.id.tv_content)).getText().toString());

        // tv_ok opens the SDK's ask dialog, whose message is the filled-in template.
        ui.findViewById(R.id.tv_ok).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // read and write storage have one name in the permission table: one entry
        assertEquals("需要您授权存储权限哦~", shadowOf(ask).getMessage().toString());

        // the user grants in the system's dialog and comes back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The screen notices the new grant on this resume; idling runs whatever it posts, such as
        // finishing and the toast.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ui.isFinishing());
        // granted holds both permissions, in STORAGE order, once each.
        assertEquals(List.of(STORAGE), granted);
        assertEquals(ui.getString(R.string.ask_permission_granted_sucess_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenRecreatedOnRotationStillReportsTheGrant() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<PermissionTransferUI> controller = Robolectric.buildActivity(PermissionTransferUI.class, start(host)).setup();
        // recreate destroys and rebuilds the screen as a rotation does; the callback given to
        // start must still be reached from the new instance.
        controller.recreate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(STORAGE), granted);
    }

    @Test
    public void permissionsAlreadyHeldAnswerWithoutTheScreen() {
        // Granted before start, so start answers through the callback at once and the host
        // launches nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(start(host));
        assertEquals(List.of(STORAGE), granted);
    }
}
