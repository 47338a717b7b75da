// Stand-in for the maker's online switches (com.nil.vvv.utils.AdSwitchUtils): the switches and values with their
// defaults; the online config they would be fetched from is not there, so the defaults stay (ads off, values unset).
package com.nil.vvv.utils;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;
import com.nil.sdk.utils.StringUtils;

public class AdSwitchUtils {

    /** Ad providers. */
    public enum Ads {
        Csj, Qq;
        public boolean flag = false;
    }

    /** Feature switches. */
    public enum Sws {
        Launch, O13, Jlsp, C2, C3;
        public boolean flag = false;
    }

    /** Online values. */
    public enum Vs {
        kf_qq, kw_list, privacy_policy_url, user_agreement_url, weixin_appid, weixinpay_sys_key,
        agency_key, xmb_app_id, app_id, gap_days;
        public String value = null;
    }

    private final Context context;

    private AdSwitchUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AdSwitchUtils getInstance(Context context) {
        return new AdSwitchUtils(context);
    }

    /** The online value of that name, or the string resource as default. */
    public String getOnlineValue(String name, int defResId) {
        return StringUtils.getValue(Vs.valueOf(name).value, context.getString(defResId));
    }

    /** The switches and values in force, for reports. */
    public String getVersionValueInfo() {
        StringBuilder sb = new StringBuilder();
        for (Ads a : Ads.values()) sb.append(a.name()).append('=').append(a.flag).append(';');
        for (Sws s : Sws.values()) sb.append(s.name()).append('=').append(s.flag).append(';');
        return sb.toString();
    }

    /** The value split by the separator, or the default when that gives fewer than min entries. */
    public static String[] getAry(String value, String separator, String[] def, int min) {
        if (StringUtils.isNullStr(value)) return def;
        String[] arr = value.split(separator);
        return arr.length < min ? def : arr;
    }

    /** Reports go to the maker's server, which is not there: they are logged. */
    public static void reportError(Context context, String msg) {
        LogUtils.e("report", msg);
    }
}
