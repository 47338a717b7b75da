/*
 * Converts between the app's encoded wire format and Java objects, and assembles the common fields
 * sent with requests. A response is read as a string, decoded with XseCrypto.mtaDecode, and parsed
 * with Gson into a ResultBean, another class, or a typed list taken from the ResultBean's
 * result_data array. For outgoing data, addDataTrail merges app, device and cached identity fields
 * into the map, which is then serialized to JSON and encoded with XseCrypto.mtaEncode. Those
 * fields are staged in the static, mutable v slots of the Cjs enum, so every addDataTrail call
 * shares that state.
 */
package com.valsavia.mta.util;

import android.app.Application;
import android.os.Build;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nil.sdk.utils.ACacheUtils;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.MobileInfoUtil;
import com.nil.sdk.utils.Spu;
import com.nil.sdk.utils.StringUtils;
import com.nil.vvv.utils.AdSwitchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import app.dratelor.XseCrypto;

public class XMBSign {
    private static final String TAG = XMBSign.class.getSimpleName();

    /**
     * A parse failure comes back as ResultBean(-1, message) rather than as an exception. An empty
     * body decodes to null, which Gson maps to a null result.
     */
    public static ResultBean deSignByResult4Obj(Response response) throws IOException {
        return (ResultBean) deSign2Obj(response, ResultBean.class);
    }

    /**
     * The body can be read only once, so it is read and decoded in full here. Any failure,
     * including an IOException while reading, is caught; for ResultBean or a subclass the method
     * then returns a ResultBean with code -1 and the exception text, and for any other class it
     * returns null.
     */
    public static Object deSign2Obj(Response response, Class<?> clz) throws IOException {
        if (Spu.isSucK(TAG)) LogUtils.wTag(TAG, response.toString());
        Object o = null;
        try {
            String data = deSign(response.body().string());
            o = XMBGson.getGson().fromJson(data, clz);
        } catch (Exception e) {
            e.printStackTrace();
            if (ResultBean.class.isAssignableFrom(clz)) o = new ResultBean(-1, e.toString());
        }
        return o;
    }

