package com.talvedex.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.xvx.sdk.payment.vo.OrderBeanV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.dratelor.AlipayOrderManager;
import app.dratelor.VipManager;
import app.dratelor.WeiXinPayer;
import appserver.StandInAppServer;

/** The purchase paths against the billing stand-ins and the server stand-in: nothing gets paid. */
@RunWith(RobolectricTestRunner.class)
public class WeiXinPayResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits until the pay bus has carried the event (the pay steps run on network threads). */
    private static String payEvent(int what) throws InterruptedException {
        // Polls up to 250 times with 20 ms waits, about 5 seconds, for a message starting with the
        // code and ": ", such as "2002: ...". The whole log is rescanned each pass, so a line from
        // earlier also matches.
        for (int i = 0; i < 250; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PayBusUtils")) {
                if (item.msg.startsWith(what + ": ")) return item.msg;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no pay event " + what);
    }

    @Test
    public void aWeChatPayIsCheckedWithTheServerAndShownUnpaid() throws Exception {
        // startHere closes a server an earlier test in this JVM left, so each test gets a fresh
        // one on the same port.
        StandInAppServer.startHere();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new WeiXinPayer("vip1", "1", activity, null)
                .startPay("cid", "VIP", "VIP1", "9.6", "", "", "", "appid", "key");
        payEvent(2002);

        // WeChat's answer "paid" comes to the entry the SDK calls back
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_OK;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The started intent names the entry class, which must resolve to an alias targeting
        // WeiXinPayResultActivity.
        assertEquals(WeiXinPayResultActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);

        WeiXinPayResultActivity result = Robolectric.buildActivity(WeiXinPayResultActivity.class, intent).setup().get();
        assertTrue(result.isFinishing());
        payEvent(1402);
        assertFalse(VipManager.isVip(app));
    }

    @Test
    public void anAlipayPayEndsCancelled() throws Exception {
        StandInAppServer.startHere();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AlipayOrderManager("vip1", "1", activity, null).pay("cid", "VIP", "VIP1", "9.6", "", "", "");
        payEvent(1403);
        assertFalse(OrderBeanV2.hasViP());
    }
}
