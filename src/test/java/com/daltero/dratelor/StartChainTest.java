package com.daltero.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ui.AgreementUI;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vy.SplashUI;
import com.nil.sdk.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The app's start: the launcher named in the manifest, its privacy dialog, the splash and the main screen's intent. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    private Activity startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Test
    public void agreeingLeadsThroughTheSplashToTheMainActivity() throws Exception {
        Activity launcher = startLauncher();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.hasAgreePrivacyPolicy());
        Intent splash = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashUI.class.getName(), splash.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // No ad comes, so the splash goes straight on to the class named by main_activity.
        Activity splashUi = Robolectric.buildActivity(SplashUI.class, splash).setup().get();
        Intent main = shadowOf(splashUi).getNextStartedActivity();
        assertEquals("com.daltero.dratelor.MainActivity", main.getComponent().getClassName());
    }

    @Test
    public void notAgreeingShowsTheAgreementWhoseAgreeGoesOn() throws Exception {
        Activity launcher = startLauncher();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(AppUtils.hasAgreePrivacyPolicy());
        Intent agreement = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AgreementUI.class.getName(), agreement.getComponent().getClassName());

        Activity agreementUi = Robolectric.buildActivity(AgreementUI.class, agreement).setup().get();
        agreementUi.findViewById(R.id.btnAgree).performClick();
        assertTrue(AppUtils.hasAgreePrivacyPolicy());
        assertEquals(SplashUI.class.getName(), shadowOf(agreementUi).getNextStartedActivity().getComponent().getClassName());
    }
}
