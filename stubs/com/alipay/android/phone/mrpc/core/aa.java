// Stand-in for an internal class of the Alipay SDK (not served): the settings of an RPC call, here its app id.
package com.alipay.android.phone.mrpc.core;

public class aa {

    /** Sets the call's app id; the stand-in factory makes no call, so nothing reads it. */
    public void a(String appId) {
    }
}
