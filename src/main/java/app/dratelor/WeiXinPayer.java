/*
 * Requests a signed WeChat prepay order from the payment server and then launches WeChat Pay with
 * it. startPay gathers the order fields into a map, signs them into the data query of the order
 * URL and sends an asynchronous GET. The response is verified and decoded, then handed to
 * CrashApp.networkThread, which parses the order JSON, builds a PayReq and sends it through
 * PayTradeHelper's API. Progress and failures are reported only as numeric codes posted through
 * PayBusUtils. Debug logging happens only while Spu.isSucK(TAG) is true.
 */
package app.dratelor;

import android.app.Activity;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.nil.crash.utils.CrashApp;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.Spu;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.talvedex.sdk.pay.WeiXinPrepayBean;
import com.valsavia.mta.util.ResultBean;
import com.valsavia.mta.util.XMBOkHttp;
import com.valsavia.mta.util.XMBSign;
import com.xvx.sdk.payment.utils.PayBusUtils;
import com.xvx.sdk.payment.utils.Urls;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class WeiXinPayer {

    public interface PayCallback {
    }

    /**
     * Serves both as the log tag and as the key passed to Spu.isSucK, which gates every debug log
     * in this class.
     */
    public static final String TAG = "\u9881\u696d";

    private Activity activity;

    private PayCallback callback;

    private String itemId;
    private String payForWhat;

    public WeiXinPayer(String payForWhat, String itemId, Activity activity, PayCallback callback) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.payForWhat = payForWhat;
        this.itemId = itemId;
    }

    /**
     * Returns at once and reports later through PayBusUtils codes: 2001 for progress text, 2044
     * for a network failure, 1102 for no order data, 1202 for an unparsable order, and 2002 once
     * the request has gone to WeChat.
     */
    public void startPay(final String combined_id, String title, String pay_for_what_des, String money
            , String dead_time, String diy1, String user_id, final String WEIXIN_APPID, final String WEIXINPAY_SYS_KEY) {

        BaseUtils.openLogOut(activity, TAG);

        final String PREPAY_URL = Urls.URL_BUILD_WEIXIN_ORDER + "?data=";

        final HashMap<String, String> mParams = new HashMap<>();
        mParams.put("title", title);
        mParams.put("pay_for_what", payForWhat);
        mParams.put("pay_for_what_des", pay_for_what_des);
        mParams.put("money", money);
        mParams.put("id", "" + itemId);
        mParams.put("pay_count", "1");
        mParams.put("dead_time", dead_time);
        mParams.put("combined_id", combined_id);
        mParams.put("diy1", diy1);
        mParams.put("user_id", user_id);
        mParams.put("weixin_appid", WEIXIN_APPID);
        mParams.put("weixinpay_sys_key", WEIXINPAY_SYS_KEY);
        PayBusUtils.post(2001, "开始生成支付订单...");
        if (Spu.isSucK(TAG)) {
            // the payment system key is kept out of the log
            HashMap<String, String> logParams = new HashMap<>(mParams);
            logParams.remove("weixinpay_sys_key");
            LogUtils.dTag(TAG, "0.开始生成支付订单-->" + logParams);
        }
        // The whole map, system key included, goes through XMBSign.buildUrlData and is appended
        // after "?data=", so every order field travels inside that one query value.
        String build_url = PREPAY_URL + XMBSign.buildUrlData(mParams);
        if (Spu.isSucK(TAG)) {
            LogUtils.dTag(TAG, "1.服务器生成订单:开始请求链接-->" + build_url);
        }
        XMBOkHttp.doGet(build_url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network or I/O failure posts 2044 with the exception text, and no order
                // handling follows.
                PayBusUtils.post(2044, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null bean and a null result_data both leave orderInfo null, which posts 1102
                // below.
                ResultBean resultBean = XMBSign.deSignByResult4Obj(response);
                final String orderInfo = resultBean == null ? null : resultBean.getResult_data();
                if (Spu.isSucK(TAG)) {
                    LogUtils.dTag(TAG, "2.0.拿到订单信息-->" + orderInfo);
                }
                // Parsing and the WeChat launch run through CrashApp.networkThread rather than
                // directly in this OkHttp callback.
                CrashApp.networkThread(new Runnable() {
                    @Override
                    public void run() {
                        if (orderInfo == null) {
                            PayBusUtils.post(1102, null);
                        } else {
                            PayBusUtils.post(2001, "开始启动微信支付...");
                            WeiXinPrepayBean trade;
                            try {
                                trade = GsonUtils.fromJson(orderInfo, WeiXinPrepayBean.class);
                            } catch (Exception e) {
                                if (Spu.isSucK(TAG)) {
                                    LogUtils.wTag(TAG, "2.1.订单信息Json解析出错-->" + orderInfo);
                                }
                                // A JSON error posts 1202 with the raw order text and returns
                                // before any pay request is built.
                                PayBusUtils.post(1202, orderInfo);
                                return;
                            }
                            if (trade != null) {
                                if (Spu.isSucK(TAG)) {
                                    LogUtils.dTag(TAG, "2.2.拿到订单信息-->" + trade);
                                }
                                PayReq req = new PayReq();
                                req.appId = trade.getAppid();
                                req.partnerId = trade.getMch_id();
                                req.prepayId = trade.getPrepayid();

                                // This is a fixed value, unlike the other request fields, which
                                // all come from the server's order.
                                req.packageValue = "Sign=WXPay";
                                req.nonceStr = trade.getNonceStr();
                                req.timeStamp = trade.getTimeStamp();
                                req.sign = trade.getSign();
                                // The server's trade number is stored in PayTradeHelper before
                                // sendReq, so it is in place by the time WeChat is launched.
                                PayTradeHelper.setTradeNo(trade.getPay_xmb_trade_no());
                                boolean b = PayTradeHelper.getApi().sendReq(req);
                                if (Spu.isSucK(TAG)) {
                                    LogUtils.dTag(TAG, "2.3.开始拉起微信支付-->" + b);
                                }
                                // 2002 is posted whatever sendReq returned; its result b is only
                                // logged.
                                PayBusUtils.post(2002, null);
                            }
                        }
                    }
                });
            }
        });
    }

}
