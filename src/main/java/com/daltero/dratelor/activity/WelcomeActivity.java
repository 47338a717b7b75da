/*
 * Extends a base welcome screen. Its overridden hook passes the inherited 更瀆螺谁礲磱雍鐐摟麃膐() value to
 * SplashUI.preInitGdt and then requests the app config. On success the config is saved through
 * VipManager.
 */
package com.daltero.dratelor.activity;

import com.android.vy.SplashUI;
import com.blankj.utilcode.util.LogUtils;
import com.daltero.dratelor.bean.AppConfigVO;

import okhttp3.Call;
import okhttp3.Response;

import app.dratelor.AppConfigApi;
import app.dratelor.ConfigCallback;
import app.dratelor.VipManager;

public class WelcomeActivity extends android.app.ui.WelcomeActivity {

    @Override
    public void 浧邀唴踱蹟麻剷赈鹕瘊() {
        SplashUI.preInitGdt(更瀆螺谁礲磱雍鐐摟麃膐());
        loadAppConfig();
    }

    /**
     * Requests the app config and stores it once it arrives.
     */
    private void loadAppConfig() {
        AppConfigApi.requestAppConfig(new ConfigCallback<AppConfigVO>() {
            @Override
            public void onError(Call call, Exception e) {
                // On failure the exception is only logged, and no config is saved.
                LogUtils.e(e);
            }

            @Override
            public void onSuccess(AppConfigVO appConfig, Call call, Response response) {
                // WelcomeActivity.this reaches the outer activity's method from inside the
                // anonymous callback.
                VipManager.saveAppConfig(WelcomeActivity.this.更瀆螺谁礲磱雍鐐摟麃膐(), appConfig);
            }
        });

    }
}
