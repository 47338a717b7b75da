/*
 * Posts a signed data field to the app config URL and turns the answer into an AppConfigVO. A
 * network failure, a result code other than 200, an empty answer or JSON that cannot be parsed
 * ends in onError, and only a parsed config reaches onSuccess.
 */
package app.dratelor;

import com.daltero.dratelor.bean.AppConfigVO;
import com.valsavia.mta.util.ResultBean;
import com.valsavia.mta.util.Urls;
import com.valsavia.mta.util.XMBGson;
import com.valsavia.mta.util.XMBOkHttp;
import com.valsavia.mta.util.XMBSign;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Asks the app's server for the app config (the device trail signed in the form field data); the
 * answer's result_data is the config as JSON.
 */
public class AppConfigApi {

    public static void requestAppConfig(final ConfigCallback<AppConfigVO> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("data", XMBSign.buildUrlData(null));
        XMBOkHttp.doPost(Urls.URL_APP_CONFIG, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is unsigned into a ResultBean, which may be null; the null case is
                // handled below.
                ResultBean body = XMBSign.deSignByResult4Obj(response);
                AppConfigVO appConfig = null;
                try {
                    if (body != null && body.getResult_code() == 200) {
                        appConfig = XMBGson.getGson().fromJson(body.getResult_data(), AppConfigVO.class);
                    }
                } catch (Exception e) {
                    // The return keeps a parse error from also falling through to the null check
                    // below and being reported twice.
                    callback.onError(call, e);
                    return;
                }
                // A null config covers a null body, a result code other than 200, or JSON that
                // parses to nothing; the message quotes the body for the logs.
                if (appConfig == null) {
                    callback.onError(call, new IOException("app config not answered: " + body));
                } else {
                    callback.onSuccess(appConfig, call, response);
                }
            }
        });
    }
}
