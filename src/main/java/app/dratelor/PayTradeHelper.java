package app.dratelor;

import com.blankj.utilcode.util.Utils;
import com.nil.vvv.utils.AdSwitchUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the WeChat API of the app (app id from the online value weixin_appid) and the trade number
 * of the order being paid, which the pay result screen asks the server about.
 */
public class PayTradeHelper {

    private static IWXAPI api;
    private static String tradeNo;

    public static synchronized IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(Utils.getApp(), AdSwitchUtils.Vs.weixin_appid.value);
        }
        return api;
    }

    public static String getTradeNo() {
        return tradeNo;
    }

    public static void setTradeNo(String tradeNo) {
        PayTradeHelper.tradeNo = tradeNo;
    }
}
