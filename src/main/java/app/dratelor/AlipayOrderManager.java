/*
 * Runs an Alipay payment in three steps. First, a signed GET asks the server to build an order
 * string. Next, the Alipay SDK's PayTask shows the payment screen using that string. Finally, when
 * the SDK reports status 9000, a second signed GET sends the SDK's result back to the server to be
 * verified. Progress and outcomes are not returned to the caller; they are posted as numeric codes
 * through PayBusUtils, matching the codes listed in the class comment. The order id, item and
 * Activity are fixed when the object is built, and each call to pay starts its own chain of
 * callbacks.
 */
package app.dratelor;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.LogUtils;
import com.nil.crash.utils.CrashApp;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.Spu;
import com.valsavia.mta.util.ResultBean;
import com.valsavia.mta.util.XMBOkHttp;
import com.valsavia.mta.util.XMBSign;
import com.xvx.sdk.payment.utils.PayBusUtils;
import com.xvx.sdk.payment.utils.Urls;
import com.xvx.sdk.payment.vo.OrderBeanV2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 支付宝管理器
 * <p>
 * 2001-支付-进度提示
 * 2044-支付-生成订单请求失败
 * 2002-支付-停止(普通回调) - 支付宝支付界面已返回
 * <p>
 * 1402-支付-服务器异常(普通回调) - 验证支付宝异常-或者手机支付成功网页请求失败
 * 1403-支付-取消支付(普通回调)
 * 1102-支付-未获取到订单(普通回调)
 * <p>
 * 1401-支付-成功(光速回调)
 */
public class AlipayOrderManager {

    /**
     * Used both as the log tag and as the key passed to Spu.isSucK, whose result decides whether
     * each log call in pay is made.
     */
    public final static String TAG = "\u6a93\u94fe\u6608\u51fa\u770f\u5064\u97d2\u5708\u6571\u7e20\u8079\u52a5\u684c\u7045\u8836";
    /**
     * 支付宝的订单
     */
    private String orderId;
    /**
     * 支付的项目
     */
    private String payForWhat;


    private Activity activity;

    private PayListener listener;

    /**
     * The Activity is later handed to PayTask, so it must still be usable when the server's order
     * response arrives.
     */
    public AlipayOrderManager(String payForWhat, String orderId, Activity activity, PayListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.payForWhat = payForWhat;
        this.orderId = orderId;
    }

    /**
     * 支付宝支付
     *
     * @param combinedId 合单
     * @param buildFor   支付背景
     * @param title      支付描述
     * @param money      钱
     * @param deadTime   支付过期时间
     * @param diy1       自定义参数
     * @param user_id    用户id
     */
    public void pay(String combinedId, String buildFor, String title, String money, String deadTime, String diy1, String user_id) {
        //1.拼接参数,
        //通知服务器,我要支付
        String URL = Urls.URL_BUILD_ALIAY_ORDER + "?data=";
        // Each argument goes into the map as given, nulls included. XMBSign.buildUrlData then
        // signs and encodes the whole map into the data query parameter.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", buildFor);
        params.put("pay_for_what", payForWhat);
        params.put("pay_for_what_des", title);
        params.put("money", money);
        // Concatenating with an empty string turns a null orderId into the text "null" rather than
        // a null value.
        params.put("id", orderId + "");
        params.put("pay_count", "1");
        params.put("dead_time", deadTime);
        params.put("combined_id", combinedId);
        params.put("diy1", diy1);
        params.put("user_id", user_id);

        // Tells listeners that order creation has started, before any network call is made.
        PayBusUtils.post(2001, "开始生成支付订单...");
        if (Spu.isSucK(TAG)) LogUtils.dTag(TAG, "0.开始生成支付订单-->" + params);

        URL += XMBSign.buildUrlData(params);
        if (Spu.isSucK(TAG)) LogUtils.dTag(TAG, "1.服务器生成订单:开始请求链接-->" + URL);
        XMBOkHttp.doGet(URL, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure while creating the order ends the flow here with code 2044 and
                // the exception text. It is not retried.
                PayBusUtils.post(2044, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final ResultBean body = XMBSign.deSignByResult4Obj(response);
                // A body that fails to decode and a body without result_data both end up as 1102
                // below.
                final String result_data = body == null ? null : body.getResult_data();

                // payV2 blocks until the Alipay screen returns, so it runs inside this Runnable
                // rather than directly in the HTTP callback.
                CrashApp.networkThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result_data == null) {
                            PayBusUtils.post(1102, null);
                            return;
                        }
                        PayBusUtils.post(2001, "开始启动支付宝支付...");
                        PayTask alipay = new PayTask(activity);
                        // The second argument asks the SDK to show its loading indicator. The
                        // returned map holds resultStatus and the raw result string.
                        Map<String, String> result = alipay.payV2(result_data, true);

                        if (Spu.isSucK(TAG)) LogUtils.dTag(TAG, "2.手机支付返回信息-->" + result);

                        // Posted after every return from Alipay, whether the payment succeeded or
                        // not, before the status is checked.
                        PayBusUtils.post(2002, null);
                        AlipayResult alipayResult = new AlipayResult(result);
                        //2.解析支付宝返回结果
                        alipayResult.checkResult();
                        // 3.在处理结果
                        String resultStatus = alipayResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {

                            //1.支付成功，服务器同步验签
                            PayBusUtils.post(2001, "开始同步验签...");
                            String URL = Urls.URL_QUERY_ALIPAY_ORDER + "?data=";
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            // Sends the SDK's raw result string so the server can check the
                            // payment itself instead of relying on the client-side 9000.
                            params.put("alipay_response", result.get("result").toString());

                            URL += XMBSign.buildUrlData(params);
                            if (Spu.isSucK(TAG)) LogUtils.dTag(TAG, "3.0.同步验签:开始请求链接-->" + URL);
                            XMBOkHttp.doGet(URL, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    if (Spu.isSucK(TAG)) {
                                        LogUtils.wTag(TAG, "3.1.同步验签:手机支付成功-网页请求失败-->" + e.toString());
                                    }
                                    // Money may already have been taken at this point, so 1402
                                    // carries the raw SDK map rather than server data.
                                    PayBusUtils.post(1402, result);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    ResultBean body = XMBSign.deSignByResult4Obj(response);
                                    if (Spu.isSucK(TAG)) LogUtils.wTag(TAG, "3.1.同步验签:手机支付成功-网页请求成功-->" + body);
                                    // Only result_code 200 counts as verified. With 200, the order
                                    // data is saved through OrderBeanV2.addOrderBeans and 1401 is
                                    // posted. Any other code, or a body that fails to decode,
                                    // gives 1402.
                                    if (body != null && body.getResult_code() == 200) {
                                        //200成功
                                        //保存最近支付
                                        OrderBeanV2.addOrderBeans(body.getResult_data());
                                        BaseUtils.popDebugToast("支付宝同步验签成功");
                                        PayBusUtils.post(1401, body.getResult_data());
                                    } else {
                                        //验签失败
                                        BaseUtils.popDebugToast("支付宝同步验签失败");
                                        PayBusUtils.post(1402, body == null ? null : body.getResult_data());
                                    }
                                }
                            });


                        } else {
                            if (Spu.isSucK(TAG)) LogUtils.iTag(TAG, "3.1.支付取消-->" + result);
                            // Every status other than 9000, failures included, is reported as 1403
                            // with the raw SDK map.
                            PayBusUtils.post(1403, result);
                        }
                    }
                });

            }
        });

    }


    /**
     * 外部支付结果回调
     */
    public interface PayListener {

    }
}
