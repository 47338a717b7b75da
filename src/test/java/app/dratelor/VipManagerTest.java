package app.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltero.dratelor.activity.WelcomeActivity;
import com.daltero.dratelor.bean.AppConfigVO;
import com.nil.sdk.utils.ACacheUtils;
import com.valsavia.mta.util.Urls;
import com.valsavia.mta.util.XMBOkHttp;
import com.xvx.sdk.payment.vo.OrderBeanV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.StandInAppServer;

/** The app config from the server, the VIP state and the free exports. */
@RunWith(RobolectricTestRunner.class)
public class VipManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        OrderBeanV2.setViPForTest(false);
    }

    /** Opens the launcher, whose hook requests the config, and waits for the answer. */
    private static void welcome() throws InterruptedException {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        for (int i = 0; i < 250 && XMBOkHttp.getInstance().dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
    }

    @Test
    public void theServersConfigIsCachedAndReadBack_anErrorStoresNothing() throws Exception {
        StandInAppServer server = StandInAppServer.startHere();
        server.setAppConfig(null);
        welcome();
        assertNull(ACacheUtils.getCacheObject("AppConfigVO"));

        server.setAppConfig("{\"trial_count\":3,\"weixin\":\"kf_weixin\",\"vip_ziliao_url\":\"www/vip_ziliao.html\"}");
        welcome();
        AppConfigVO config = VipManager.getAppConfig(context);
        assertEquals(3, config.getTrial_count());
        assertEquals("kf_weixin", config.getWeixin());
        assertEquals(Urls.URL_TEST + "www/vip_ziliao.html", AppConfigVO.getAppConfigByVIP().getVip_ziliao_url());
        assertEquals(3, VipManager.getFreeExportCount());
    }

    @Test
    public void notVipUntilTheTestSetsThePaymentStandInPaid() {
        assertFalse(VipManager.isVip(context));
        assertFalse(VipManager.isVipUser(context));
        assertTrue(VipManager.getPayConfig(context).isPaySwitch());
        OrderBeanV2.setViPForTest(true);
        assertTrue(VipManager.isVip(context));
        assertTrue(VipManager.isVipUser(context));
    }

    @Test
    public void freeExportsFallAsExportsAreMade() {
        assertEquals(5, VipManager.getFreeExportCount());
        AppConfigVO config = new AppConfigVO();
        config.setTrial_count(2);
        VipManager.saveAppConfig(context, config);
        assertEquals(2, VipManager.getFreeExportCount());
        VipManager.countExport(context);
        assertEquals(1, VipManager.getFreeExportCount());
        VipManager.countExport(context);
        for (int i = 0; i < 50; i++) ActivityLogManager.log(context, "delete", "b.mp4");
        assertEquals(0, VipManager.getFreeExportCount());
    }
}
