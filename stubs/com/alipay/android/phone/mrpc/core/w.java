// Stand-in for an internal interface of the Alipay SDK (not served): a factory of RPC service clients.
package com.alipay.android.phone.mrpc.core;

public interface w {

    <T> T a(Class<T> service, aa settings);
}
