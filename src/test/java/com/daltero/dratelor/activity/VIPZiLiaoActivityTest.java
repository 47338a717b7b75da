/*
 * Saves an AppConfigVO through VipManager and then builds VIPZiLiaoActivity. The test checks that
 * the page's web view loaded the config's materials URL. It also checks that the two copy buttons
 * put the configured WeChat id and CacheHelper's code on the system clipboard.
 */
package com.daltero.dratelor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.daltero.dratelor.R;
import com.daltero.dratelor.bean.AppConfigVO;
import com.valsavia.mta.util.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dratelor.CacheHelper;
import app.dratelor.VipManager;

/** The VIP materials page: the config's page, the WeChat id and the machine code to copy. */
@RunWith(RobolectricTestRunner.class)
public class VIPZiLiaoActivityTest {

    @Test
    public void showsTheConfigsPageAndCopiesTheWeChatIdAndMachineCode() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfigVO config = new AppConfigVO();
        config.setVip_ziliao_url(Urls.URL_TEST + "www/vip_ziliao.html");
        config.setWeixin("kf_weixin");
        // The config is saved before the activity is set up, because the page takes the URL and
        // WeChat id from it as it is created.
        VipManager.saveAppConfig(context, config);

        VIPZiLiaoActivity page = Robolectric.buildActivity(VIPZiLiaoActivity.class).setup().get();
        assertEquals(config.getVip_ziliao_url(), shadowOf(page.webView).getLastLoadedUrl());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        page.findViewById(R.id.btn_copy_weixin).performClick();
        assertEquals("kf_weixin", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The main looper runs between the two copy clicks, as the editor tests do for ButterKnife
        // listeners that accept a click only after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        page.btnCopyVipCode.performClick();
        assertEquals(CacheHelper.getCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
