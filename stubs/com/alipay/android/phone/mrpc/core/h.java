// Stand-in for an internal class of the Alipay SDK (not served): the RPC client factory. Alipay's RPC server can't be had, so it builds no service client (null).
package com.alipay.android.phone.mrpc.core;

import android.content.Context;

public class h implements w {

    public h(Context context) {
    }

    @Override
    public <T> T a(Class<T> service, aa settings) {
        return null;
    }
}
