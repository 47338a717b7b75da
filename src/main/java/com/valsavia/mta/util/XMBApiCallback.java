package com.valsavia.mta.util;

import java.io.Serializable;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The answer of an XMBApi call, on OkHttp's thread: the result read from the response, or the failure.
 */
public interface XMBApiCallback {
    void onResponse(Serializable result, Call call, Response response);

    void onFailure(Call call, Exception e);
}
