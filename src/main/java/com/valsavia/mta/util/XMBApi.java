package com.valsavia.mta.util;

import com.blankj.utilcode.util.LogUtils;
import com.nil.sdk.ui.vo.FeedBackBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The app's feedback calls to its server. The parameters travel signed in the form field data, with the device
 * trail that tells the server whose conversation it is.
 */
public class XMBApi {
    private static final String TAG = XMBApi.class.getSimpleName();

    /** This device's conversation with the developer, oldest first: an ArrayList of FeedBackBean (null if unreadable). */
    public static void queryFeedback(final XMBApiCallback callback) {
        XMBOkHttp.doPost(Urls.URL_QUERY_FEEDBACK, signed(null), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(XMBSign.deSignByResult4List(FeedBackBean.class, response), call, response);
            }
        });
    }

    /** Sends a message to the developer; it is listed by the next queryFeedback. */
    public static void sendFeedback(String contact, String content) {
        Map<String, String> map = new HashMap<>();
        map.put("contact", contact);
        map.put("content", content);
        XMBOkHttp.doPost(Urls.URL_SEND_FEEDBACK, signed(map), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.eTag(TAG, "sendFeedback: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtils.dTag(TAG, "sendFeedback: " + XMBSign.deSignByResult4Obj(response));
            }
        });
    }

    private static Map<String, String> signed(Map<String, String> map) {
        Map<String, String> params = new HashMap<>();
        params.put("data", XMBSign.buildUrlData(map));
        return params;
    }
}
