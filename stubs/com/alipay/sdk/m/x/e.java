// Stand-in for an internal class of the Alipay SDK (not served): a page of its pay web view stack; this stand-in holds no page, so release has nothing to free.
package com.alipay.sdk.m.x;

public class e {

    /** Releases the page. */
    public void 鸩疱颂() {
    }
}
