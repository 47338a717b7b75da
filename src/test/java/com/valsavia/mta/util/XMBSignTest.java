/*
 * Checks that XMBSign.buildUrlData returns JSON holding the caller's map entries next to the
 * device trail: package name, combined id, and a diy3 value beginning with the cache code and
 * "##TEL:".
 */
package com.valsavia.mta.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nil.sdk.utils.ACacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The signed client: the device trail on each request (its config and order calls run in StartChainTest and WeiXinPayResultActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class XMBSignTest {

    @Test
    public void requestDataCarriesTheCallersValuesAndTheDeviceTrail() {
        // One caller entry is enough to show that caller values are kept beside the trail fields.
        Map<String, Object> order = new HashMap<>();
        order.put("pay_xmb_trade_no", "T100");
        JsonObject data = new JsonParser().parse(XMBSign.buildUrlData(order)).getAsJsonObject();
        assertEquals("T100", data.get("pay_xmb_trade_no").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), data.get("app_pkg").getAsString());
        assertEquals(ACacheUtils.getCombinedID(null), data.get("cid").getAsString());
        // Only the prefix of diy3 is pinned; whatever follows "##TEL:" is not checked.
        assertTrue(data.get("diy3").getAsString().startsWith(ACacheUtils.getCode() + "##TEL:"));
    }
}
