// Billing stand-in for the maker's payment SDK (no package): the VIP configuration from the pay server, which is not there.
package com.xvx.sdk.payment.vo;

public class ViPConfigVO {

    private Object appConfig;

    /** No configuration has been fetched: null. */
    public static ViPConfigVO getAllViPConfig() {
        return null;
    }

    public Object getAppConfig() {
        return appConfig;
    }
}
