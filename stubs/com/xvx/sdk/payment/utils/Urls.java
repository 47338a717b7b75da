// Stand-in for the maker's payment SDK (no package): the pay server's order URLs, under the app's server (setting xmb.server.url, the server stand-in on this machine).
package com.xvx.sdk.payment.utils;

public class Urls {

    private static final String BASE = System.getProperty("xmb.server.url", "http://127.0.0.1:17950/") + "pay/";

    public static final String URL_BUILD_ALIAY_ORDER = BASE + "alipay/build_order";
    public static final String URL_QUERY_ALIPAY_ORDER = BASE + "alipay/query_order";
    public static final String URL_BUILD_WEIXIN_ORDER = BASE + "weixin/build_order";
    public static final String URL_QUERY_WEIXIN_ORDER = BASE + "weixin/query_order";
}
