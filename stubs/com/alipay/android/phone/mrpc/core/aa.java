// Stand-in for an internal class of the Alipay SDK (not served): the settings of an RPC call, here its app id.
package com.alipay.android.phone.mrpc.core;

public class aa {
    private String appId;

    public void a(String appId) {
        this.appId = appId;
    }
}
