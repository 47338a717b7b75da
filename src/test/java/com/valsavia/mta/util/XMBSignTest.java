package com.valsavia.mta.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.daltero.dratelor.bean.AppConfigVO;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nil.sdk.utils.ACacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import appserver.StandInAppServer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** The signed client: the device trail on each request, and the config and order calls to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XMBSignTest {

    private static Callback into(CompletableFuture<ResultBean> result) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                result.complete(XMBSign.deSignByResult4Obj(response));
            }
        };
    }

    @Test
    public void requestDataCarriesTheCallersValuesAndTheDeviceTrail() {
        Map<String, Object> order = new HashMap<>();
        order.put("pay_xmb_trade_no", "T100");
        JsonObject data = new JsonParser().parse(XMBSign.buildUrlData(order)).getAsJsonObject();
        assertEquals("T100", data.get("pay_xmb_trade_no").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), data.get("app_pkg").getAsString());
        assertEquals(ACacheUtils.getCombinedID(null), data.get("cid").getAsString());
        assertTrue(data.get("diy3").getAsString().startsWith(ACacheUtils.getCode() + "##TEL:"));
    }

    @Test
    public void theConfigAndOrderCallsGetTheirAnswers() throws Exception {
        StandInAppServer.startHere();
        CompletableFuture<ResultBean> config = new CompletableFuture<>();
        Map<String, String> params = new HashMap<>();
        params.put("data", XMBSign.buildUrlData(null));
        XMBOkHttp.doPost(Urls.URL_APP_CONFIG, params, into(config));
        ResultBean answer = config.get(5, TimeUnit.SECONDS);
        assertEquals(200, answer.getResult_code());
        AppConfigVO vo = XMBGson.getGson().fromJson(answer.getResult_data(), AppConfigVO.class);
        assertEquals(5, vo.getTrial_count());
        assertEquals(Urls.URL_TEST + "www/guider.html", vo.getGuider_url());

        // the order query as the WeChat pay result screen sends it: never paid here
        CompletableFuture<ResultBean> order = new CompletableFuture<>();
        Map<String, Object> query = new HashMap<>();
        query.put("pay_xmb_trade_no", "T100");
        XMBOkHttp.doGet(com.xvx.sdk.payment.utils.Urls.URL_QUERY_WEIXIN_ORDER + "?data=" + XMBSign.buildUrlData(query), into(order));
        ResultBean unpaid = order.get(5, TimeUnit.SECONDS);
        assertNotEquals(200, unpaid.getResult_code());
        assertTrue(unpaid.getResult_data().contains("未支付"));
    }
}
