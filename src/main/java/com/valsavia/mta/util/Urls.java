package com.valsavia.mta.util;

/**
 * The app's server. Its base URL is the setting xmb.server.url (a system property).
 */
public class Urls {
    public static final String URL_TEST = System.getProperty("xmb.server.url", "http://127.0.0.1:17950/");
    public static final String URL_APP_CONFIG = URL_TEST + "config/app";
    public static final String URL_QUERY_FEEDBACK = URL_TEST + "feedback/query";
    public static final String URL_SEND_FEEDBACK = URL_TEST + "feedback/send";
}