    /**
     * A read or decode failure leaves json null, and the String overload then returns null.
     */
    public static <T> ArrayList<T> deSignByResult4List(Class<T> clz, Response response) throws IOException {
        if (Spu.isSucK(TAG)) LogUtils.wTag(TAG, response.toString());
        String json = null;
        try {
            json = deSign(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deSignByResult4List(clz, json);
    }

    /**
     * Expects a ResultBean whose result_data holds a JSON array as text. Each element is mapped to
     * clz with a new default Gson, not the XMBGson instance. Any failure (null json, missing data,
     * a non-array, a bad element) returns null rather than a partial list, while an empty array
     * gives an empty list.
     */
    public static <T> ArrayList<T> deSignByResult4List(Class<T> clz, String json) {
        ArrayList<T> mDatas = null;
        try {
            ResultBean rb = XMBGson.getGson().fromJson(json, ResultBean.class);
            String jsonDatas = rb.getResult_data();
            mDatas = new ArrayList<>();
            JsonParser parser = new JsonParser();
            JsonArray Jarray = parser.parse(jsonDatas).getAsJsonArray();
            for (JsonElement obj : Jarray) {
                T info = new Gson().fromJson(obj, clz);
                mDatas.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mDatas = null;
        }
        return mDatas;
    }

    public static String deSign(String str) {
        // Input that StringUtils.noNullStr rejects returns null without calling the decoder.
        if (StringUtils.noNullStr(str)) {
            String result = XseCrypto.mtaDecode(str);
            if (Spu.isSucK(TAG)) LogUtils.wTag(TAG + "deSign", str + "\n" + result);
            str = result;
        } else str = null;
        return str;
    }

    public static String enSign(String str) {
        // Mirror of deSign: rejected input returns null, otherwise the result of
        // XseCrypto.mtaEncode.
        if (StringUtils.noNullStr(str)) {
            String result = XseCrypto.mtaEncode(str);
            if (Spu.isSucK(TAG)) LogUtils.wTag(TAG + "enSign", str + "\n" + result);
            str = result;
        } else str = null;
        return str;
    }

    @SuppressWarnings("unchecked")
    public static String buildUrlData(Map<String, ?> map) {
        map = XMBSign.addDataTrail((Map<String, String>) map);
        return XMBSign.enSign(XMBGson.getGson().toJson(map));
    }

    /**
     * Fills the shared Cjs slots, then copies each non-empty slot into map under the constant's
     * name, unless map already holds a non-empty value for that key, so values supplied by the
     * caller take precedence. A null map is replaced by a new HashMap, so callers must use the
     * returned map.
     */
    public static Map<String, String> addDataTrail(Map<String, String> map) {
        if (map == null) {
            map = new HashMap<String, String>();
        }
        Application app = Utils.getApp();
        Cjs.so_channel.v = AdSwitchUtils.Vs.agency_key.value;
        Cjs.app_channel.v = AppUtils.getMetaChannel(app);
        Cjs.app_pkg.v = AppUtils.getPackageName(app);
        Cjs.pkg.v = AppUtils.getPackageName(app);
        Cjs.app_name.v = AppUtils.getAppName(app);
        Cjs.app_version.v = AppUtils.getVersionName(app);
        try {
            Cjs.device_version.v = Build.VERSION.RELEASE;//androidOS版本
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cjs.device_imei.v = ACacheUtils.getMyIMEI();//IMEI

        Cjs.device_manufacturer.v = MobileInfoUtil.getInstance(app).getDeviceModelName();
        Cjs.app_build_time.v = AppUtils.getAppBuildTime(app);//app打包时间
        Cjs.app_sign.v = AppUtils.getSign(app, Cjs.app_pkg.v);
        Cjs.device_mac.v = MobileInfoUtil.getInstance(app).getMacAddress();//获取mac地址

        try {
            // If anything in this block throws, the slots not yet reached keep whatever they held
            // from the previous call.
            Cjs.app_type.v = StringUtils.getValue(AdSwitchUtils.Vs.xmb_app_id.value, AdSwitchUtils.Vs.app_id.value);
            Cjs.app_id.v = Cjs.app_type.v;
            String tel = MobileInfoUtil.getInstance(app).getDeviceCode();
            Cjs.diy3.v = ACacheUtils.getCode() + "##TEL:" + tel + ";";
            String dia4 = AdSwitchUtils.getInstance(app).getVersionValueInfo();
            Cjs.diy4.v = dia4;
            String dia5 = "mta";
            dia5 = dia5 + ":2607171|" + AdSwitchUtils.Vs.gap_days.value;
            dia5 = dia5 + "##app:" + AppUtils.getVersionName(app) + "|" + AppUtils.getVersionCode(app);
            dia5 += "##sj:" + MobileInfoUtil.getInstance(app).getDeviceVersionName() + "|" + android.os.Build.HARDWARE + " " + android.os.Build.CPU_ABI;
            Cjs.diy5.v = dia5;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both slots get the same lookup keyed by app_type, so they depend on app_type having been
        // set above.
        Cjs.combined_id.v = ACacheUtils.getCombinedID(Cjs.app_type.v);
        Cjs.cid.v = ACacheUtils.getCombinedID(Cjs.app_type.v);
        // Fixed paging defaults; a non-empty size or page that the caller already put in the map
        // is kept.
        Cjs.size.v = "10";
        Cjs.page.v = "0";

        Cjs.app_key.v = XmbOnlineConfigAgent.getAppKey();
        Cjs.user_id.v = ACacheUtils.getCacheValue(Cjs.user_id.name());

        // keys from "cache" onward are always refreshed from the cache
        for (Cjs key : Cjs.values()) {
            // Ordinals follow declaration order, so cache, token, user_id, login_state, xmb_imei,
            // xmb_uuid, first_boot_time, bug_vip_time and end are reloaded here, and user_id is
            // read again. Moving a constant across cache changes where its value comes from.
            if (key.ordinal() >= Cjs.cache.ordinal()) {
                key.v = ACacheUtils.getCacheValue(key.name());
            }
            if (StringUtils.noNullStr(key.v)) {
                Object cur = ((Map<String, ?>) map).get(key.name());
                // A key is filled when it is absent, null or an empty string; any non-String value
                // already present is kept.
                if (cur == null || (cur instanceof String && StringUtils.isNullStr((String) cur))) {
                    map.put(key.name(), key.v);
                }
            }
        }
        return map;
    }

    /**
     * Each constant name is a request key, and each constant also carries one global value slot.
     * Declaration order matters because addDataTrail uses the ordinal of cache as a boundary.
     */
    public enum Cjs {
        so_channel,
        app_channel,
        app_pkg,
        app_name,
        app_version,
        app_build_time,
        app_sign,
        device_version,
        device_imei,
        device_mac,//获取mac地址
        device_manufacturer,
        app_type,
        app_id,
        type,
        diy1,
        diy2,

        diy3,//code##TEL:tel;
        diy4,
        diy5,
        combined_id,
        size,
        page,
        c1,
        c2,
        c3,
        c4,
        c5,
        app_key,
        cid,

        pkg,
        cache,
        token,
        user_id,
        login_state,

        xmb_imei,
        xmb_uuid,
        first_boot_time,
        bug_vip_time,

        end;
        /**
         * Null until addDataTrail assigns it; empty or null slots are skipped when the map is
         * filled.
         */
        public String v;
    }
}
