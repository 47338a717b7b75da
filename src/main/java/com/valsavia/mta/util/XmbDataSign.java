/*
 * Works like XMBSign but passes strings through XseCrypto.dataDecode and dataEncode instead of the
 * mta pair. Decoded bodies are parsed with Gson into a ResultBean, another class, or a list taken
 * from result_data, and failures become a -1 ResultBean or null in the same way. Request maps go
 * through XMBSign.addDataTrail, so both classes fill the same shared Cjs slots before encoding.
 */
package com.valsavia.mta.util;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nil.sdk.utils.Spu;
import com.nil.sdk.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Response;

import app.dratelor.XseCrypto;

public class XmbDataSign {
    private static final String TAG = XmbDataSign.class.getSimpleName();

    public static ResultBean deSignByResult4Obj(Response response) throws IOException {
        return (ResultBean) deSign2Obj(response, ResultBean.class);
    }

    /**
     * Catches every failure; ResultBean targets get ResultBean(-1, message), other targets get
     * null.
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
     * Any parse failure returns null, while an empty result_data array returns an empty list.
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

    /**
     * Input that StringUtils.noNullStr rejects returns null without decoding.
     */
    public static String deSign(String str) {
        if (StringUtils.noNullStr(str)) {
            String result = XseCrypto.dataDecode(str);
            if (Spu.isSucK(TAG)) LogUtils.wTag(TAG + "deSign", str + "\n" + result);
            str = result;
        } else str = null;
        return str;
    }

    public static String enSign(String str) {
        if (StringUtils.noNullStr(str)) {
            String result = XseCrypto.dataEncode(str);
            if (Spu.isSucK(TAG)) LogUtils.wTag(TAG + "enSign", str + "\n" + result);
            str = result;
        } else str = null;
        return str;
    }

    /**
     * The merged map is serialized with XMBGson and encoded with dataEncode, not mtaEncode.
     */
    public static String buildUrlData(Map<String, String> map) {
        map = XmbDataSign.addDataTrail(map);
        return XmbDataSign.enSign(XMBGson.getGson().toJson(map));
    }

    public static Map<String, String> addDataTrail(Map<String, String> map) {
        // Delegates fully, so this call also overwrites the static Cjs values that XMBSign uses.
        return XMBSign.addDataTrail(map);
    }

}
