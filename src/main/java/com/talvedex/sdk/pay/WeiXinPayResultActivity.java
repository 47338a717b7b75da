/*
 * Receives WeChat SDK payment callbacks: onCreate and onNewIntent hand the incoming intent to the
 * shared API from PayTradeHelper, whose handleIntent calls back onReq or onResp. For a payment
 * response, success starts an HTTP order check whose signed reply decides whether 1401 or 1402 is
 * posted on PayBusUtils. A communication error posts 1402, and any other code posts 1403. The
 * activity finishes after every response, so the outcome reaches the rest of the app only through
 * those bus events.
 */
package com.talvedex.sdk.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.Spu;
import com.nil.vvv.utils.AdSwitchUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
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

import app.dratelor.PayTradeHelper;

/**
 * 微信支付底层返回接口
 *
 */
@SuppressLint("DefaultLocale")
@SuppressWarnings({"SameParameterValue", "CanBeFinal"})
public class WeiXinPayResultActivity extends BaseAppCompatActivity implements IWXAPIEventHandler {
	private static final String logTag = WeiXinPayResultActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayTradeHelper.getApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when this activity is reused.
        setIntent(intent);
        PayTradeHelper.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
		// Logging here and below runs only when Spu.isSucK allows it for this tag.
		if (Spu.isSucK(logTag)) {
			LogUtils.wTag(logTag, String.format("微信APP支付onReq请求：transaction=%s,openId=%s",
                req.transaction,
                req.openId
            ));
		}
    }

    @Override
    public void onResp(BaseResp resp) {
		if (Spu.isSucK(logTag)) {
			LogUtils.wTag(logTag, String.format("微信APP支付onResp返回：errCode=%d,errStr=%s,transaction=%s,openId=%s",
                resp.errCode, resp.errStr,
                resp.transaction,
                resp.openId
            ));
		}

        // Responses of any other type are only logged before the activity finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // 支付成功，同步验签，追踪支付结果
                PayBusUtils.post(2001, "开始同步验签...");

                // 支付成功时调用验签接口
                StringBuilder url = new StringBuilder();
                String urlWeiXinCheck = Urls.URL_QUERY_WEIXIN_ORDER + "?data=";
                Map<String, Object> pWeiXinCheck = new HashMap<>();
                // The order is identified by the trade number PayTradeHelper holds for the current
                // payment, so that number must be set before the payment starts.
                pWeiXinCheck.put("pay_xmb_trade_no", PayTradeHelper.getTradeNo());
                pWeiXinCheck.put("weixin_appid", AdSwitchUtils.Vs.weixin_appid.value); // 微信APP支付，Appid
                pWeiXinCheck.put("weixinpay_sys_key", AdSwitchUtils.Vs.weixinpay_sys_key.value); // 支付密钥
                url.append(urlWeiXinCheck); // 接口地址
                // XMBSign.buildUrlData turns the map into the value that follows ?data= in the
                // query.
                url.append(XMBSign.buildUrlData(pWeiXinCheck));

				if (Spu.isSucK(logTag)) {
					LogUtils.dTag(logTag, "3.0.微信同步验签:开始请求链接-->" + url);
				}

                XMBOkHttp.doGet(url.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
						if (Spu.isSucK(logTag)) {
							LogUtils.wTag(logTag, "3.1.微信同步验签:手机支付成功-网页请求失败-->" + e.toString());
						}

                        BaseUtils.popDebugToast("微信同步验签，请求异常");
                        PayBusUtils.post(1402, e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResultBean mResultBean = XMBSign.deSignByResult4Obj(response);

						if (Spu.isSucK(logTag)) {
							LogUtils.wTag(logTag, "3.1.微信同步验签:手机支付成功-网页请求成功-->" + mResultBean);
						}
                        // 解析数据
                        if (mResultBean != null && mResultBean.getResult_code() == 200) {
                            OrderBeanV2.addOrderBeans(mResultBean.getResult_data());
                            BaseUtils.popDebugToast("微信同步验签成功");
                            PayBusUtils.post(1401, mResultBean.getResult_data());
                        } else {
                            BaseUtils.popDebugToast("微信同步验签失败");
                            // If the reply could not be decoded, 1402 is posted with null data.
                            PayBusUtils.post(1402, mResultBean == null ? null : mResultBean.getResult_data());
                        }
                    }
                });
            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                BaseUtils.popDebugToast("支付失败，请联系客服！失败原因："+resp.errStr);
                PayBusUtils.post(1402, resp.errStr);
            } else {
				if (Spu.isSucK(logTag)) {
					LogUtils.iTag(logTag, "3.1.支付取消-->" + resp.errStr);
				}
                PayBusUtils.post(1403, resp.errStr);
            }
        }

        // Finishing does not wait for the check request; its callback posts the result later
        // through PayBusUtils.
        finish();
    }
}
