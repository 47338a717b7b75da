/*
 * Tests WebHtmlActivity's start methods. Each is given host, and open turns the Intent the host
 * queued into the page. Asset and downloaded pages are read from the WebView's last
 * loadDataWithBaseURL data, so their ${...} keys must already be replaced. A plain URL is instead
 * loaded by a WebView placed as the first child of flwv.
 */
package android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.OpenMtaSDK.R;
import com.valsavia.mta.util.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import appserver.StandInAppServer;

/** Web pages: an asset page and a downloaded page with their keys replaced, and a URL through AgentWeb. */
@RunWith(RobolectricTestRunner.class)
public class WebHtmlActivityTest {
    /**
     * A fresh host per test; open reads the Intent that the test's start call queued on it.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private WebHtmlActivity open() {
        return Robolectric.buildActivity(WebHtmlActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static String shownHtml(WebHtmlActivity page) {
        // Throws a NullPointerException if nothing was loaded as data yet, since the wait loop
        // below shows the result can be null.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theAssetPageShowsWithItsKeysReplaced() {
        // the privacy title has no online page set, so the asset is shown
        WebHtmlActivity.startAssetPage(host, host.getString(R.string.privacy_policy_title), "privacy_policy.html");
        String html = shownHtml(open());
        // ${app_name} in the asset has become the app_name string.
        assertTrue(html.contains("<h3>" + host.getString(R.string.app_name) + " 隐私政策</h3>"));
        assertFalse(html.contains("${app_name}"));
    }

    @Test
    public void aLocalPageIsDownloadedWithItsKeysReplaced() throws Exception {
        // The page is fetched over HTTP from Urls.URL_TEST, so the server must be running.
        StandInAppServer.startHere();
        // With true, the page arrives as data and not as a loaded URL, which is what the wait
        // below looks for.
        WebHtmlActivity.startWebPage(host, true, "个人信息收集清单", Urls.URL_TEST + "www/user_list.html");
        WebHtmlActivity page = open();
        // The download finishes later: up to 250 rounds of a 20 ms sleep plus a looper idle, about
        // 5 s, until data was loaded.
        for (int i = 0; i < 250 && shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shownHtml(page).contains("<h3>" + host.getString(R.string.app_name) + " 个人信息收集清单</h3>"));
    }

    @Test
    public void aUrlWithoutKeysGoesToAgentWeb() {
        WebHtmlActivity.startWebPage(host, "使用指南", Urls.URL_TEST + "www/guider.html");
        WebHtmlActivity page = open();
        // AgentWeb's WebView is the first child of flwv, not the webView the data pages use.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.flwv)).getChildAt(0);
        assertEquals(Urls.URL_TEST + "www/guider.html", shadowOf(web).getLastLoadedUrl());
    }
}
