/*
 * Robolectric tests that drive the app's launch activity the way a user would. startLauncher finds
 * the launcher class through the package manager's launch intent and takes it through its
 * lifecycle. The first test declines the dialog the launcher shows and follows the agreement
 * screen to its agree button. The second answers the config request from a StandInAppServer and
 * reads back what got cached. welcome waits on the shared XMBOkHttp client's dispatcher, so the
 * assertions that follow see the request done, or see that the wait ran out.
 */
package com.daltero.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ui.AgreementUI;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vy.SplashUI;
import com.daltero.dratelor.bean.AppConfigVO;
import com.nil.sdk.utils.ACacheUtils;
import com.nil.sdk.utils.AppUtils;
import com.valsavia.mta.util.Urls;
import com.valsavia.mta.util.XMBOkHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.dratelor.VipManager;
import appserver.StandInAppServer;

/** The app's start beyond the main path (MainActivityTest): the agreement screen when the privacy dialog is declined, and the config the launcher fetches. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /**
     * The launcher is looked up rather than named, so the test follows whichever activity the
     * manifest marks as launcher; asSubclass throws ClassCastException if that class is not an
     * Activity, and setup() runs create, start, postCreate, resume and visible.
     */
    private Activity startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Test
    public void notAgreeingShowsTheAgreementWhoseAgreeGoesOn() throws Exception {
        Activity launcher = startLauncher();
        // The latest alert dialog is taken to be the one the launcher showed during setup; its
        // negative button is the decline.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Advances the paused main looper by 500 ms so work the decline handler posted, including
        // delayed posts up to that span, runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(AppUtils.hasAgreePrivacyPolicy());
        // getNextStartedActivity pops the first intent the launcher started; if none was started
        // it returns null and the next line fails.
        Intent agreement = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AgreementUI.class.getName(), agreement.getComponent().getClassName());

        // The agreement screen is built from the very intent the launcher sent, so any extras it
        // carries reach the screen.
        Activity agreementUi = Robolectric.buildActivity(AgreementUI.class, agreement).setup().get();
        agreementUi.findViewById(R.id.btnAgree).performClick();
        assertTrue(AppUtils.hasAgreePrivacyPolicy());
        assertEquals(SplashUI.class.getName(), shadowOf(agreementUi).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the launcher, whose hook requests the config, and waits for the answer. */
    private void welcome() throws Exception {
        startLauncher();
        // Polls at most 250 times at 20 ms (about 5 s) while calls are running; it stops without
        // failing when the count hits zero or time runs out, so a late answer shows up as a failed
        // assertion afterwards.
        for (int i = 0; i < 250 && XMBOkHttp.getInstance().dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
    }

    @Test
    public void theServersConfigIsCachedAndReadBack_anErrorStoresNothing() throws Exception {
        StandInAppServer server = StandInAppServer.startHere();
        // With no config set, the test expects the request to end in an error, after which nothing
        // may be cached under "AppConfigVO".
        server.setAppConfig(null);
        welcome();
        assertNull(ACacheUtils.getCacheObject("AppConfigVO"));

        server.setAppConfig("{\"trial_count\":3,\"weixin\":\"kf_weixin\",\"vip_ziliao_url\":\"www/vip_ziliao.html\"}");
        welcome();
        AppConfigVO config = AppConfigVO.getAppConfigByVIP();
        assertEquals(3, config.getTrial_count());
        assertEquals("kf_weixin", config.getWeixin());
        // The relative URL comes back joined to Urls.URL_TEST, e.g. "www/vip_ziliao.html" becomes
        // Urls.URL_TEST + "www/vip_ziliao.html".
        assertEquals(Urls.URL_TEST + "www/vip_ziliao.html", config.getVip_ziliao_url());
        // The server's trial_count of 3 also becomes the free export count that VipManager
        // reports.
        assertEquals(3, VipManager.getFreeExportCount());
    }
}
